/*
 * Callback that reports the new collapsed state when a bar is clicked.
 */
package com.evrolia.intowords.components;

public interface BarCollapseListener {
    void collapseClick(boolean collapsed);
}
