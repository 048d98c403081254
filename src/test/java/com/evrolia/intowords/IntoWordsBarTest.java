package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrolia.intowords.activities.DialogActivity;
import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.appdata.InternalSetupData;
import com.evrolia.intowords.components.IntoWordsKeyboardView;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.external.data.SetupData;
import com.evrolia.intowords.util.SharedPrefs;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The IntoWords bar over the keyboard, against the stand-in server (JOBS.md 2, 3 and 6). */
@RunWith(RobolectricTestRunner.class)
public class IntoWordsBarTest {

    @After
    public void forgetReceivers() {
        Ime.forget();
    }

    @Test
    public void setupLoadsAndEnablesTheBarUntilASessionErrorDisablesIt() throws Exception {
        Ime.login("bar-setup");
        Ime ime = new Ime().start();
        assertFalse(ime.bar.isBarEnabled());
        assertTrue(ime.ready(ime.bar));
        SetupData setup = InternalSetupData.getSetupData(ime.app);
        assertEquals(2, setup.mCurrentProfile);
        assertEquals(6, setup.mUserProfiles.size());
        assertEquals("eng", InternalSetupData.getCurrentProfile(ime.app).lang_code);
        assertEquals("eng-tom", InternalSettings.getCurrentSettings(ime.app).voice_id);

        // the session ends and cannot be renewed: the next suggestion request disables the bar
        AppPreferences prefs = new AppPreferences(ime.app);
        prefs.put("device_hash", (String) null);
        prefs.put(ime.app.getString(R.string.ai_app), "0000");
        ime.type("h");
        assertTrue(ime.pump(() -> !ime.bar.isBarEnabled()));
    }

    @Test
    public void withoutAConnectionTheDialogShowsOnceAndARetryLoadsTheSetup() throws Exception {
        Ime.login("bar-offline");
        Ime ime = new Ime();
        List<Intent> activities = new ArrayList<>();
        TestServer.withoutBackend(() -> {
            ime.start();
            // the two requests of the new input view fail, then a retry 2 s later fails too
            assertTrue(ime.pump(() -> ime.requests(ExternalService.GET_SETUP_DATA) >= 4));
            Intent started;
            while ((started = shadowOf(ime.app).getNextStartedActivity()) != null) {
                activities.add(started);
            }
        });
        assertEquals(1, activities.size());
        assertEquals(DialogActivity.class.getName(), activities.get(0).getComponent().getClassName());
        assertEquals(ExternalService.ERROR_CONNECTION, activities.get(0).getIntExtra("error_payload", 0));
        assertFalse(ime.bar.isBarEnabled());
        assertTrue(ime.ready(ime.bar));
    }

    @Test
    public void typedWordGetsTheServersSuggestionsAndAPickReplacesIt() throws Exception {
        Ime.login("bar-words");
        Ime ime = new Ime().start();
        assertTrue(ime.ready(ime.bar));
        LinearLayout strip = ime.bar.findViewById(R.id.bar_suggestions);
        ime.type("hap");
        assertTrue(ime.pump(() -> strip.getChildCount() > 0));
        // the suggestions keep their own margin, and share the bar's one row (what the dictionary overlay counts)
        assertTrue(((ViewGroup.MarginLayoutParams) strip.getChildAt(0).getLayoutParams()).leftMargin > 0);
        ime.bar.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(ime.app.getResources().getDimensionPixelSize(R.dimen.bar_height), ime.bar.getMeasuredHeight());
        String word = text(strip, 0);
        assertTrue(word, word.startsWith("hap") && word.length() > 3);
        tap(strip.getChildAt(0));
        assertTrue(ime.pump(() -> ime.edit.getText().toString().equals(word + " ")));

        // without auto space the next word comes with no space after it
        SharedPrefs.saveBoolean(ime.app, R.string.preference_auto_insert_space_after_word, false);
        assertTrue(ime.pump(() -> strip.getChildCount() > 0 && !text(strip, 0).equals(word)));
        String next = text(strip, 0);
        tap(strip.getChildAt(0));
        assertTrue(ime.pump(() -> ime.edit.getText().toString().equals(word + " " + next)));

        // suggestions switched off in the bar
        ime.bar.findViewById(R.id.bar_settings).performClick();
        ime.bar.findViewById(R.id.bar_suggestions_on).performClick();
        assertFalse(SharedPrefs.getBoolean(ime.app, R.string.preference_suggestion_status));
        ime.type("s");
        ime.run(2000);
        assertEquals(0, strip.getChildCount());
    }

