// Stand-in for Firebase ML Vision's FirebaseVisionImage: the image to recognise, made from a Bitmap.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public class FirebaseVisionImage {
    private final Bitmap mBitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap is null");
        }
        return new FirebaseVisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
