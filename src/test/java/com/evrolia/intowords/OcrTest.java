package com.evrolia.intowords;

import static com.evrolia.intowords.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abbyy.mobile.ocr4.DataSource;
import com.abbyy.mobile.ocr4.Engine;
import com.abbyy.mobile.ocr4.License;
import com.evrolia.intowords.activities.ActionPickerActivity;
import com.evrolia.intowords.activities.OCRActivity;
import com.evrolia.intowords.activities.SpeakActivity;
import com.evrolia.intowords.appdata.InternalSetupData;
import com.evrolia.intowords.components.SpeakEditText;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.external.ExternalServiceAccess;
import com.evrolia.intowords.services.OCRService;
import com.evrolia.intowords.util.LicenseManager;
import com.evrolia.intowords.util.LicenseStatus;
import com.evrolia.intowords.util.SharedPrefs;
import com.evrolia.intowords.util.data.LanguageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Jobs 8 and 13: the OCR row behind its licences, and a picture read by OCR into SpeakActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OcrTest.PendingResults.class)
public class OcrTest {

    /**
     * Robolectric leaves Activity.createPendingResult unimplemented (null); this delivers the sent
     * result to onActivityResult as Android does.
     */
    @Implements(Activity.class)
    public static class PendingResults extends ShadowActivity {
        @RealObject private Activity real;

        @Implementation
        protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
            String action = "pending_result." + requestCode;
            real.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    callOnActivityResult(requestCode, getResultCode(), result);
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            return PendingIntent.getBroadcast(real, requestCode,
                    new Intent(action).setPackage(real.getPackageName()), PendingIntent.FLAG_MUTABLE);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private static final Path STORAGE = Paths.get("target", "ocr-storage").toAbsolutePath();

    @Before
    public void setUp() {
        SharedPrefs.saveBoolean(app, R.string.preference_guide_completed, true);
        // Shared storage laid out as on a device (Pictures under the storage root), and the same in
        // every test, as FileProvider keeps its roots for the process.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        STORAGE.resolve("Pictures/IntoWords/x.jpg").toFile().delete();
    }

    @After
    public void dropEngine() {
        if (Engine.getInstance() != null) {
            Engine.destroyInstance();
        }
    }

    @Test
    public void startScreenKeepsOcrDisabledAndShowsTheLicenceDialogOnTap() {
        assertEquals(LicenseStatus.NO_ABBY_LICENSE, new LicenseManager().isOCRAvailable(app));
        ActionPickerActivity start = Robolectric.buildActivity(ActionPickerActivity.class).setup().get();
        start.findViewById(R.id.container_ocr).performClick();
        idle();

        assertTrue(shown(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.error_ocr_license_message)));
        assertNull(started(OCRActivity.class));
    }

