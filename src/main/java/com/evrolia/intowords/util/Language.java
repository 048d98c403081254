/*
 * Lists the six languages the app's language lookups can resolve to.
 */
package com.evrolia.intowords.util;

public enum Language {
    DANISH,
    SWEDISH,
    NORWEGIAN,
    GERMAN,
    ENGLISH,
    DUTCH
}
