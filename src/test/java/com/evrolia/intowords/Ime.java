package com.evrolia.intowords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrolia.intowords.components.IntoWordsBar;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.external.cloud.JsonManager;
import com.evrolia.intowords.external.data.TextToSpeak;
import com.evrolia.intowords.util.SharedPrefs;

import net.grandcentrix.tray.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the keyboard as Android would: KeyboardService with its input view under an EditText's
 * input connection, ExternalService started for each intent the app sends it, and the editor's
 * selection changes passed on to onUpdateSelection. Time on the main looper moves on while waiting,
 * no faster than real time. The media player is told how long each piece of speech from the
 * server lasts (its last word's end) and records what it was given.
 */
final class Ime {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> externalRequests = new ArrayList<>();
    /** The audio of each piece of speech from the server, and what the player was given */
    final List<String> speech = new ArrayList<>();
    final List<DataSource> played = new ArrayList<>();
    private final Map<DataSource, MediaInfo> audio = new HashMap<>();
    /** Runs after each step, e.g. to note the highlight */
    Runnable onStep;
    Activity activity;
    EditText edit;
    KeyboardService ims;
    View inputView;
    IntoWordsBar bar;
    private ServiceController<ExternalService> external;
    private int startId, selStart, selEnd, answers;

    Ime() {
        forget();
        external = Robolectric.buildService(ExternalService.class).create();
        // registered before the app's own receivers, so the length is known when the player gets the audio
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers++;
                if (ExternalService.GET_TTS.equals(intent.getStringExtra(ExternalService.REQUEST_METHOD))
                        && intent.getIntExtra(ExternalService.ERROR_CODE, 0) == 0) {
                    TextToSpeak tts = JsonManager.jsonToTTS(intent.getStringExtra(ExternalService.BROADCAST_PAYLOAD_STRING_1));
                    int ms = 600;
                    for (TextToSpeak.Indices i : tts.indices) {
                        ms = Math.max(ms, (int) (i.mWavEnd * 1000) + 100);
                    }
                    audio.put(DataSource.toDataSource(tts.data_url), new MediaInfo(ms, 0));
                    speech.add(tts.data_url);
                }
            }
        }, new IntentFilter(ExternalService.EXTERNAL_SERVICE_BROADCAST));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return audio.getOrDefault(source, new MediaInfo(300, 0));
        });
        // an asset is told by its place in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /**
     * androidx keeps one LocalBroadcastManager for the process, and with it the receivers of
     * earlier tests: each test gets a new one, as a new process would.
     */
    static void forget() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Signs in as a new user through the stand-in's login form and device registration. */
    static void login(String user) throws Exception {
        String session = TestServer.session(user);
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.put("device_hash", TestServer.registerDevice(session));
        prefs.put(RuntimeEnvironment.getApplication().getString(R.string.ai_app), session);
        // today's who-am-I check is done
        SharedPrefs.saveLong(RuntimeEnvironment.getApplication(), SharedPrefs.KEY_VALID_USER_TIMER, System.currentTimeMillis());
    }

    /** Opens the keyboard in a text field of an activity. */
    Ime start() {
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
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Lets the app run for the given time on the main looper's clock. */
    void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            step();
        }
    }

    private void step() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ExternalService.class.getName())) {
                externalRequests.add(intent);
                external.withIntent(intent).startCommand(0, ++startId);
            }
        }
        if (ims != null) {
            sync();
        }
        if (onStep != null) {
            onStep.run();
        }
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

    /** Waits until the bar is enabled and every request to ExternalService has its answer. */
    boolean ready(IntoWordsBar bar) throws InterruptedException {
        return pump(() -> bar.isBarEnabled() && answers == externalRequests.size());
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
