// Stand-in for Firebase ML Vision's FirebaseVision: entry point handing out the on-device text
// recognizer. It needs no FirebaseApp (nothing here talks to Firebase servers), so it works whether
// or not the default FirebaseApp was initialised.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();

    private FirebaseVision() {
    }

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
