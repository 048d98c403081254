package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodSession;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperationsRegistry;
import com.evrolia.intowords.appdata.InternalSetupData;
import com.evrolia.intowords.components.IntoWordsKeyboardView;
import com.evrolia.intowords.util.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The keyboard (job 1): KeyboardService started as Android starts an input method, its input view
 * shown for a real EditText, keys tapped on the drawn keyboard view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTest {
    private static final String[] LANGUAGES = {"da", "en", "ge", "sw", "no", "du"};
    private final List<String> systemCalls = new ArrayList<>();
    private KeyboardService ims;
    private InputMethodService.InputMethodImpl imeImpl;
    private InputMethodSession session;
    private IntoWordsKeyboardView view;
    private EditText field;
    private int selStart, selEnd;

    @Before
    public void freshProcess() {
        // The view keeps its shift state and layouts in statics, which a new process starts at 0.
        for (String f : new String[]{"mShiftState", "mKeyboardLayout", "mQwertyKeyboard", "mSymbolsKeyboard"}) {
            ReflectionHelpers.setStaticField(IntoWordsKeyboardView.class, f, 0);
        }
    }

    @Test
    public void typesLettersShiftCapsLockDeleteEnterSymbolsThenSwitchesAndCloses() {
        profileLanguage("da");
        open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertTrue(labels().containsAll(Arrays.asList("æ", "ø", "å")));

        tap(-1); tap("h"); tap("e"); tap("j"); tap(32);     // shift gives one upper-case letter
        tap(-1); tap(-1); tap("å"); tap("l");               // a second shift locks caps
        tap(-1); tap("e"); tap("x"); tap(-5);               // a third unlocks; delete
        tap(10);
        assertEquals("Hej ÅLe\n", text());

        tap(-2);                                             // symbols page, then extended symbols
        assertTrue(labels().containsAll(Arrays.asList("1", "?", "@")));
        tap("1"); tap("?");
        tap(-118);
        assertTrue(labels().contains("€"));
        tap("€");
        tap(-118);
        tap(-2);                                             // back to the letters
        tap("ø");
        assertEquals("Hej ÅLe\n1?€ø", text());

        assertTrue(systemCalls.contains("shouldOfferSwitchingToNextInputMethod"));
        tap(-101);
        assertTrue(systemCalls.contains("switchToNextInputMethod"));
        assertTrue(ims.isInputViewShown());
        tap(-126);
        assertTrue(systemCalls.contains("hideMySoftInput"));
        assertFalse(ims.isInputViewShown());
    }

    @Test
    public void numberPhoneAndDateFieldsWithFlagsOpenTheSymbols() {
        profileLanguage("en");
        open(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        assertTrue(labels().containsAll(Arrays.asList("1", "0", "#", "*")));
        tap("4"); tap("2");
        assertEquals("42", text());
        for (int type : new int[]{InputType.TYPE_CLASS_PHONE,
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES}) {
            newField(type);
            assertEquals(type != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
                    labels().contains("1"));
        }
        // A sentence field starts shifted and shifts again after a full stop.
        tap("o"); tap("k"); tap("."); tap(32); tap("n");
        assertEquals("Ok. N", text());
    }

    @Test
    public void phoneLayoutsFollowTheLanguageAndKeepTheirRowRules() {
        checkEveryLayout(false);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tabletLayoutsFollowTheLanguageAndKeepTheirRowRules() {
        checkEveryLayout(true);
    }

    /**
     * Every letters layout (one per profile language) and both symbol pages: the language's
     * letters, the row counts and widths the view's corrections rely on, the key codes it
     * handles, and a picture with a label or icon on every key.
     */
    private void checkEveryLayout(boolean tablet) {
        profileLanguage("da");
        open(InputType.TYPE_CLASS_TEXT);
        int width = view.getWidth();
        assertEquals(view.getResources().getDisplayMetrics().widthPixels, width);
        for (String lang : LANGUAGES) {
            profileLanguage(lang);
            newField(InputType.TYPE_CLASS_TEXT);
            String own = lang.equals("da") || lang.equals("no") ? "åæø" : lang.equals("sw") ? "äåö"
                    : lang.equals("ge") ? "äöü" : "";
            StringBuilder letters = new StringBuilder();
            for (String l : labels()) {
                letters.append(l.length() == 1 && Character.isLetter(l.charAt(0)) ? l : "");
            }
            char[] sorted = letters.toString().toCharArray();
            Arrays.sort(sorted);
            assertEquals(lang, "abcdefghijklmnopqrstuvwxyz" + own, new String(sorted));
            int perRow = tablet ? 11 : lang.equals("en") || lang.equals("du") ? 10 : 11;
            List<List<Keyboard.Key>> rows = checkRows(lang, width, tablet);
            assertEquals(perRow + (tablet ? 1 : 0), rows.get(0).size());
            assertEquals(tablet ? 12 : perRow == 10 ? 9 : 11, rows.get(1).size());
            assertEquals(tablet ? 12 : 9, rows.get(2).size());
            if (lang.equals("da")) {
                tap(-2);
                assertEquals(tablet ? 12 : 11, checkRows("symbols", width, tablet).get(0).size());
                tap(-118);
                assertEquals(tablet ? 12 : 11, checkRows("symbols_ext", width, tablet).get(0).size());
                tap(-118);
                assertTrue(labels().contains("1"));
                tap(-2);
            }
        }
    }

    private List<List<Keyboard.Key>> checkRows(String name, int width, boolean tablet) {
        Bitmap picture = picture(name + (tablet ? "_tablet" : "_phone"));
        Map<Integer, List<Keyboard.Key>> byY = new TreeMap<>();
        boolean spaceLeft = false;
        int spaceInk = 0;
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            byY.computeIfAbsent(key.y, y -> new ArrayList<>()).add(key);
            int code = key.codes[0];
            assertTrue(name + " code " + code, code > 0 || Arrays.asList(10, -5, -1, -126, -101, -121, -122,
                    -118, -2).contains(code));
            if (code == -1 || code == -118) {
                assertTrue(name + " label of " + code, key.label != null);
            }
            if (code == 32) {
                spaceLeft |= view.getContext().getString(R.string.left).equals(String.valueOf(key.label));
                spaceInk += ink(picture, key);
            } else {
                assertTrue(name + " key " + code + " drawn blank", ink(picture, key) > 0);
            }
        }
        assertTrue(name + " has a space key labelled left", spaceLeft);
        assertTrue(name + " space icon", spaceInk > 0);
        List<List<Keyboard.Key>> rows = new ArrayList<>(byY.values());
        assertEquals(name, 4, rows.size());
        for (List<Keyboard.Key> row : rows) {
            // Row 1 and every row with a key the view widens end at the edge; a short row
            // (phone en and du row 2) stops within half a key of it.
            Keyboard.Key last = row.get(row.size() - 1);
            boolean widened = row == rows.get(0) || row.stream().anyMatch(k -> k.codes[0] < 0 || k.codes[0] == 10);
            assertEquals(name + " row ends at the edge", width, last.x + last.width, widened ? 2 : row.get(0).width / 2 + 2);
            for (int i = 1; i < row.size(); i++) {
                Keyboard.Key before = row.get(i - 1);
                assertTrue(name + " keys overlap", row.get(i).x >= before.x + before.width - 2);
            }
        }
        return rows;
    }

    /** The keyboard view drawn as on screen (the view's corrections apply while drawing). */
    private Bitmap picture(String name) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.invalidateAllKeys();
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "keyboard_" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return bitmap;
    }

    /** Dark (label or icon) pixels inside a key. */
    private int ink(Bitmap picture, Keyboard.Key key) {
        int count = 0;
        for (int x = key.x + 1; x < key.x + key.width - 1; x++) {
            for (int y = key.y + view.getPaddingTop() + 1; y < key.y + view.getPaddingTop() + key.height - 1; y++) {
                int p = picture.getPixel(x, y);
                count += Color.red(p) + Color.green(p) + Color.blue(p) < 450 ? 1 : 0;
            }
        }
        return count;
    }

    private void profileLanguage(String language) {
        Context context = RuntimeEnvironment.getApplication();
        InternalSetupData.saveNewSetup(context, "{\"mCurrentProfile\":1}");
        SharedPrefs.saveSettingsJson(context, "{\"language\":\"" + language + "\"}", 1);
    }

    /**
     * Starts the input method as the system does: its window gets a token and the privileged
     * operations (here recording what the keyboard asks of the system), the EditText's input
     * connection is started and the soft input shown.
     */
    private void open(int inputType) {
        ims = Robolectric.buildService(KeyboardService.class).create().get();
        imeImpl = (InputMethodService.InputMethodImpl) ims.onCreateInputMethodInterface();
        session = ims.onCreateInputMethodSessionInterface();
        IBinder token = new Binder();
        InputMethodPrivilegedOperations ops = ReflectionHelpers.getField(ims, "mPrivOps");
        ops.set(new IInputMethodPrivilegedOperations.Default() {
            @Override
            public void hideMySoftInput(ImeTracker.Token t, int flags, int reason, AndroidFuture future) {
                systemCalls.add("hideMySoftInput");
                imeImpl.hideSoftInputWithToken(0, null, new Binder(), new ImeTracker.Token(new Binder(), "hide"));
                future.complete(null);
            }

            @Override
            public void switchToNextInputMethod(boolean onlyCurrentIme, AndroidFuture future) {
                systemCalls.add("switchToNextInputMethod");
                future.complete(true);
            }

            @Override
            public void shouldOfferSwitchingToNextInputMethod(AndroidFuture future) {
                systemCalls.add("shouldOfferSwitchingToNextInputMethod");
                future.complete(true);
            }
        });
        InputMethodPrivilegedOperationsRegistry.put(token, ops);
        ReflectionHelpers.callInstanceMethod(ims.getWindow(), "setToken", ClassParameter.from(IBinder.class, token));
        newField(inputType);
        imeImpl.showSoftInputWithToken(0, null, new Binder(), new ImeTracker.Token(new Binder(), "show"));
        idle();
        view = ims.getWindow().getWindow().getDecorView().findViewById(R.id.keyboard);
        assertTrue(view.isShown());
    }

    /** Focuses a new EditText and (re)starts input on it. */
    private void newField(int inputType) {
        // The window manager gives the app's window the focus, so key events reach the field.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(activity);
        field.setInputType(inputType);
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(editorInfo);
        selStart = selEnd = 0;
        if (view == null) {
            imeImpl.startInput(connection, editorInfo);
        } else {
            imeImpl.restartInput(connection, editorInfo);
        }
        idle();
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            labels.add(String.valueOf(key.label));
        }
        return labels;
    }

    private void tap(String label) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                touch(key);
                return;
            }
        }
        fail("no key " + label + " in " + labels());
    }

    private void tap(int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                touch(key);
                return;
            }
        }
        fail("no key " + code);
    }

    /** A finger down and up in the middle of the key; the system then reports the new selection. */
    private void touch(Keyboard.Key key) {
        float x = key.x + key.width / 2f;
        float y = key.y + key.height / 2f + view.getPaddingTop();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        int start = Selection.getSelectionStart(field.getText());
        int end = Selection.getSelectionEnd(field.getText());
        if (start != selStart || end != selEnd) {
            session.updateSelection(selStart, selEnd, start, end, -1, -1);
            selStart = start;
            selEnd = end;
            idle();
        }
    }

    private String text() {
        return field.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
