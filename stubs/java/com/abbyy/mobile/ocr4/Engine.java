// Stand-in for ABBYY Mobile OCR Engine's Engine: the process-wide engine, which exists only after
// createInstance accepted a licence. Recognition is done by Debian's tesseract (see RecognitionManager).
package com.abbyy.mobile.ocr4;

import java.io.IOException;
import java.util.List;

public final class Engine {
    private static Engine sInstance;

    /** File extensions of the keyword, dictionary and pattern data files (unused by tesseract). */
    public static final class DataFilesExtensions {
        public DataFilesExtensions(String keywordsExtension, String dictionariesExtension, String patternsExtension) {
        }
    }

    private Engine() {
    }

    /** Nothing native to load here. */
    public static void loadNativeLibrary() {
    }

    /**
     * Drops any earlier instance, then checks the licence: a refused one throws
     * BadLicenseException and leaves no engine (getInstance() returns null).
     */
    public static synchronized Engine createInstance(List<? extends DataSource> dataSources, License license,
            DataFilesExtensions extensions) throws IOException, License.BadLicenseException {
        sInstance = null;
        if (license == null) {
            throw new License.BadLicenseException("no licence");
        }
        license.check();
        sInstance = new Engine();
        return sInstance;
    }

    /** The engine, or null when none was created with an accepted licence. */
    public static synchronized Engine getInstance() {
        return sInstance;
    }

    /** Throws IllegalStateException when there is no engine. */
    public static synchronized void destroyInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Engine instance does not exist");
        }
        sInstance = null;
    }

    public RecognitionManager getRecognitionManager(RecognitionConfiguration configuration) {
        return new RecognitionManager(configuration);
    }
}
