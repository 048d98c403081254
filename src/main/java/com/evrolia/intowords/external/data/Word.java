/*
 * One word entry from a prediction reply, with the two integer fields wClass and wOrigin.
 */
package com.evrolia.intowords.external.data;

public class Word {
    public String word;
    public int wClass;
    public int wOrigin;
}
