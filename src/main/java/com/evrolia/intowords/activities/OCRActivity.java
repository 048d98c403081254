package com.evrolia.intowords.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.evrolia.intowords.R;

/**
 * Screen that offers OCR from a new photo or from a gallery image; the work itself is done in
 * OCRManagerActivity.
 */
public class OCRActivity extends OCRManagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ocrpicker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Must be called after setContentView.
        setSupportActionBar(toolbar);

        setupTakePhotoSelector();
        setupGallerySelector();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        // The whole result is passed to OCRManagerActivity; super.onActivityResult is not called.
        handleOnActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    private void setupTakePhotoSelector()
    {
        RelativeLayout layout = findViewById(R.id.container_take_photo);
        makeResponsiveTakePhoto(layout);
    }

    private void setupGallerySelector()
    {
        RelativeLayout layout = findViewById(R.id.container_gallery);
        makeResponsiveGallery(layout);
    }

    // when clicked, it will start taking a photo
    protected void makeResponsiveTakePhoto(RelativeLayout layout)
    {
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickTakePhoto();
            }
        });
    }

    /**
     * When clicked, it will open the gallery to pick an image.
     */
    protected void makeResponsiveGallery(RelativeLayout layout)
    {
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startGalleryForResult();
            }
        });
    }
}
