/*
 * Immutable value holding raw integer x and y coordinates together with a long event time.
 */
package com.evrolia.intowords.util.data

data class BubblePosition(
    val rawX: Int,
    val rawY: Int,
    val eventTime: Long
)
