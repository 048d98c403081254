// Stand-in for ABBYY Mobile OCR Engine's RecognitionConfiguration: languages and options of a recognition.
package com.abbyy.mobile.ocr4;

import java.util.EnumSet;
import java.util.Set;

public class RecognitionConfiguration {
    public enum RecognitionMode { FULL }

    private final Set<RecognitionLanguage> mLanguages = EnumSet.noneOf(RecognitionLanguage.class);
    private int mImageResolution;

    /** Resolution in dpi; 0 lets the recogniser estimate it. */
    public void setImageResolution(int dpi) {
        mImageResolution = dpi;
    }

    /** Image processing flags; not used, as tesseract does its own preprocessing. */
    public void setImageProcessingOptions(int options) {
    }

    /** FULL is the only mode. */
    public void setRecognitionMode(RecognitionMode mode) {
    }

    public void setRecognitionLanguages(Set<RecognitionLanguage> languages) {
        mLanguages.clear();
        mLanguages.addAll(languages);
    }

    Set<RecognitionLanguage> languages() {
        return EnumSet.copyOf(mLanguages);
    }

    int imageResolution() {
        return mImageResolution;
    }
}