    @Test
    public void licensedEngineStillNeedsTheServersOcrLicence() throws Exception {
        licensedEngine();
        TestServer.signIn("alice");
        ActionPickerActivity start = Robolectric.buildActivity(ActionPickerActivity.class).setup().get();
        View progress = start.findViewById(R.id.ocr_progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        runStarted(ExternalService.class);
        TestServer.waitFor(60000, () -> progress.getVisibility() == View.GONE);
        assertEquals(0, SharedPrefs.getInt(app, SharedPrefs.KEY_OCR_LICENSE_STATUS, -1));
        start.findViewById(R.id.container_ocr).performClick();
        idle();
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.error_ocr_license_title)));
        assertNull(started(OCRActivity.class));
    }

    @Test
    public void galleryPictureIsReadIntoSpeakActivity() throws Exception {
        licensedEngine();
        SharedPrefs.saveInt(app, SharedPrefs.KEY_OCR_LICENSE_STATUS, 1);
        SharedPrefs.saveLong(app, SharedPrefs.KEY_OCR_LICENSE_TIMESTAMP, System.currentTimeMillis());
        loadSetup();
        ActionPickerActivity start = Robolectric.buildActivity(ActionPickerActivity.class).setup().get();
        start.findViewById(R.id.container_ocr).performClick();
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class, started(OCRActivity.class)).setup().get();

        ocr.findViewById(R.id.container_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(ocr).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png = picture("Read this page aloud", Bitmap.CompressFormat.PNG);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        shadowOf(ocr).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals("Read this page aloud", recognise("English"));
    }

    @Test
    public void photoFromTheCameraIsReadIntoSpeakActivity() throws Exception {
        licensedEngine();
        loadSetup();
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class).setup().get();

        ocr.findViewById(R.id.container_take_photo).performClick();
        assertEquals(11, shadowOf(ocr).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ocr.onRequestPermissionsResult(11, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult camera = shadowOf(ocr).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(11, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evrolia.intowords.provider", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(picture("Godmorgen alle sammen", Bitmap.CompressFormat.JPEG));
        }
        shadowOf(ocr).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertEquals("Godmorgen alle sammen", recognise("Danish"));
    }

    @Test
    public void failuresAreShownInDialogs() throws Exception {
        licensedEngine();
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class).setup().get();
        ocr.findViewById(R.id.container_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(ocr).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream("not a picture".getBytes(StandardCharsets.UTF_8)));

        // No setup stored yet: no profile language to offer.
        shadowOf(ocr).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.error_ocr_no_language)));

        // A picture that cannot be decoded fails in OCRService.
        loadSetup();
        shadowOf(ocr).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        chooseLanguage("English");
        runStarted(OCRService.class);
        TestServer.waitFor(60000, () -> shown(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.error_ocr_image_message)));
        assertNull(started(SpeakActivity.class));

        // The camera reported a photo but wrote no file.
        ocr.findViewById(R.id.container_take_photo).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ocr.onRequestPermissionsResult(11, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(ocr).getNextStartedActivityForResult();
        shadowOf(ocr).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains("No file found after photo app"));
    }

    /** Picks the language in the dialog, runs OCRService and returns the text SpeakActivity shows. */
    private String recognise(String language) throws Exception {
        idle();
        chooseLanguage(language);
        runStarted(OCRService.class);
        Intent[] speak = new Intent[1];
        TestServer.waitFor(60000, () -> (speak[0] = started(SpeakActivity.class)) != null);
        SpeakActivity activity = Robolectric.buildActivity(SpeakActivity.class, speak[0]).setup().get();
        return ((SpeakEditText) activity.findViewById(R.id.edittext)).getText().toString().trim();
    }

    private void chooseLanguage(String language) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((LanguageInfo) list.getAdapter().getItem(i)).mTranslatedLanguage);
        }
        // The setup's profiles (dad, eng, sws, ged, non, dun), sorted by name.
        assertEquals(List.of("Danish", "Dutch", "English", "German", "Norwegian", "Swedish"), names);
        int position = names.indexOf(language);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private void licensedEngine() throws Exception {
        Engine.createInstance(new ArrayList<DataSource>(), new License() {
            protected void check() {
            }
        }, null);
    }

    /** The setup request against the server, stored as ServiceBroadcastReceiver stores it. */
    private void loadSetup() throws Exception {
        TestServer.signIn("alice");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ExternalService.GET_SETUP_DATA.equals(intent.getStringExtra(ExternalService.REQUEST_METHOD))) {
                    InternalSetupData.saveNewSetup(app, intent.getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1));
                }
            }
        }, new IntentFilter(ExternalService.EXTERNAL_SERVICE_BROADCAST));
        ExternalServiceAccess.updateSetup(app);
        runStarted(ExternalService.class);
        TestServer.waitFor(60000, () -> InternalSetupData.getSetupData(app) != null);
    }

    private static byte[] picture(String words, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(60);
        canvas.drawText(words, 30, 100, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    /** Starts the service the app asked for, as Android would; IntentServices work on their own thread. */
    private void runStarted(Class<? extends Service> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(service.getSimpleName() + " not started", intent);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private Intent started(Class<? extends Activity> activity) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !activity.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    private static String shown(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
