package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.evrolia.intowords.activities.ActionPickerActivity;
import com.evrolia.intowords.activities.CustomSettingsActivity;
import com.evrolia.intowords.activities.DialogActivity;
import com.evrolia.intowords.activities.GuideActivity;
import com.evrolia.intowords.activities.WebActivity;
import com.evrolia.intowords.appdata.InternalSetupData;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.services.CopyManagerService;
import com.evrolia.intowords.services.IntoWordsBubbleService;
import com.evrolia.intowords.util.Constants;
import com.evrolia.intowords.util.DialogManager;
import com.evrolia.intowords.util.LicenseManager;
import com.evrolia.intowords.util.SharedPrefs;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Jobs 11, 16, 17 and 18: settings, the dictionary page, error dialogs, boot and session upkeep. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    private String sessionKey;

    @Before
    public void setUp() {
        sessionKey = app.getString(R.string.ai_app);
        SharedPrefs.saveBoolean(app, R.string.preference_guide_completed, true);
    }

    /** Android runs each ExternalService start the app asks for. */
    private void runStartedExternalServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ExternalService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(ExternalService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void switchesAreKeptAfterReopening() {
        ActivityController<CustomSettingsActivity> first = Robolectric.buildActivity(CustomSettingsActivity.class).setup();
        SwitchCompat space = first.get().findViewById(R.id.space_after_checkbox);
        SwitchCompat bubble = first.get().findViewById(R.id.bubble_checkbox);
        assertTrue(space.isChecked());
        assertTrue(bubble.isChecked());
        first.get().findViewById(R.id.space_after_btn).performClick();
        bubble.performClick();
        assertEquals(IntoWordsBubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        first.pause().stop().destroy();

        CustomSettingsActivity again = Robolectric.buildActivity(CustomSettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.space_after_checkbox)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.bubble_checkbox)).isChecked());
    }

    @Test
    public void rowsRestartTheGuideOpenTheirPagesAndReadAloud() {
        CustomSettingsActivity settings = Robolectric.buildActivity(CustomSettingsActivity.class).setup().get();
        settings.findViewById(R.id.start_guide_btn).performClick();
        assertEquals(GuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.play_video_btn).performClick();
        assertEquals("https://youtu.be/wiRyIP337Co", shadowOf(app).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.privacy_btn).performClick();
        assertEquals("https://www.vendor.example/en/privacy-policy/", shadowOf(app).getNextStartedActivity().getDataString());

        assertTrue(settings.findViewById(R.id.support_btn).performLongClick());
        Intent speak = shadowOf(app).getNextStartedService();
        assertEquals(ExternalService.GET_TTS, speak.getStringExtra(ExternalService.METHOD_NAME));
        assertEquals("Support. Get help on the website. ", speak.getStringExtra(ExternalService.PAYLOAD_STRING_1));
    }

    @Test
    public void resetProfileRenewsTheSessionAndGivesTheServersDefaults() throws Exception {
        InternalSetupData.saveNewSetup(app, "{\"mCurrentProfile\":2}");
        SharedPrefs.saveSettingsJson(app, "{\"voice_id\":\"my-own-voice\"}", 2);
        prefs.put("device_hash", TestServer.deviceHash("alice"));
        prefs.put(sessionKey, "expired-session");

        CustomSettingsActivity settings = Robolectric.buildActivity(CustomSettingsActivity.class).setup().get();
        View reset = settings.findViewById(R.id.reset_btn);
        View progress = settings.findViewById(R.id.reset_profile_progress);
        reset.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(reset.isEnabled());
        TestServer.waitFor(20000, () -> {
            runStartedExternalServices();
            return progress.getVisibility() == View.GONE;
        });
        assertTrue(reset.isEnabled());
        assertNotEquals("expired-session", prefs.getString(sessionKey, null));
        JSONObject restored = new JSONObject(SharedPrefs.getSettingsJson(app, 2));
        assertEquals("eng-tom", restored.getString("voice_id"));
        assertEquals("en", restored.getString("language"));
    }

    @Test
    public void dictionaryPageOpensWithTheSessionCookie() throws Exception {
        String session = TestServer.signIn("alice");
        WebActivity page = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView web = page.findViewById(R.id.main_content);
        assertEquals("https://dictionary.example/", shadowOf(web).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie("https://dictionary.example/");
        assertEquals("mv_session_id=" + session, cookie);

        HttpsURLConnection c = (HttpsURLConnection) new URL("https://dictionary.example/").openConnection();
        c.setRequestProperty("Cookie", cookie);
        assertTrue(TestServer.read(c).contains("Signed in as alice"));
    }

    @Test
    public void connectionErrorDialogsOkOpensTheGuide() {
        Intent error = new Intent(app, DialogActivity.class)
                .putExtra(ExternalService.ERROR_CODE, Constants.ERROR_CONNECTION)
                .putExtra(DialogActivity.OK_STARTS_ACTIVITY, DialogManager.START_ACTIVITY_GUIDE);
        DialogActivity host = Robolectric.buildActivity(DialogActivity.class, error).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_connection_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
    }

    @Test
    public void noSelectionDialogClosedWithBackEndsItsScreen() {
        Intent message = new Intent(app, DialogActivity.class)
                .putExtra(DialogActivity.MESSAGE_TYPE, DialogActivity.MESSAGE_TYPE_DICT_NO_SELECTION);
        DialogActivity host = Robolectric.buildActivity(DialogActivity.class, message).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dictionary_no_selection),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void bootStartsTheCopyManager() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CopyManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void guestIsLoggedOutWhenTheAppStarts() throws Exception {
        prefs.put("device_hash", TestServer.deviceHash("guest"));
        Robolectric.buildActivity(ActionPickerActivity.class).setup();
        // No session is stored: SessionManager gets one from the DeviceConnector, then the app asks who it is.
        // The check's thread releases the device hash, then clears the guide flag: wait for both.
        TestServer.waitFor(20000, () -> prefs.getString("device_hash", null) == null
                && !SharedPrefs.getBoolean(app, R.string.preference_guide_completed));
        assertNotNull(prefs.getString(sessionKey, null));
    }

    @Test
    public void namedUserStaysAndTheCheckRunsOnceADay() throws Exception {
        prefs.put("device_hash", TestServer.deviceHash("alice"));
        new LicenseManager().fixInvalidUser(app);
        TestServer.waitFor(20000, () -> SharedPrefs.getLong(app, SharedPrefs.KEY_VALID_USER_TIMER) > 0);
        assertNotNull(prefs.getString("device_hash", null));

        // Within the day nothing is asked, so even a guest's registration stays until tomorrow.
        String guest = TestServer.deviceHash("guest");
        prefs.put("device_hash", guest);
        prefs.put(sessionKey, null);
        new LicenseManager().fixInvalidUser(app);
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(guest, prefs.getString("device_hash", null));
        assertTrue(SharedPrefs.getBoolean(app, R.string.preference_guide_completed));
    }
}
