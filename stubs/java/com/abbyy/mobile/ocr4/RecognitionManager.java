// Stand-in for ABBYY Mobile OCR Engine's RecognitionManager: recognises the text of a Bitmap by
// handing it to Debian's tesseract with the configured languages.
package com.abbyy.mobile.ocr4;

import android.graphics.Bitmap;

import com.abbyy.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.ocr.Tesseract;

public class RecognitionManager implements Closeable {
    public enum RotationType { NO_ROTATION }

    public interface RecognitionCallback {
        void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltWords);

        void onRotationTypeDetected(RotationType rotationType);

        /** Progress in percent and a warning code (0: none); returning true cancels the recognition. */
        boolean onRecognitionProgress(int percentage, int warningCode);
    }

    private final List<String> mLanguages = new ArrayList<>();
    private final int mResolution;
    private boolean mClosed;

    RecognitionManager(RecognitionConfiguration configuration) {
        for (RecognitionLanguage language : configuration.languages()) {
            if (!mLanguages.contains(language.tesseractCode())) {
                mLanguages.add(language.tesseractCode());
            }
        }
        mResolution = configuration.imageResolution();
    }

    /**
     * Returns the recognised text (a String), or null when the callback cancelled. Throws
     * IllegalArgumentException for a null bitmap or no languages, IOException when tesseract fails.
     */
    public Object recognizeText(Bitmap bitmap, RecognitionCallback callback) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("RecognitionManager is closed");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap is null");
        }
        if (mLanguages.isEmpty()) {
            throw new IllegalArgumentException("no recognition language set");
        }
        if (callback.onRecognitionProgress(0, 0)) {
            return null;
        }
        callback.onRotationTypeDetected(RotationType.NO_ROTATION);
        String text = Tesseract.text(bitmap, mLanguages, mResolution);
        callback.onPrebuiltWordsInfoReady(new MocrPrebuiltLayoutInfo());
        if (callback.onRecognitionProgress(100, 0)) {
            return null;
        }
        return text;
    }

    @Override
    public void close() throws IOException {
        mClosed = true;
    }
}
