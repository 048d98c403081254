package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * What the tests share against the stand-in server (stubs/server, see the top of server.py): plain
 * HTTPS requests for a session and a device hash, as the sign-on flow gets them, and the bounded
 * wait that lets the app run on the main looper meanwhile.
 */
final class TestServer {
    static final String LOGIN_FORM = "https://login.example/mvid-login/device-login-2.php";
    static final String DEVICE_SECURITY = "https://signon.vendor.example/device-security/DeviceSecurity/jsonwsp";

    private TestServer() {
    }

    /** Posts to the stand-in's https address; returns the connection after the body was sent. */
    static HttpsURLConnection post(String url, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** The reply's body as text. */
    static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A jsonwsp request (method with its args) and the server's reply. */
    static JSONObject jsonwsp(String url, String method, JSONObject args) throws Exception {
        return new JSONObject(read(post(url, new JSONObject().put("type", "jsonwsp/request").put("version", "1.0")
                .put("methodname", method).put("args", args).toString())));
    }

    /** The login page's form, as a browser sends it: its cookie, "mv_session_id=...; Path=/mvid-login". */
    static String loginCookie(String user) throws Exception {
        HttpsURLConnection c = post(LOGIN_FORM, "username=" + user + "&password=x");
        assertEquals(200, c.getResponseCode());
        return c.getHeaderField("Set-Cookie");
    }

    /** A new session of the user, from the login form's cookie. */
    static String session(String user) throws Exception {
        return loginCookie(user).replaceAll(".*mv_session_id=([0-9a-f]+).*", "$1");
    }

    /** Logs the user in and stores the session where applicationLogin stores the app's session. */
    static String signIn(String user) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String session = session(user);
        new AppPreferences(app).put(app.getString(R.string.ai_app), session);
        return session;
    }

    /** registerDevice with a login session: the device hash. */
    static String registerDevice(String session) throws Exception {
        return jsonwsp(DEVICE_SECURITY, "registerDevice", new JSONObject()
                .put("mv_session_id", session).put("hardware_signature", "test"))
                .getJSONObject("result").getString("device_hash");
    }

    /** A device hash from the server's normal flow: web login, then registerDevice. */
    static String deviceHash(String user) throws Exception {
        return registerDevice(session(user));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until done holds, up to timeoutMillis: each round runs step, idles the main looper and looks. */
    static void waitFor(long timeoutMillis, Runnable step, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step.run();
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitFor(long timeoutMillis, BooleanSupplier done) {
        waitFor(timeoutMillis, () -> { }, done);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs step while the backend's name can't be looked up, as with no connection. */
    static void withoutBackend(Step step) throws Exception {
        Path hosts = Paths.get(System.getProperty("stub.dir"), "hosts");
        String all = new String(Files.readAllBytes(hosts), StandardCharsets.UTF_8);
        try {
            Files.write(hosts, all.replace(" backend.example", "").getBytes(StandardCharsets.UTF_8));
            step.run();
        } finally {
            Files.write(hosts, all.getBytes(StandardCharsets.UTF_8));
        }
    }
}
