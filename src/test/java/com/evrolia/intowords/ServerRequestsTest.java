/*
 * Robolectric tests of the app's server requests. Each request is sent through
 * ExternalServiceAccess, which starts ExternalService; await() runs each started service intent by
 * hand and counts the runs in serviceRuns, so a test can tell a retried request from a single one.
 * Replies arrive as local broadcasts collected in replies by a receiver registered before each
 * test, and reply() takes out the first one for a method. Session state is kept in AppPreferences
 * under the ai key and "device_hash", and tests seed these to choose the login path. TestServer
 * supplies device hashes, sign-ins, login cookies and the polling in waitFor.
 */
package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewFragment;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrolia.intowords.appdata.InternalSetupData;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.external.ExternalServiceAccess;
import com.evrolia.intowords.external.cloud.JsonManager;
import com.evrolia.intowords.external.cloud.NetworkService;
import com.evrolia.intowords.external.cloud.RequestType;
import com.evrolia.intowords.external.cloud.ResponseType;
import com.evrolia.intowords.external.data.Settings;
import com.evrolia.intowords.external.data.TextToSpeak;
import com.evrolia.intowords.external.data.Word;
import com.evrolia.intowords.external.mviddeviceconnector.DeviceSecurity;
import com.evrolia.intowords.util.LicenseManager;
import com.evrolia.intowords.util.SharedPrefs;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's requests to the stand-in server (stubs/server) through ExternalService, SessionManager
 * and DeviceSecurity, with the replies read by the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    /**
     * The URL the login web view must load; it is also where the login cookie is set.
     */
    private static final String LOGIN_PAGE = "https://login.example/mvid-login/device-login-2.php?";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    /**
     * The preference key holding the session id, and the prefix of the has-access key checked in
     * the device-login test.
     */
    private final String ai = app.getString(R.string.ai_app);
    /**
     * Every ExternalService broadcast, in arrival order; reply() removes the ones it returns.
     */
    private final List<Intent> replies = new ArrayList<>();
    /**
     * Count of ExternalService runs in the test, also passed as each run's start id.
     */
    private int serviceRuns;

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(ExternalService.EXTERNAL_SERVICE_BROADCAST));
    }

    @Test
    public void setupIsLoadedAfterTheServerRefusesAStaleSession() throws Exception {
        prefs.put("device_hash", TestServer.deviceHash("ann"));
        prefs.put(ai, "stale-session");
        ExternalServiceAccess.updateSetup(app);
        Intent reply = reply(ExternalService.GET_SETUP_DATA);
        // 10001 -> DeviceSecurity's application login with the device hash -> the same request again
        assertEquals(2, serviceRuns);
        // The stale session was replaced during the retry.
        assertNotEquals("stale-session", prefs.getString(ai, null));
        InternalSetupData.saveNewSetup(app, reply.getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1));
        assertEquals("English", InternalSetupData.getCurrentProfile(app).profile_name);
        assertEquals("Tom", InternalSetupData.getVoice(app, "ENG-TOM").name);
        assertTrue(InternalSetupData.getSetupData(app).mAllLanguages.contains("Danish"));
        // The int payload is the current profile: 2 here, and 1 after updateProfile(app, 1) in the
        // settings test.
        assertEquals(2, reply.getIntExtra(ExternalService.BROADCAST_PAYLOAD_INT, 0));
        Settings settings = JsonManager.jsonToSettings(reply.getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_2));
        assertEquals("eng-tom", settings.voice_id);
        assertEquals(165, settings.voiceSpeed);
    }

    @Test
    public void suggestionsCompleteTheLastWord() throws Exception {
        TestServer.signIn("ben");
        // Only the last partial word "hou" is completed; the whole input comes back in
        // PAYLOAD_STRING_2.
        ExternalServiceAccess.getWordSuggestion(app, "I like the hou");
        Intent reply = reply(ExternalService.GET_WORD_SUGGESTIONS);
        assertEquals("I like the hou", reply.getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_2));
        List<Word> words = JsonManager.jsonToWordContainer(reply.getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1)).mWords;
        List<String> found = new ArrayList<>();
        for (Word w : words) {
            assertTrue(w.word, w.word.startsWith("hou") && w.word.length() > 3);
            found.add(w.word);
        }
        assertTrue(found.toString(), found.contains("house"));
    }

    @Test
    public void speechGivesAudioAndTheIndicesOfEachWord() throws Exception {
        TestServer.signIn("cid");
        // The counter 7 is passed in and must come back unchanged in the reply.
        ExternalServiceAccess.getTTS(app, "Hello, big world", 7, "eng-kate", -1, true);
        TextToSpeak speech = JsonManager.jsonToTTS(reply(ExternalService.GET_TTS).getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1));
        assertEquals(7, speech.counter);
        assertTrue(speech.data_url, speech.data_url.matches("https://backend\\.example/audio/\\w+\\.ogg"));
        assertEquals(3, speech.indices.size());
        // Each entry is {text index, length}: "Hello" at 0 length 5, "big" at 7 length 3, "world"
        // at 11 length 5. The comma and spaces belong to no word.
        int[][] words = {{0, 5}, {7, 3}, {11, 5}};
        float end = 0;
        for (int i = 0; i < 3; i++) {
            TextToSpeak.Indices word = speech.indices.get(i);
            assertEquals(words[i][0], word.mTextIndex);
            assertEquals(words[i][1], word.mTextLength);
            // Word timings must not overlap, must run in order, and each word must last more than
            // 0.1.
            assertTrue(word.mWavStart >= end && word.mWavEnd > word.mWavStart + 0.1f);
            end = word.mWavEnd;
        }
        byte[] audio;
        try (InputStream in = new URL(speech.data_url).openStream()) {
            audio = in.readAllBytes();
        }
        assertTrue(audio.length > 3000);
        // ISO-8859-1 maps each byte to one char, so the first four bytes are compared as the Ogg
        // capture pattern "OggS".
        assertEquals("OggS", new String(audio, 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void settingsAreSavedTheProfileSwitchedAndTheDefaultsRestored() throws Exception {
        TestServer.signIn("dot");
        ExternalServiceAccess.getSettings(app, 2);
        Settings settings = JsonManager.jsonToSettings(reply(ExternalService.GET_SETTINGS).getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1));
        // Profile 2 gets speed 210 and word reading off. The current profile then switches to 1,
        // which must not touch profile 2's saved values.
        settings.voiceSpeed = 210;
        settings.readWords = false;
        ExternalServiceAccess.updateSettings(app, 2, settings.toJson());
        assertEquals(ExternalService.NO_ERROR, reply(ExternalService.UPDATE_SETTINGS).getIntExtra(ExternalService.ERROR_CODE, -1));
        ExternalServiceAccess.updateProfile(app, 1);
        assertEquals(ExternalService.NO_ERROR, reply(ExternalService.UPDATE_CURRENT_PROFILE).getIntExtra(ExternalService.ERROR_CODE, -1));
        ExternalServiceAccess.updateSetup(app);
        Intent setup = reply(ExternalService.GET_SETUP_DATA);
        assertEquals(1, setup.getIntExtra(ExternalService.BROADCAST_PAYLOAD_INT, 0));
        // After the switch, the setup reports profile 1, whose settings have language "da".
        assertEquals("da", JsonManager.jsonToSettings(setup.getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_2)).language);
        ExternalServiceAccess.getSettings(app, 2);
        settings = JsonManager.jsonToSettings(reply(ExternalService.GET_SETTINGS).getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1));
        assertEquals(210, settings.voiceSpeed);
        assertFalse(settings.readWords);
        ExternalServiceAccess.restoreProfile(app, 2);
        // Restoring profile 2 returns its defaults (speed 165, word reading on), and a later get
        // confirms they were stored.
        settings = JsonManager.jsonToSettings(reply(ExternalService.RESTORE_SETTINGS).getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1));
        assertEquals(165, settings.voiceSpeed);
        assertTrue(settings.readWords);
        ExternalServiceAccess.getSettings(app, 2);
        assertEquals(165, JsonManager.jsonToSettings(reply(ExternalService.GET_SETTINGS).getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1)).voiceSpeed);
    }

    @Test
    public void theOcrLicenceIsRefused() throws Exception {
        TestServer.signIn("eve");
        ExternalServiceAccess.validateOCRLicense(app);
        Intent reply = reply(ExternalService.VALIDATE_OCR_LICENSE);
        assertEquals(ExternalService.NO_ERROR, reply.getIntExtra(ExternalService.ERROR_CODE, -1));
        // The request itself succeeds, but the int payload 0 reports the licence as not valid.
        assertEquals(0, reply.getIntExtra(ExternalService.BROADCAST_PAYLOAD_INT, -1));
    }

    @Test
    public void sessionManagerGetsASessionFromTheDeviceConnector() throws Exception {
        String hash = TestServer.deviceHash("fay");
        prefs.put("device_hash", hash);
        new LicenseManager().fixInvalidUser(app);  // no session yet: DeviceConnector, then who-am-I
        // The valid-user timer is set once the new session has been stored.
        await(() -> SharedPrefs.getLong(app, SharedPrefs.KEY_VALID_USER_TIMER) > 0);
        assertNotNull(prefs.getString(ai, null));
        // The device hash was replaced by the one from the device connector.
        assertNotEquals(hash, prefs.getString("device_hash", hash));
    }

    @Test
    public void deviceSecurityRegistersTheDeviceAndLogsInWithoutAccess() throws Exception {
        // The login fragment needs a host activity with a container of id container_login.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.container_login);
        host.setContentView(container);
        DeviceSecurity security = new DeviceSecurity(host);
        List<DeviceSecurity.DeviceSecurityListener.MVIDResponse> responses = new ArrayList<>();
        security.addDeviceSecurityListener(responses::add);
        security.doLogin(ai, R.id.container_login);
        // Idling the main looper lets the fragment transaction run so the web view exists.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = ((WebViewFragment) host.getFragmentManager().findFragmentByTag("mvid_login_fragment")).getWebView();
        assertEquals(LOGIN_PAGE, shadowOf(page).getLastLoadedUrl());
        // the user submits the page's form; the web view keeps its cookie and finishes the page
        CookieManager.getInstance().setCookie(LOGIN_PAGE, TestServer.loginCookie("gus"));
        shadowOf(page).getWebViewClient().onPageFinished(page, LOGIN_PAGE);
        await(() -> !responses.isEmpty());
        DeviceSecurity.DeviceSecurityListener.MVIDResponse response = responses.get(0);
        assertEquals(0, response.res_code);
        assertFalse(response.has_access);
        // Masking checks that both AccessDenied and ServiceSuccess are set, whatever other flags
        // are present.
        assertEquals(DeviceSecurity.ServiceResult.AccessDenied | DeviceSecurity.ServiceResult.ServiceSuccess,
                response.service_result_flags & (DeviceSecurity.ServiceResult.AccessDenied | DeviceSecurity.ServiceResult.ServiceSuccess));
        assertTrue(security.hasDeviceHash());
        assertNotNull(security.getMVSessionID(ai));
        // Access is stored as the string "false" under the session key plus "_has_access_key".
        assertEquals("false", prefs.getString(ai + "_has_access_key", null));
    }

    @Test
    public void anUnknownDeviceHashGivesNoSessionAndIsDropped() throws Exception {
        prefs.put("device_hash", "0123456789abcdef");
        // An unknown hash gives SESSION_ERROR on who-am-I and stores no session.
        assertEquals(ResponseType.SESSION_ERROR, new NetworkService().performRequest(app, RequestType.WHO_AM_I, null).getFirst());
        assertNull(prefs.getString(ai, null));
        prefs.put(ai, "stale-session");
        ExternalServiceAccess.validateOCRLicense(app);
        // the application login is refused (20705): the app forgets the hash and the request ends unanswered
        await(() -> prefs.getString("device_hash", null) == null && serviceRuns == 2);
        // The sleep and the extra await give any late service start or broadcast time to show up
        // before asserting that no reply came.
        Thread.sleep(1000);
        await(() -> true);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void suggestionsWithoutAValidSessionFailAtOnce() throws Exception {
        // With no session at all, the request fails with ERROR_SESSION.
        ExternalServiceAccess.getWordSuggestion(app, "no session");
        assertEquals(ExternalService.ERROR_SESSION, reply(ExternalService.GET_WORD_SUGGESTIONS).getIntExtra(ExternalService.ERROR_CODE, -1));
        prefs.put(ai, "stale-session");
        prefs.put("device_hash", TestServer.deviceHash("hal"));
        ExternalServiceAccess.getWordSuggestion(app, "stale session");
        // With a stale session and a known hash, the request also fails, and the session is left
        // as it was.
        assertEquals(ExternalService.ERROR_SESSION, reply(ExternalService.GET_WORD_SUGGESTIONS).getIntExtra(ExternalService.ERROR_CODE, -1));
        assertEquals("stale-session", prefs.getString(ai, null));
        // Two runs across two requests means neither was retried, unlike the setup request, whose
        // single request ran twice.
        assertEquals(2, serviceRuns);
    }

    /** Runs each ExternalService start the way Android would and waits for the broadcast of method. */
    private Intent reply(String method) throws Exception {
        // A one-element array lets the lambda hand back the matched intent.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent r : replies) {
                if (method.equals(r.getStringExtra(ExternalService.REQUEST_METHOD))) {
                    found[0] = r;
                    // Removing the match lets a later reply() for the same method find the next
                    // broadcast. Returning straight away means the loop does not iterate on after
                    // the removal.
                    replies.remove(r);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void await(BooleanSupplier done) {
        // Each poll first drains every started ExternalService intent, then checks done. Services
        // started by a run are picked up in the same while loop, so a retry counts as a second
        // run.
        TestServer.waitFor(30000, () -> {
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                serviceRuns++;
                Robolectric.buildService(ExternalService.class, start).create().startCommand(0, serviceRuns);
            }
        }, done);
    }
}
