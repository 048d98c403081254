package com.evrolia.intowords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evrolia.intowords.components.IntoWordsBar;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.util.SharedPrefs;
import com.google.gson.JsonParser;

import net.grandcentrix.tray.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the keyboard as Android would: KeyboardService with its input view under an EditText's
 * input connection, ExternalService started for each intent the app sends it, and the editor's
 * selection changes passed on to onUpdateSelection. Time on the main looper moves on while waiting.
 */
final class Ime {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> externalRequests = new ArrayList<>();
    final List<Intent> otherServices = new ArrayList<>();
    Activity activity;
    EditText edit;
    KeyboardService ims;
    View inputView;
    IntoWordsBar bar;
    private ServiceController<ExternalService> external;
    private int startId, selStart, selEnd;

    /** Signs in as a new user through the stand-in's login form and device registration. */
    static void login(String user) throws Exception {
        String cookie = post("https://login.example/mvid-login/device-login-2.php",
                "username=" + user + "&password=x", "application/x-www-form-urlencoded")[1];
        String session = cookie.replaceAll(".*mv_session_id=([0-9a-f]+).*", "$1");
        String reply = post("https://signon.vendor.example/device-security/DeviceSecurity/jsonwsp",
                "{\"type\":\"jsonwsp/request\",\"version\":\"1.0\",\"methodname\":\"registerDevice\","
                        + "\"args\":{\"mv_session_id\":\"" + session + "\",\"hardware_signature\":\"t\"}}",
                "application/json")[0];
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.put("device_hash", JsonParser.parseString(reply).getAsJsonObject()
                .getAsJsonObject("result").get("device_hash").getAsString());
        prefs.put(RuntimeEnvironment.getApplication().getString(R.string.ai_app), session);
        // today's who-am-I check is done
        SharedPrefs.saveLong(RuntimeEnvironment.getApplication(), SharedPrefs.KEY_VALID_USER_TIMER, System.currentTimeMillis());
    }

    private static String[] post(String url, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String[]{new String(in.readAllBytes(), StandardCharsets.UTF_8), c.getHeaderField("Set-Cookie")};
        }
    }

    /** Opens the keyboard in a text field of an activity. */
    Ime start() {
        external = Robolectric.buildService(ExternalService.class).create();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        edit = new EditText(activity);
        root.addView(edit);
        activity.setContentView(root);
        edit.requestFocus();
        ims = Robolectric.buildService(KeyboardService.class).create().get();
        inputView = ims.onCreateInputView();
        bar = inputView.findViewById(R.id.candidate);
        root.addView(inputView);
        EditorInfo info = new EditorInfo();
        InputConnection ic = edit.onCreateInputConnection(info);
        ReflectionHelpers.callInstanceMethod(ims, "doStartInput", ClassParameter.from(InputConnection.class, ic),
                ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        ims.onStartInputView(info, false);
        selStart = selEnd = edit.getSelectionStart();
        return this;
    }

    /** Waits up to 20 s for the condition while the app runs; false when it never held. */
    boolean pump(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Lets the app run for the given time on the main looper's clock. */
    void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            step();
            Thread.sleep(10);
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ExternalService.class.getName())) {
                externalRequests.add(intent);
                external.withIntent(intent).startCommand(0, ++startId);
            } else {
                otherServices.add(intent);
            }
        }
        sync();
    }

    /** Tells the keyboard where the editor's selection went, as the input method manager does. */
    void sync() {
        int s = edit.getSelectionStart(), e = edit.getSelectionEnd();
        if (s != selStart || e != selEnd) {
            Editable text = edit.getText();
            int oldS = selStart, oldE = selEnd;
            selStart = s;
            selEnd = e;
            ims.onUpdateSelection(oldS, oldE, s, e, BaseInputConnection.getComposingSpanStart(text),
                    BaseInputConnection.getComposingSpanEnd(text));
        }
    }

    int requests(String method) {
        int n = 0;
        for (Intent i : externalRequests) {
            n += method.equals(i.getStringExtra(ExternalService.METHOD_NAME)) ? 1 : 0;
        }
        return n;
    }

    /** Presses keys of the keyboard view, one after the other. */
    void type(String keys) {
        for (char c : keys.toCharArray()) {
            ims.onKey(c, null);
            sync();
        }
    }
}
