// Stand-in for Firebase ML Vision's FirebaseVisionTextRecognizer: recognition is handed to Debian's
// tesseract (English, TSV output) on a background thread; the Task's listeners run as usual for
// play-services Tasks (on the main thread unless given an executor).
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.ocr.Tesseract;

public class FirebaseVisionTextRecognizer {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseVisionTextRecognizer");
        thread.setDaemon(true);
        return thread;
    });

    public FirebaseVisionTextRecognizer() {
    }

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.call(EXECUTOR, () -> FirebaseVisionText.fromTsv(
                Tesseract.tsv(image.getBitmap(), Collections.singletonList("eng"))));
    }
}
