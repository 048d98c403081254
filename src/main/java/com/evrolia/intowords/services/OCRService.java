/*
 * Runs text recognition on one image per start request and reports the outcome through a
 * caller-supplied PendingIntent. startOCR packs languages, image URI and PendingIntent into
 * extras. On the IntentService worker thread, onHandleIntent reads them back via initialize, maps
 * each language name to an engine language, configures a RecognitionManager, decodes the image and
 * calls recognizeText. The result string, or a plain Exception copying any thrown error, goes back
 * through sendResult, and the manager is closed afterwards in every case. The per-request fields
 * are overwritten by each intent, since IntentService handles intents one after another.
 */
package com.evrolia.intowords.services;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.abbyy.mobile.ocr4.Engine;
import com.abbyy.mobile.ocr4.RecognitionConfiguration;
import com.abbyy.mobile.ocr4.RecognitionLanguage;
import com.abbyy.mobile.ocr4.RecognitionManager;
import com.abbyy.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.evrolia.intowords.util.MvLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class OCRService extends IntentService implements RecognitionManager.RecognitionCallback {
    /**
     * Extra keys the PendingIntent's receiver reads: on failure, the thrown type's name and its
     * copied message and stack; on success, the recognized text.
     */
    public static final String EXTRA_THROWABLE_CLASS = "throwable_class";
    public static final String EXTRA_THROWABLE_PROXY = "throwable_proxy";
    public static final String EXTRA_RECOGNITION_RESULT = "recognition_result";
    /**
     * Private extra keys written by startOCR and read back by initialize; both sides must use the
     * same names.
     */
    private static final String KEY_IMAGE_URI = "image_uri";
    private static final String KEY_LANGUAGES = "ocr_languages";
    private static final String KEY_PENDING_RESULT = "pending_result";
    /**
     * Languages known to be supported by the OCR engine
     */
    private static final List<String> completeVerifiedList = Arrays.asList("Afrikaans", "Albanian", "Basque", "Breton", "Catalan", "Croatian", "Czech", "Danish", "Digits", "Dutch", "DutchBelgian", "English", "Estonian", "Fijian", "Finnish", "French", "German", "GermanNewSpelling", "Greek", "Hawaiian", "Hungarian", "Icelandic", "Indonesian", "Irish", "Italian", "Latin", "Latvian", "Lithuanian", "Malay", "Maori", "Mixed", "Moldavian", "Norwegian", "NorwegianBokmal", "NorwegianNynorsk", "Polish", "Portuguese", "PortugueseBrazilian", "Provencal", "RhaetoRomanic", "Romanian", "Samoan", "Slovak", "Slovenian", "Spanish", "Swahili", "Swedish", "Tagalog", "Turkish", "Welsh", "WestEuropean");
    private static final List<String> unsupportedLanguages = Arrays.asList("Byelorussian", "Bulgarian", "Chechen", "CrimeanTatar", "Japanese", "Kabardian", "Korean", "KoreanHanja", "KoreanHangul", "Macedonian", "Mongol", "Ossetic", "Russian", "Serbian", "Tatar", "Ukrainian");

    public OCRService() {
        super("OCRService");
    }
    /**
     * Fields read from the starting intent, may be null
     */
    private List<String> mCurrentLanguages;
    private Uri mImageUri;
    /**
     * Target for every result of the current request; sendResult logs and drops the result when it
     * is null.
     */
    private PendingIntent mPendingResult;
    private final AtomicBoolean mShouldStop = new AtomicBoolean(false);


    /**
     * Start the OCR recognition process
     */
    public static void startOCR(Context context, ArrayList<String> languages, Uri imageUri, PendingIntent pendingResult) {
        // The explicit intent means only this service receives the request. Languages travel as an
        // ArrayList because putStringArrayListExtra requires one.
        Intent intent = new Intent(context, OCRService.class);
        intent.putStringArrayListExtra(KEY_LANGUAGES, languages);
        intent.putExtra(KEY_IMAGE_URI, imageUri);
        intent.putExtra(KEY_PENDING_RESULT, pendingResult);
        context.startService(intent);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an image URI or PendingIntent nothing can run; the cancel notice then reaches
        // the caller only if the PendingIntent was present.
        if (!initialize(intent)) {
            sendResult(this, mPendingResult, Activity.RESULT_CANCELED, null);
            return;
        }
        // Names the engine does not know are skipped, so the set may end up smaller than the
        // request or even empty, and recognition still runs with it.
        Set<RecognitionLanguage> setOfRecognitionLanguages = EnumSet.noneOf(RecognitionLanguage.class);
        for (String currentLanguage : mCurrentLanguages) {
            RecognitionLanguage recognitionLanguage;
            try {
                recognitionLanguage = testLanguageSupport(currentLanguage);
            } catch (IllegalArgumentException e) {
                //TODO create testing to something that doesn't throw an error
                MvLog.logError("ocr-bad", currentLanguage);
                recognitionLanguage = null;
            }
            if (recognitionLanguage != null) {
                setOfRecognitionLanguages.add(recognitionLanguage);
            }
        }
        mShouldStop.set(false);
        RecognitionConfiguration configuration = new RecognitionConfiguration();
        configuration.setImageResolution(0);
        configuration.setImageProcessingOptions(128);
        configuration.setRecognitionMode(RecognitionConfiguration.RecognitionMode.FULL);
        configuration.setRecognitionLanguages(setOfRecognitionLanguages);
        // The manager is obtained per request and released in the finally block below.
        RecognitionManager recognitionManager = Engine.getInstance().getRecognitionManager(configuration);

        Bitmap bitmap;
        try (InputStream stream = getContentResolver().openInputStream(mImageUri)) {
            // A file that can't be read leaves bitmap null, and recognition still runs. Anything
            // recognizeText throws is reported through sendFailResult.
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }
        try {
            // A null result is still reported as RESULT_OK, just with no data attached.
            sendSuccessResult(recognitionManager.recognizeText(bitmap, this));
        } catch (Throwable e) {
            sendFailResult(e);
        } finally {
            try {
                recognitionManager.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recovers needed information from the passed in Intent.
     * @return whether or not the recreation can proceed
     */
    private boolean initialize(Intent intent) {
        // The languages are not part of the check; only the URI and PendingIntent decide the
        // return value.
        mCurrentLanguages = intent.getStringArrayListExtra(KEY_LANGUAGES);
        mImageUri = intent.getParcelableExtra(KEY_IMAGE_URI);
        mPendingResult = intent.getParcelableExtra(KEY_PENDING_RESULT);
        return mImageUri != null &&  mPendingResult != null;
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, OCRService.class);
        context.stopService(intent);
    }

    /**
     * Public and static so other services can reuse it. Without data it sends just the code; with
     * data, the extras are filled into the PendingIntent's intent. Any send failure, such as a
     * cancelled PendingIntent, is logged and swallowed so the service keeps running.
     */
    public static void sendResult(Service service, PendingIntent pendingResult, int resultCode, Intent data) {
        if (pendingResult == null) {
            MvLog.logError(service.getClass().getName(), "Can't send result: mPendingResult is null");
            return;
        }
        try {
            if (data == null) {
                pendingResult.send(resultCode);
            } else {
                pendingResult.send(service, resultCode, data);
            }
        } catch (Exception e) {
            MvLog.logError(service.getClass().getName(), "Failed to send result to calling activity: " + e);
        }
    }

    private void sendSuccessResult(Object result) {
        Intent data = null;
        if (result != null) {
            // The receiver gets the result object's toString under EXTRA_RECOGNITION_RESULT.
            data = new Intent().putExtra(EXTRA_RECOGNITION_RESULT, result.toString());
        }
        sendResult(this, mPendingResult, Activity.RESULT_OK, data);
    }

    private void sendFailResult(Throwable throwable) {
        Intent data = null;
        if (throwable != null) {
            // Send a plain Exception carrying the message and stack trace in place of the throwable
            Exception proxy = new Exception(throwable.getMessage());
            proxy.setStackTrace(throwable.getStackTrace());
            // The class name travels separately because the proxy is always a plain Exception and
            // would hide the original type.
            data = new Intent()
                    .putExtra(EXTRA_THROWABLE_CLASS, throwable.getClass().getName())
                    .putExtra(EXTRA_THROWABLE_PROXY, proxy);
        }
        sendResult(this, mPendingResult, Activity.RESULT_CANCELED, data);
    }

    /**
     * Maps a language name to the OCR engine's language
     * @param currentLanguage - the language from mCurrentLanguages
     * @return the matching RecognitionLanguage; throws IllegalArgumentException if there is none
     */
    private RecognitionLanguage testLanguageSupport(String currentLanguage) throws IllegalArgumentException{
        // Enum lookup is exact and case-sensitive. A name with no constant of that spelling throws
        // IllegalArgumentException, which onHandleIntent logs under "ocr-bad" before skipping the
        // name.
        return RecognitionLanguage.valueOf(currentLanguage);
    }

    @Override
    public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltWords) {

    }

    @Override
    public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {

    }

    @Override
    public boolean onRecognitionProgress(int percentage, int warningCode) {
        return false;
    }
}
