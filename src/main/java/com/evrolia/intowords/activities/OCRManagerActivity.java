package com.evrolia.intowords.activities;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evrolia.intowords.R;
import com.evrolia.intowords.appdata.InternalSetupData;
import com.evrolia.intowords.components.OcrDialogAdapter;
import com.evrolia.intowords.services.OCRService;
import com.evrolia.intowords.util.DialogManager;
import com.evrolia.intowords.util.FileSupport;
import com.evrolia.intowords.util.LanguageManager;
import com.evrolia.intowords.util.MvLog;
import com.evrolia.intowords.util.PhotoTask;
import com.evrolia.intowords.util.TextHandling;
import com.evrolia.intowords.util.data.LanguageInfo;

import java.util.ArrayList;

/**
 * Gets a picture, from a new photo or from the gallery, asks which of the user's profile
 * languages it is written in, has OCRService recognise it and hands the text to SpeakActivity.
 */
public class OCRManagerActivity extends AppCompatActivity
{
    // PhotoTask starts the camera app and asks for the storage permission with code 11.
    private static final int REQUEST_CODE_PHOTO = 11;
    private static final int REQUEST_CODE_GALLERY = 12;
    private static final int REQUEST_CODE_OCR = 13;

    private FileSupport mFileSupport;
    private PhotoTask mPhotoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFileSupport = new FileSupport(this);
    }

    // The photo is written to the file named by FileSupport.desiredPhotoFilename
    protected void onClickTakePhoto()
    {
        mPhotoTask = new PhotoTask(this);
        mPhotoTask.photoTask(mFileSupport.desiredPhotoFilename(), new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After a recreation there is no PhotoTask waiting; the user taps the photo row again.
        if(requestCode == REQUEST_CODE_PHOTO && mPhotoTask != null)
        {
            mPhotoTask.askForPermissionsDone();
        }
    }

    protected void startGalleryForResult()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * Results of the camera app, the gallery and OCRService (through the pending result).
     * A cancelled photo or gallery pick does nothing.
     */
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_CODE_PHOTO:
                if(resultCode == RESULT_OK)
                {
                    mFileSupport.displayDataInfo(data);
                    // The camera app writes to the file it was given and usually returns no data.
                    Uri photoUri = mFileSupport.desiredPhotoFilename();
                    if(mFileSupport.UriExists(photoUri))
                    {
                        chooseLanguage(photoUri);
                    }
                }
                break;

            case REQUEST_CODE_GALLERY:
                if(resultCode == RESULT_OK && data != null && data.getData() != null)
                {
                    chooseLanguage(data.getData());
                }
                break;

            case REQUEST_CODE_OCR:
                handleRecognitionResult(resultCode, data);
                break;
        }
    }

    /**
     * Offers the OCR languages of the user's profiles (from the stored setup), sorted by name.
     */
    private void chooseLanguage(final Uri imageUri)
    {
        InternalSetupData setupData = InternalSetupData.getSetupData(this);
        final ArrayList<LanguageInfo> languages = new ArrayList<>();

        if(setupData != null && setupData.mUserProfiles != null)
        {
            languages.addAll(OcrDialogAdapter.prepareLanguageList(
                    LanguageManager.getOCRSupportedLanguages(setupData.mUserProfiles), this));
        }

        if(languages.isEmpty())
        {
            DialogManager.showUnifiedErrorDialog(this, R.string.error_general_title, R.string.error_ocr_no_language, null);
            return;
        }

        AlertDialog.Builder builder = DialogManager.buildMinimalUnifiedDialog(this);
        builder.setTitle(R.string.ocr_choose_language);
        builder.setAdapter(new OcrDialogAdapter(this, languages), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startRecognition(imageUri, languages.get(which));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void startRecognition(Uri imageUri, LanguageInfo language)
    {
        ArrayList<String> ocrLanguages = new ArrayList<>();
        ocrLanguages.add(language.mOcrLanguage);

        // OCRService answers through this, which arrives in onActivityResult with REQUEST_CODE_OCR.
        PendingIntent pendingResult = createPendingResult(REQUEST_CODE_OCR, new Intent(), 0);
        OCRService.startOCR(this, ocrLanguages, imageUri, pendingResult);
    }

    private void handleRecognitionResult(int resultCode, Intent data)
    {
        String text = data == null ? null : data.getStringExtra(OCRService.EXTRA_RECOGNITION_RESULT);

        if(resultCode == RESULT_OK && TextHandling.anythingToSay(text))
        {
            SpeakActivity.startCopyActivity(this, text);
        }
        else
        {
            if(data != null)
            {
                MvLog.logError("OCR", "recognition failed: " + data.getStringExtra(OCRService.EXTRA_THROWABLE_CLASS));
            }
            DialogManager.showUnifiedErrorDialog(this, R.string.error_general_title, R.string.error_ocr_image_message, null);
        }
    }
}
