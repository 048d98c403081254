package com.evrolia.intowords.activities;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: replaced by the OCR issue.
public class OCRManagerActivity extends AppCompatActivity {
    protected void onClickTakePhoto() {}
    protected void startGalleryForResult() {}
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {}
}