    @Test
    public void settingChangedInTheBarIsKeptByTheServerAndAProfileSwitchChangesTheLayout() throws Exception {
        Ime.login("bar-settings");
        Ime ime = new Ime().start();
        assertTrue(ime.ready(ime.bar));
        assertEquals(2, InternalSettings.getCurrentSettings(ime.app).highlightStrategy);
        ime.bar.findViewById(R.id.bar_settings).performClick();
        ((RadioButton) ime.bar.findViewById(R.id.bar_highlight_word)).performClick();
        assertTrue(ime.pump(() -> InternalSettings.getCurrentSettings(ime.app).highlightStrategy == 1));

        // a new keyboard with nothing saved on the device reads it back from the server
        PreferenceManager.getDefaultSharedPreferences(ime.app).edit().clear().commit();
        Ime again = new Ime().start();
        assertTrue(again.ready(again.bar));
        assertEquals(1, InternalSettings.getCurrentSettings(ime.app).highlightStrategy);
        assertTrue(((RadioButton) again.bar.findViewById(R.id.bar_highlight_word)).isChecked());
        assertTrue(layout() == R.xml.kb_letters_small_en || layout() == R.xml.kb_letters_en);

        // switch to the Danish profile
        again.bar.findViewById(R.id.bar_profile).performClick();
        LinearLayout profiles = again.bar.findViewById(R.id.bar_profile_list);
        assertEquals(6, profiles.getChildCount());
        assertFalse(profiles.getChildAt(1).findViewById(R.id.lng_btn).isEnabled());
        profiles.getChildAt(0).findViewById(R.id.lng_btn).performClick();
        assertTrue(again.pump(() -> InternalSetupData.getCurrentProfileId(ime.app) == 1
                && (layout() == R.xml.kb_letters_small_da || layout() == R.xml.kb_letters_da)));
        assertEquals("dad-mads", InternalSettings.getCurrentSettings(ime.app).voice_id);
        assertNotEquals(0, ((LinearLayout) again.bar.findViewById(R.id.bar_profile_list)).getChildCount());
    }

    @Test
    public void inputViewStartedBeforeItsConnectionTakesTheNextSelectionUpdateAndABareAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText edit = new EditText(activity);
        root.addView(edit);
        KeyboardService ims = Robolectric.buildService(KeyboardService.class).create().get();
        root.addView(ims.onCreateInputView());
        activity.setContentView(root);
        EditorInfo info = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT;
        startInput(ims, null, info);
        ims.onStartInputView(info, false);
        edit.setText("hap");
        edit.setSelection(3);
        startInput(ims, edit.onCreateInputConnection(info), info);
        ims.onUpdateSelection(0, 0, 3, 3, -1, -1);
        assertEquals("hap", ims.getLastRequest());

        // an answer naming neither a method nor an error is dropped
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(ExternalService.EXTERNAL_SERVICE_BROADCAST));
    }

    private static void startInput(KeyboardService ims, InputConnection ic, EditorInfo info) {
        ReflectionHelpers.callInstanceMethod(ims, "doStartInput", ClassParameter.from(InputConnection.class, ic),
                ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, ic != null));
    }

    @Test
    public void beforeAnySetupOrSettingsAreSavedTheirLookUpsAndUpdatesFindNothing() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(InternalSetupData.getVoice(app, "eng-tom"));
        assertNull(InternalSettings.updateVoiceSpeed(app, 150));
        assertFalse(InternalSettings.updateSettings(app, "{}", 2));
        assertNull(SharedPrefs.getSettingsJson(app, 2));
    }

    private static int layout() {
        return ReflectionHelpers.getStaticField(IntoWordsKeyboardView.class, "mKeyboardLayout");
    }

    private static String text(LinearLayout strip, int i) {
        return ((android.widget.TextView) strip.getChildAt(i)).getText().toString();
    }

    /** One tap: the suggestion takes it as a single tap once the double-tap time has passed. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
