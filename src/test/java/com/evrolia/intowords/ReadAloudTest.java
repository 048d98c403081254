/*
 * Robolectric tests that drive the keyboard's bar (through the Ime helper) and SpeakActivity to
 * read text aloud, checking three things: which texts go out as GET_TTS requests to
 * ExternalService, which words or sentences are highlighted meanwhile, and which audio sources are
 * played. A typical test logs in, starts the keyboard, waits until the bar is ready, clicks play
 * and pumps until the play button comes back. Highlights are sampled through ime.onStep, a
 * callback the Ime helper runs while pumping. note() keeps each highlight once, and requests() and
 * sources() turn the helper's recorded intents and URLs into comparable lists. Ime.forget runs
 * after every test.
 */
package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrolia.intowords.activities.SpeakActivity;
import com.evrolia.intowords.activities.SpeakManagerActivity;
import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.components.IntoWordsBar;
import com.evrolia.intowords.components.SpeakEditText;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.services.CopyManagerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reading aloud in the keyboard and in SpeakActivity, against the stand-in server (JOBS.md 4, 5, 12). */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    /**
     * Two sentences, so sentence-sized requests split at the full stop as "Good day." and " See
     * you.", the second keeping its leading space.
     */
    private static final String TEXT = "Good day. See you.";

    @After
    public void forgetReceivers() {
        Ime.forget();
    }

    @Test
    public void playInTheKeyboardReadsFromTheStartWithTheWordHighlightedAndATapSpeaksASuggestion() throws Exception {
        Ime.login("read-play");
        Ime ime = new Ime().start();
        assertTrue(ime.ready(ime.bar));
        // Strategy 1 highlights word by word, which is why the marks below are single words
        // without punctuation.
        choose(ime, R.id.bar_highlight_word, () -> InternalSettings.getCurrentSettings(ime.app).highlightStrategy == 1);
        ime.edit.setText(TEXT);
        // at the end of the text, play starts over from the start
        ime.edit.setSelection(TEXT.length());
        List<String> marks = new ArrayList<>();
        // In the keyboard the highlight is the editor's composing span, so each pump step records
        // the text under it.
        ime.onStep = () -> note(marks, composing(ime.edit.getText()));
        play(ime, ime.bar);
        assertEquals(Arrays.asList("Good day.", " See you."), requests(ime, ExternalService.GET_TTS));
        assertEquals(Arrays.asList("Good", "day", "See", "you"), marks);
        // Every speech URL the helper saw is played, in the same order.
        assertEquals(sources(ime.speech), ime.played);

        // the other tap on a suggestion speaks it
        LinearLayout strip = ime.bar.findViewById(R.id.bar_suggestions);
        assertTrue(ime.pump(() -> strip.getChildCount() > 0));
        String word = ((TextView) strip.getChildAt(0)).getText().toString();
        View suggestion = strip.getChildAt(0);
        // The press is held 700 ms before release; per the comment above, this is the second tap
        // on the suggestion.
        long t = SystemClock.uptimeMillis();
        suggestion.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ime.run(700);
        suggestion.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Two sentences were played before, so a third played source is the suggestion being
        // spoken.
        assertTrue(ime.pump(() -> ime.played.size() == 3));
        assertEquals(word, requests(ime, ExternalService.GET_TTS).get(2));
        // Speaking the suggestion leaves the edited text unchanged.
        assertEquals(TEXT, ime.edit.getText().toString());
    }

    @Test
    public void aSelectionIsReadToItsEndAndAMoveOfTheCursorStopsTheReading() throws Exception {
        Ime.login("read-rules");
        Ime ime = new Ime().start();
        assertTrue(ime.ready(ime.bar));
        ime.edit.setText(TEXT);
        ime.edit.setSelection(0, 4);
        // In this test each setSelection is followed by ime.sync before the bar acts on the new
        // cursor.
        ime.sync();
        List<String> marks = new ArrayList<>();
        ime.onStep = () -> note(marks, composing(ime.edit.getText()));
        play(ime, ime.bar);
        // Selection 0..4 limits the reading to "Good".
        assertEquals(Arrays.asList("Good"), requests(ime, ExternalService.GET_TTS));
        // highlight strategy 2 (the server's default) marks the sentence, here cut to the selection
        assertEquals(Arrays.asList("Good"), marks);

        ime.edit.setSelection(0);
        ime.sync();
        ime.bar.findViewById(R.id.bar_play).performClick();
        // Waiting for the first sentence to be highlighted proves the reading is under way before
        // the cursor moves.
        assertTrue(ime.pump(() -> marks.contains("Good day.")));
        // Offset 9 is the end of "Good day."; this cursor move must stop the reading.
        ime.edit.setSelection(9);
        ime.sync();
        Button play = ime.bar.findViewById(R.id.bar_play);
        // The button shows play again once the reading has stopped.
        assertTrue(ime.pump(() -> play.getText().toString().equals(ime.app.getString(R.string.bar_play))));
        int played = ime.played.size();
        // Three seconds with no new played sources show the second sentence was never spoken.
        ime.run(3000);
        assertEquals(played, ime.played.size());
    }

    @Test
    public void typingReadsWordsAndSentencesAndLetterNamesOrSounds() throws Exception {
        Ime.login("read-typing");
        Ime ime = new Ime().start();
        assertTrue(ime.ready(ime.bar));
        // The space ends a word, so one word is spoken.
        ime.type("Hi ");
        assertTrue(ime.pump(() -> ime.played.size() == 1));
        // "you." ends both a word and a sentence, so two more are spoken: "you", then "Hi you.".
        ime.type("you.");
        assertTrue(ime.pump(() -> ime.played.size() == 3));
        assertEquals(Arrays.asList("Hi", "you", "Hi you."), requests(ime, ExternalService.GET_TTS));

        // letter name: the server speaks the letter
        choose(ime, R.id.bar_letter_name, () -> InternalSettings.getCurrentSettings(ime.app).letterName);
        // With letter name on, the single letter "b" becomes the fourth GET_TTS request.
        ime.type("b");
        assertTrue(ime.pump(() -> ime.played.size() == 4));
        assertEquals("b", requests(ime, ExternalService.GET_TTS).get(3));

        // letter sound needs a voice that has them: the Danish profile's
        ime.bar.findViewById(R.id.bar_profile).performClick();
        ((LinearLayout) ime.bar.findViewById(R.id.bar_profile_list)).getChildAt(0).findViewById(R.id.lng_btn).performClick();
        // Waits until the first profile in the list has set voice "dad-mads" and the letter-sound
        // choice has become enabled.
        assertTrue(ime.pump(() -> "dad-mads".equals(InternalSettings.getCurrentSettings(ime.app).voice_id)
                && ime.bar.findViewById(R.id.bar_letter_sound).isEnabled()));
        choose(ime, R.id.bar_letter_sound, () -> InternalSettings.getCurrentSettings(ime.app).letterSound);
        ime.type("a");
        assertTrue(ime.pump(() -> ime.played.size() == 5));
        // A letter sound is played from the app's assets, identified by the asset's start offset,
        // not fetched from the server.
        try (AssetFileDescriptor sound = ime.app.getAssets().openFd("letter_sounds/dad-mads/a.mp3")) {
            assertEquals(DataSource.toDataSource("asset@" + sound.getStartOffset()), ime.played.get(4));
        }
        // The count stays at 4, so the letter sound made no GET_TTS request.
        assertEquals(4, requests(ime, ExternalService.GET_TTS).size());
    }

    @Test
    public void copiedAndSelectedTextOpenSpeakActivityWhichReadsItWithHighlight() throws Exception {
        Ime.login("read-copied");
        Ime ime = new Ime();
        Context app = ime.app;
        // The app's KeyboardService is made the default input method before CopyManagerService
        // starts. Setting the clipboard afterwards starts SpeakActivity with the copied text.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.KeyboardService");
        Robolectric.buildService(CopyManagerService.class).create().startCommand(0, 1);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", TEXT));
        Intent copied = shadowOf(ime.app).getNextStartedActivity();
        assertEquals(SpeakActivity.class.getName(), copied.getComponent().getClassName());

        SpeakActivity speak = Robolectric.buildActivity(SpeakActivity.class, copied).setup().get();
        TextView text = speak.findViewById(R.id.edittext);
        assertEquals(TEXT, text.getText().toString());
        IntoWordsBar bar = speak.findViewById(R.id.copyMgrToolbar);
        assertTrue(ime.ready(bar));
        List<String> marks = new ArrayList<>();
        // In SpeakActivity the highlight is a BackgroundColorSpan on the text view. The text is
        // skipped while it has no spans.
        ime.onStep = () -> {
            if (!(text.getText() instanceof Spanned)) {
                return;
            }
            Spanned shown = (Spanned) text.getText();
            for (BackgroundColorSpan span : shown.getSpans(0, shown.length(), BackgroundColorSpan.class)) {
                note(marks, shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString());
            }
        };
        play(ime, bar);
        assertEquals(Arrays.asList("Good day.", " See you."), requests(ime, ExternalService.GET_TTS));
        // Here the highlight covers whole sentences, matching each request.
        assertEquals(Arrays.asList("Good day.", " See you."), marks);
        assertEquals(sources(ime.speech), ime.played);
        // A click on the empty area finishes SpeakActivity.
        speak.findViewById(R.id.emptiness).performClick();
        assertTrue(speak.isFinishing());

        // "Read aloud" on text selected in another app
        Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "See you.");
        // SpeakManagerActivity handles the process-text intent by finishing itself and starting
        // SpeakActivity with the selection as EXTRA_TEXT.
        assertTrue(Robolectric.buildActivity(SpeakManagerActivity.class, process).setup().get().isFinishing());
        Intent selected = shadowOf(ime.app).getNextStartedActivity();
        assertEquals(SpeakActivity.class.getName(), selected.getComponent().getClassName());
        assertEquals("See you.", selected.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void speechThatFailedOfflineDoesNotHoldUpTheReadingOnceBackOnline() throws Exception {
        Ime.login("read-offline");
        Ime ime = new Ime().start();
        assertTrue(ime.ready(ime.bar));
        ime.edit.setText(TEXT);
        // While the backend is unreachable, a play click ends with the bar disabled.
        TestServer.withoutBackend(() -> {
            ime.bar.findViewById(R.id.bar_play).performClick();
            assertTrue(ime.pump(() -> !ime.bar.isBarEnabled()));
        });
        // Once back online the bar becomes ready again, and a new play still produces audio.
        assertTrue(ime.ready(ime.bar));
        play(ime, ime.bar);
        assertFalse(ime.played.isEmpty());
    }

    @Test
    public void speakEditTextReadsAroundACursorLeftPastTheEndOfAShorterText() {
        // Cursor at 15 on an 18-character text, then the text is cut to 9 characters, leaving the
        // cursor past the end.
        SpeakEditText field = new SpeakEditText(RuntimeEnvironment.getApplication());
        field.setText(TEXT);
        field.moveCursor(15);
        field.setText("Good day.");
        // Nothing follows the cursor, and the 4 characters before it are "day.", i.e. characters
        // 5..9, as if the cursor sat at the end.
        assertEquals("", field.getTextAfterCursor(10));
        assertEquals("day.", field.getTextBeforeCursor(4));
    }

    /** Clicks play in the bar and waits until it has been reading and stopped. */
    private static void play(Ime ime, IntoWordsBar bar) throws InterruptedException {
        // Two waits are needed: the button already shows play before the click, so waiting only
        // for play would pass at once. The first wait confirms pause, meaning reading started, and
        // the second confirms it ended.
        Button play = bar.findViewById(R.id.bar_play);
        play.performClick();
        assertTrue(ime.pump(() -> play.getText().toString().equals(ime.app.getString(R.string.bar_pause))));
        assertTrue(ime.pump(() -> play.getText().toString().equals(ime.app.getString(R.string.bar_play))));
    }

    /** Clicks a choice in the bar's settings and waits for the server's answer. */
    private static void choose(Ime ime, int id, java.util.function.BooleanSupplier saved) throws InterruptedException {
        // Opens the settings panel, clicks the choice, then waits until saved reports the value
        // stored.
        ime.bar.findViewById(R.id.bar_settings).performClick();
        ime.bar.findViewById(id).performClick();
        assertTrue(ime.pump(saved));
        // a touch on the keyboard under the open panel closes it
        long t = SystemClock.uptimeMillis();
        // Closing the panel here keeps it from covering the bar for later clicks in the test.
        ime.inputView.findViewById(R.id.overlay).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    private static String composing(Editable text) {
        int start = BaseInputConnection.getComposingSpanStart(text);
        // No composing span gives a start below 0 and returns null, which note() ignores.
        return start < 0 ? null : text.subSequence(start, BaseInputConnection.getComposingSpanEnd(text)).toString();
    }

    /** Notes a highlight when it differs from the last one noted. */
    private static void note(List<String> marks, String mark) {
        // Null, empty and back-to-back duplicates are skipped. For example, samples Good, Good,
        // day, Good give [Good, day, Good]; only consecutive repeats collapse.
        if (mark != null && !mark.isEmpty() && (marks.isEmpty() || !marks.get(marks.size() - 1).equals(mark))) {
            marks.add(mark);
        }
    }

    /**
     * Collects PAYLOAD_STRING_1 of each recorded ExternalService request with the given method, in
     * request order, so indexes such as get(2) mean the third such request.
     */
    private static List<String> requests(Ime ime, String method) {
        List<String> texts = new ArrayList<>();
        for (Intent i : ime.externalRequests) {
            if (method.equals(i.getStringExtra(ExternalService.METHOD_NAME))) {
                texts.add(i.getStringExtra(ExternalService.PAYLOAD_STRING_1));
            }
        }
        return texts;
    }

    /**
     * Converts URLs to Robolectric DataSources so they compare equal to the entries in ime.played.
     */
    private static List<DataSource> sources(List<String> urls) {
        List<DataSource> sources = new ArrayList<>();
        for (String url : urls) {
            sources.add(DataSource.toDataSource(url));
        }
        return sources;
    }
}
