/*
 * Declares a public class with no fields or methods of its own.
 */
package com.evrolia.intowords.components;

public class YoutubeFragment {
}
