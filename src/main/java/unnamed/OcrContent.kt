/*
 * Mutable pair of a text and an android Rect; both default to new instances, so it can be built
 * with no arguments.
 */
package unnamed

import android.graphics.Rect

data class OcrContent(
    var text: String = String(),
    var rect: Rect = Rect()
)
