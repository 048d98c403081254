/*
 * Walks GuideActivity through its steps by changing the device between resumes: which keyboard is
 * enabled and selected, whether a device hash is stored, and whether the intro video has played.
 * The next button's label shows the current step, and each click is checked through the activity
 * or service it starts. The login tests use LoginActivity's web page: they put a session cookie in
 * CookieManager, call onPageFinished by hand, wait until the activity finishes, then read the
 * flags it hands back. Asset file descriptors are mapped to asset@offset data sources so a played
 * clip can be matched by its place in the package.
 */
package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewFragment;
import android.widget.TextView;

import com.evrolia.intowords.activities.GuideActivity;
import com.evrolia.intowords.activities.LoginActivity;
import com.evrolia.intowords.services.GuideService;
import com.evrolia.intowords.util.SharedPrefs;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 9 and 10: the setup guide, step by step as the device changes, and the web login. */
@RunWith(RobolectricTestRunner.class)
public class GuideLoginTest {

    /**
     * This is the package/.Class form that Settings.Secure.DEFAULT_INPUT_METHOD stores. Writing it
     * marks this keyboard as selected.
     */
    static final String OUR_IME = "com.evrolia.intowords/.KeyboardService";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the default input method setting directly, as the system picker would. The guide's
     * step depends on this value.
     */
    static void selectKeyboard(Context context, String ime) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime);
    }

    /**
     * The button's text names the current step, so the tests compare it with the step string
     * resources.
     */
    private String button(GuideActivity guide) {
        return ((TextView) guide.findViewById(R.id.btn_guide_next)).getText().toString();
    }

    @Test
    public void guideFollowsTheDeviceFromKeyboardToVideo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every clip gets a 500 ms length so a player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Another keyboard is selected and ours is not enabled, which puts the guide at step 1.
        selectKeyboard(app, "com.other.keyboard/.Ime");

        // 1: keyboard not enabled. A long press on the step reads it; the button opens the settings.
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        GuideActivity guide = controller.get();
        assertEquals(guide.getString(R.string.guide_button_step_1), button(guide));
        // performLongClick returns true only when a listener handled the press.
        assertTrue(guide.findViewById(R.id.text_guide_step1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The expected source uses the same asset@offset form as the descriptor transform above,
        // built from the step 1 clip's start offset.
        DataSource step1 = DataSource.toDataSource("asset@" + app.getAssets().openFd("guide/sounds/step1.ogg").getStartOffset());
        assertTrue(players.stream().anyMatch(p -> step1.equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED));

        guide.findViewById(R.id.btn_guide_next).performClick();
        // The click opens the input method settings and also starts GuideService, whose intent is
        // kept to run it by hand.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Intent waiting = shadowOf(app).getNextStartedService();
        assertEquals(GuideService.class.getName(), waiting.getComponent().getClassName());
        // Pausing and stopping mimic the settings screen covering the guide.
        controller.pause().stop();

        // GuideService brings the guide back once the keyboard is enabled in the settings.
        Robolectric.buildService(GuideService.class, waiting).create().startCommand(0, 1);
        // Enabling our keyboard in the input method manager stands for the user switching it on.
        // GuideService is expected to notice and start GuideActivity.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo(app.getPackageName(), KeyboardService.class.getName(), "IntoWords", null)));
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        TestServer.waitFor(20000, () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(GuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // 2: enabled, not selected: the button opens the picker; choosing the keyboard moves on.
        controller.restart().resume();
        assertEquals(guide.getString(R.string.guide_button_step_2), button(guide));
        guide.findViewById(R.id.btn_guide_next).performClick();
        selectKeyboard(app, OUR_IME);
        // Gives the guide 300 ms of main-looper time to react to the new default keyboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // 3: no device hash: the button opens the login screen.
        assertEquals(guide.getString(R.string.guide_button_step_3), button(guide));
        guide.findViewById(R.id.btn_guide_next).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // 4: registered: the intro video; playing it completes the guide (5), whose button closes it.
        new AppPreferences(app).put("device_hash", TestServer.deviceHash("alice"));
        controller.pause().resume();
        assertEquals(guide.getString(R.string.guide_button_step_4), button(guide));
        View player = guide.getFragmentManager().findFragmentById(R.id.player_fragment).getView();
        assertEquals(View.VISIBLE, player.getVisibility());
        // The completed flag is still false before the video is played.
        assertFalse(SharedPrefs.getBoolean(app, R.string.preference_guide_completed));
        guide.findViewById(R.id.btn_guide_next).performClick();
        // After the click the player view's text ends with the play sign.
        assertTrue(((TextView) player).getText().toString().endsWith("\u25B6"));
        assertEquals(guide.getString(R.string.guide_button_step_5), button(guide));
        // Playing the video sets the completed flag and moves the label to step 5.
        assertTrue(SharedPrefs.getBoolean(app, R.string.preference_guide_completed));
        guide.findViewById(R.id.btn_guide_next).performClick();
        // At step 5 the button finishes the guide.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void webLoginRegistersTheDeviceAndEndsInNoAccess() throws Exception {
        // With our keyboard as default and no device hash stored, the guide opens at step 3.
        selectKeyboard(app, OUR_IME);
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class).setup();
        assertEquals(guide.get().getString(R.string.guide_button_step_3), button(guide.get()));
        guide.get().findViewById(R.id.btn_guide_next).performClick();
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        // The guide is stopped so it can later receive the login's answer through newIntent.
        guide.pause().stop();

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        WebViewFragment page = (WebViewFragment) login.get().getFragmentManager().findFragmentByTag("mvid_login_fragment");
        WebView web = page.getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://login.example/mvid-login/device-login-2.php?", url);

        // The user fills in the page's form; the page's cookie lands in the WebView's cookie store.
        CookieManager.getInstance().setCookie("https://login.example/mvid-login", TestServer.loginCookie("alice"));
        // Robolectric's WebView loads no page, so onPageFinished is called by hand. The login then
        // reads the cookie set above.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The login's requests run in the background, so the test polls until the activity
        // finishes.
        TestServer.waitFor(20000, () -> login.get().isFinishing());

        // registerDevice and applicationLogin ran; the licence answer is no access, so the
        // registration is released and the guide shows the "no access" dialog at step 3.
        AppPreferences prefs = new AppPreferences(app);
        assertNull(prefs.getString("device_hash", null));
        // The application session from applicationLogin stays stored even though the device hash
        // was removed.
        assertNotNull(prefs.getString(app.getString(R.string.ai_app), null));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertTrue(back.getBooleanExtra(LoginActivity.KEY_LOGIN_NO_ACCESS, false));
        // newIntent hands the login's answer to the stopped guide before it is restarted and
        // resumed.
        guide.newIntent(back).restart().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_permission_message_in_guide),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The guide stays at step 3 while the dialog shows.
        assertEquals(app.getString(R.string.guide_button_step_3), button(guide.get()));
    }

    @Test
    public void webLoginWhoseDeviceRegistrationFailsEndsInAServiceError() throws Exception {
        // Built without an intent from the guide, so only the login's own result is checked.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        WebView web = ((WebViewFragment) login.get().getFragmentManager().findFragmentByTag("mvid_login_fragment")).getWebView();
        // The page's session is one the server no longer knows, so registerDevice fails.
        CookieManager.getInstance().setCookie("https://login.example/mvid-login", "mv_session_id=0123abcd; Path=/mvid-login");
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        TestServer.waitFor(20000, () -> login.get().isFinishing());
        // A failed registration is reported with KEY_LOGIN_SERVICE_COMM_ERROR in the intent the
        // login starts.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra(LoginActivity.KEY_LOGIN_SERVICE_COMM_ERROR, false));
    }
}
