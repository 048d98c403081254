/*
 * Chooses which keyboard XML layout to show from the language settings, the screen size and the
 * editor's input class, and paints every key itself on top of the base drawing. A layout change
 * runs through setKeyboardUsingInputType or the symbol switches into setKeyboard, which records
 * the layout, runs magicAlign to compute width corrections for the extra keys, and installs a new
 * CustomKeyboard. onDraw then walks the keys: it widens some of them with those corrections, draws
 * their backgrounds, icons and text, and merges all space segments into one drawn key. The shift
 * state and the layout ids are static, so every instance of this view shares them. A countdown in
 * mLastSpaceActive keeps the space key highlighted over several redraws.
 */
package com.evrolia.intowords.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.evrolia.intowords.R;
import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.util.Constants;
import com.evrolia.intowords.util.Language;
import com.evrolia.intowords.util.LanguageManager;
import com.evrolia.intowords.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * onDraw writes new widths into the enter, delete, shift, close and shift-symbols key objects of
 * the current keyboard, so their widths from the layout XML hold only until the first draw after
 * setKeyboard.
 */
@SuppressWarnings("CanBeFinal")
public class IntoWordsKeyboardView extends CustomKeyboardView
{
    /**
     * Fraction applied after an icon has been fitted to its key. With 0.6, an icon fitted to 90 px
     * is drawn 54 px tall.
     */
    private static final double BASE_ICON_SCALE = 0.6;
    /**
     * handleShift cycles these in order 0, 1, 2 and back to 0. Only SHIFT_OFF clears the base
     * view's shifted flag.
     */
    private static final int SHIFT_OFF = 0;
    private static final int SHIFT_REGULAR = 1;
    private static final int SHIFT_CAPS_LOCK = 2;
    /** Text size for keys with letters */
    private static final int DEFAULT_TEXT_SIZE = 18;
    /** Paint used to draw text */
    private final Paint mTextPaint = new Paint();
    /** Text Size for regular keys */
    private float mTextSize;
    /** White background drawable for regular keys */
    private Drawable mWhiteKeyDrawable;
    /** Drawable which indicated pressed key using darker blue color */
    private Drawable mDarkBlueKeyDrawable;
    /** Lightblue drawable for function keys */
    private Drawable mLightBlueKeyDrawable;
    /** Mediumblue drawable for hidden keys */
    private Drawable mHiddenKeyDrawable;
    /** Font size for function/language keys */
    private float mResizedText;
    /**
     * Static, so a shift or caps lock set in one instance is seen by every instance and by later
     * keyboards built in setKeyboard.
     */
    private static int mShiftState;
    /**
     * Resource id of the layout shown last. Zero means none is remembered, and getKbFromInputType
     * then picks by input class.
     */
    private static int mKeyboardLayout;
    /**
     * Recomputed from the settings on every getKbFromInputType call, so a language change takes
     * effect on the next input-type switch.
     */
    private static int mQwertyKeyboard;
    /**
     * Zero until first looked up. handleExtendedSymbolSwitch flips it between the normal and
     * extended file of the same size family.
     */
    private static int mSymbolsKeyboard;
    /** Whether the device is mobile or not */
    private boolean mIsMobile;
    /** Correction value for keys in 2nd row */
    private int mCorrectionSec;
    /** Correction value for keys in 3rd row */
    private int mCorrectionThird;
    /** Correction value for keys in 4th row */
    private int mCorrectionFourth;
    /** List holding reference to space keys, to draw it special */
    private ArrayList<CustomKeyboard.Key> mSpaceKeys;
    /**
     * When true, onDraw paints the keyboard-switch key as a hidden key instead of drawing the
     * globe icon.
     */
    private boolean mHideGlobeKey;
    /**
     * onDraw and the shift drawing compare key labels against these three strings, ignoring case,
     * to recognise the parts of the split space and shift keys.
     */
    private String mLeftString;
    private String mRightString;
    private String mCenterString;
    /**
     * Compared against the shift-symbols key label. m123Text and mSymbolExtendedText are the texts
     * actually drawn on that key.
     */
    private String m123LeftString;
    private String m123Text;
    private String mSymbolExtendedText;
    /** Counter used to determine dark blue space key */
    private int mLastSpaceActive;

    /**
     * The per-instance space counter and globe flag are reset here, while the static shift and
     * layout state keep whatever earlier instances left.
     */
    public IntoWordsKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mHideGlobeKey = false;
        mLastSpaceActive = 0;
        init();
    }

    public IntoWordsKeyboardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mHideGlobeKey = false;
        mLastSpaceActive = 0;
        init();
    }


    /**
     * Loads the four key drawables once. They are shared by every key, so each draw call sets
     * their bounds right before drawing.
     */
    private void init()
    {
        // Resources for keys
        mWhiteKeyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.key_white);
        mDarkBlueKeyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.key_pressed);
        mLightBlueKeyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.key_light_blue);
        mHiddenKeyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.key_medium_blue);

        // Drawing setup
        mTextPaint.setTextAlign(Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setAlpha(255);
        mTextPaint.setAntiAlias(true);

        // Size for keys' text
        mTextSize = Utility.dpToPixels(getContext(), DEFAULT_TEXT_SIZE);

        // Size for shift/special keys' text
        mResizedText = getResources().getDimension(R.dimen.resize_text_size);
        // Cuts the dimension down to whole pixels while the field stays a float.
        mResizedText = (int) mResizedText;

        // Init list
        int defaultSpaceKeys = 5;
        // Only a capacity hint. The list still grows if a layout has more space segments.
        mSpaceKeys = new ArrayList<>(defaultSpaceKeys);

        // Initialise strings to identify special keys
        mLeftString = getContext().getString(R.string.left);
        mRightString = getContext().getString(R.string.right);
        mCenterString = getContext().getString(R.string.center);
        m123LeftString = getContext().getString(R.string.left_123);
        m123Text = getContext().getString(R.string.one_two_three);
        mSymbolExtendedText = getContext().getString(R.string.symbol_extended);
    }

    /**
     * super.onDraw runs first and each key is then repainted over it. The space list is cleared on
     * every pass so that it holds only this frame's keys.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        mSpaceKeys.clear();
        List<CustomKeyboard.Key> keys = getKeyboard().getKeys();
        for (CustomKeyboard.Key key : keys) {
            // Only the first code of each key decides how it is drawn.
            switch (key.codes[0]) {
                case Constants.KEYCODE_ENTER:
                    // Phones and tablets give the enter key different corrections, because the row
                    // that absorbs the leftover width differs between the two families of layouts.
                    if(mIsMobile)
                        key.width = mCorrectionFourth;
                    else
                        key.width = mCorrectionSec;
                    drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
                    drawIconCenter(canvas, R.drawable.ic_retur, key, BASE_ICON_SCALE, 0);
                    break;
                case Constants.KEYCODE_DELETE:
                    if(mIsMobile)
                        key.width = mCorrectionThird;
                    drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
                    drawIconCenter(canvas, R.drawable.ic_delete, key, BASE_ICON_SCALE, 0);
                    break;
                case Constants.KEYCODE_SHIFT:
                    if(!mIsMobile)
                        key.width = mCorrectionThird;
                    drawShiftKey(canvas, key, BASE_ICON_SCALE);
                    break;
                case Constants.KEYCODE_CLOSE:
                    if(!mIsMobile)
                        key.width = mCorrectionFourth;
                    drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
                    drawIconCenter(canvas, R.drawable.ic_keyboard_close, key, BASE_ICON_SCALE, 0);
                    break;
                case Constants.KEYCODE_KEYBOARD_SWITCH:
                    if(!mHideGlobeKey) {
                        drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
                        // The globe, hash and star icons use 0.5 instead of BASE_ICON_SCALE, so
                        // they come out smaller than the other function icons.
                        drawIconCenter(canvas, R.drawable.ic_globe, key, 0.5, 0);
                    } else
                        hideKey(canvas, key);
                    break;
                case Constants.KEYCODE_SMILEY:
                    hideKey(canvas, key);
                    break;
                case Constants.KEYCODE_MIC:
                    hideKey(canvas, key);
                    break;
                case Constants.KEYCODE_SHIFT_SYMBOLS:
                    if(!mIsMobile)
                        key.width = mCorrectionThird;
                    drawShiftSymbolsKey(canvas, key);
                    break;
                case Constants.KEYCODE_MODE_CHANGE:
                    drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
                    drawSpecialText(canvas, key, mResizedText, 0);
                    break;
                case Constants.KEYCODE_SPACE:
                {
                    // A space segment that is pressed or on restarts the highlight countdown
                    // during the draw itself, so holding space keeps the highlight dark.
                    if (key.on || key.pressed) {
                        onSpaceKeyPress();
                    }
                    // Space segments get no drawing of their own here. They are painted once,
                    // merged, after the loop.
                    mSpaceKeys.add(key);
                    break;
                }
                case Constants.KEYCODE_HASH:
                    drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
                    drawIconCenter(canvas, R.drawable.ic_hash, key, 0.5, 0);
                    break;
                case Constants.KEYCODE_STAR:
                    drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
                    drawIconCenter(canvas, R.drawable.ic_star, key, 0.5, 0);
                    break;
                default:
                    // Drawing regular keys
                    drawBackground(canvas, key, mWhiteKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
                    drawRegularText(canvas, key, mTextSize);
                    break;
            }

        }

        // Sums the widths of unlabelled, left, right and centre space segments; segments with any
        // other label are skipped. Only the left segment supplies x, y and height, so without one
        // the merged key sits at 0,0 with height 0. For example, left 100 px at x=200 plus centre
        // 300 plus right 100 gives a key from 200 to 700.
        int newKeyX = 0;
        int newKeyWidth = 0;
        int keyHeight = 0;
        int keyY = 0;
        for(CustomKeyboard.Key key : mSpaceKeys)
        {
            if(key.label == null)
                newKeyWidth = newKeyWidth + key.width;
            else if(key.label.toString().equalsIgnoreCase(mLeftString))
            {
                keyY = key.y;
                newKeyX = key.x;
                keyHeight = key.height;
                newKeyWidth = newKeyWidth + key.width;
            }
            else if(key.label.toString().equalsIgnoreCase(mRightString))
                newKeyWidth = newKeyWidth + key.width;
            else if(key.label.toString().equalsIgnoreCase(mCenterString))
                newKeyWidth = newKeyWidth + key.width;
        }

        // Draw new space key using saved sizes
        if(mLastSpaceActive > 1)
        {
            // A count of 3 or 2 draws the dark pressed background with no icon. A count of 1 or 0
            // draws the white key with the space icon.
            mDarkBlueKeyDrawable.setBounds(newKeyX, keyY, newKeyX + newKeyWidth, keyY + keyHeight);
            mDarkBlueKeyDrawable.draw(canvas);
        }
        else {
            mWhiteKeyDrawable.setBounds(newKeyX, keyY, newKeyX + newKeyWidth, keyY + keyHeight);
            mWhiteKeyDrawable.draw(canvas);
            drawSpecial(canvas, R.drawable.ic_space, newKeyX, keyY, newKeyWidth, keyHeight);
        }
        // Keep redrawing the space key until the press highlight has faded out
        if(mLastSpaceActive > 0)
        {
            // Asks for another pass over the merged area, so the countdown moves on even without
            // new touches. At 0 the redraws stop.
            invalidate(newKeyX, keyY, newKeyX + newKeyWidth, keyY + keyHeight);
            --mLastSpaceActive;
        }
    }

    /**
     * The icon height is 25% of the key height on phones and 40% on tablets, and its width follows
     * the icon's own aspect ratio. It is centred horizontally, with its vertical centre at two
     * thirds of the key. Example: a tablet key 90 px high gives an icon 36 px high, a 2:1 icon 72
     * px wide, centre keyY+60 (90/3 is integer-divided to 30, then doubled), top keyY+42.
     */
    private void drawSpecial(Canvas canvas, int drawable, int newKeyX, int keyY, int newKeyWidth, int keyHeight)
    {
        Drawable icon = ContextCompat.getDrawable(getContext(), drawable);
        int height = icon.getIntrinsicHeight();
        int width = icon.getIntrinsicWidth();
        double ratio = ( (double) width ) / height;
        double tempHeight = keyHeight * (mIsMobile ? 0.25F : 0.4F);
        height = (int) tempHeight;
        width = (int) (height * ratio);

        int x2 = newKeyX + newKeyWidth / 2;
        int right = x2 + (width / 2);
        int left = x2 - (width / 2);

        int y2 = keyY + (keyHeight / 3 * 2);
        int top = y2 - (height / 2);
        int bot = y2 + (height / 2);

        icon.setBounds(left, top, right, bot);
        icon.draw(canvas);
    }

    /**
     * Every branch uses the light blue background. Left and right labels draw the extended-symbol
     * text, and the 123-left label or any other label draws the 123 text. key.label is
     * dereferenced, so every key with this code needs a label.
     */
    private void drawShiftSymbolsKey(Canvas canvas, CustomKeyboard.Key key)
    {
        if(key.label.toString().equalsIgnoreCase(mLeftString))
        {
            drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
            drawSpecialText(canvas, key, mTextSize, 0,  mSymbolExtendedText);
        }
        else if(key.label.toString().equalsIgnoreCase(mRightString))
        {
            drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
            drawSpecialText(canvas, key, mTextSize, 0,  mSymbolExtendedText);
        }
        else if(key.label.toString().equalsIgnoreCase(m123LeftString))
        {
            drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
            drawSpecialText(canvas, key, mTextSize, 0,  m123Text);
        }
        else
        {
            drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
            drawSpecialText(canvas, key, mTextSize, 0,  m123Text);
        }
    }

    /**
     * Only stores the flag. It shows on the next onDraw, because nothing is invalidated here.
     */
    public void hideGlobeKey(boolean hideGlobeKey)
    {
        mHideGlobeKey = hideGlobeKey;
    }

    /**
     * Picks the icon from the static shift state: off gives the plain icon, regular gives the
     * active icon, and any other value, that is caps lock, gives the caps icon.
     */
    private void drawShiftKey(Canvas canvas, CustomKeyboard.Key key, double scale)
    {
        if(key.label.toString().equalsIgnoreCase(mLeftString))
        {
            drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
        }
        else
        {
            drawBackground(canvas, key, mLightBlueKeyDrawable, mDarkBlueKeyDrawable, key.pressed);
        }

        if (mShiftState == SHIFT_OFF) {
            drawIconCenter(canvas, R.drawable.ic_shift, key, scale, 0);
        }
        else if (mShiftState == SHIFT_REGULAR) {
            drawIconCenter(canvas, R.drawable.ic_shift_active, key, scale, 0);
        }
        else {
            drawIconCenter(canvas, R.drawable.ic_shift_caps, key, scale, 0);
        }
    }

    /**
     * Converts the icon's intrinsic size from dp to pixels and then scales both sides by the
     * smaller of key.height/height and key.width/width, so the icon fits the key on both axes
     * before scale is applied. Example: a 48x48 px icon on a 120x90 key gives ratios 1.875 and
     * 2.5. Using 1.875 and 0.6, the icon is 54x54, centred at key.x+60, so it spans key.x+33 to
     * key.x+87. shiftCorrection moves it right by half its value.
     */
    private void drawIconCenter(Canvas canvas, int drawable, CustomKeyboard.Key key, double scale, float shiftCorrection)
    {
        Drawable icon = ContextCompat.getDrawable(getContext(), drawable);
        int height = icon.getIntrinsicHeight();
        int width = icon.getIntrinsicWidth();
        height = (int) Utility.dpToPixels(getContext(), height);
        width = (int) Utility.dpToPixels(getContext(), width);

        double wRatio = ((double) key.height) / height;
        double hRatio = ((double) key.width) / width;

        if(wRatio > hRatio)
            wRatio = hRatio;

        height = (int) (height * wRatio * scale);
        width = (int) (width * wRatio * scale);

        int right = (int) (key.x + shiftCorrection / 2 + (key.width / 2.0) + (width / 2.0));
        int left = (int) (key.x + shiftCorrection / 2 + (key.width / 2.0) - (width / 2.0));
        int top = (int) ((key.y + (key.height / 2.0)) - (height / 2.0));
        int bot = (int) ((key.y + (key.height / 2.0)) + (height / 2.0));

        icon.setBounds(left, top, right, bot);
        icon.draw(canvas);
    }

    /**
     * Covers the whole key rectangle with the medium blue drawable and draws no label or icon.
     */
    private void hideKey(Canvas canvas, CustomKeyboard.Key key)
    {
        mHiddenKeyDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
        mHiddenKeyDrawable.draw(canvas);
    }

    /**
     * The pressed flag picks which drawable fills the key rectangle. The bounds are set on each
     * call because the drawables are shared by all keys.
     */
    private void drawBackground(Canvas canvas, CustomKeyboard.Key key, Drawable standardKey, Drawable pressedKey, boolean pressed)
    {
        if (pressed) {
            pressedKey.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
            pressedKey.draw(canvas);
        } else {
            standardKey.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
            standardKey.draw(canvas);
        }
    }

    /**
     * The baseline sits at the vertical centre plus half the text size, which roughly centres the
     * glyphs. When shifted, the label is upper-cased with Locale.US. A key with no label keeps
     * only its background.
     */
    private void drawRegularText(Canvas canvas, CustomKeyboard.Key key, float textSize)
    {
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        CharSequence temp;
        if (key.label != null) {
            temp = key.label;
            if (isShifted())
                temp = temp.toString().toUpperCase(Locale.US);
            canvas.drawText(temp.toString(), key.x + (key.width / 2), key.y + (key.height / 2) + (textSize / 2), mTextPaint);
        }
    }

    /**
     * Picks between the two drawables by the pressed flag and sizes the chosen one to the key, in
     * the same way as drawBackground.
     */
    private void drawSpecialBackground(Canvas canvas, CustomKeyboard.Key key, Drawable standardShiftKey, Drawable pressedKey, boolean pressed)
    {
        if (pressed) {
            pressedKey.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
            pressedKey.draw(canvas);
        } else {
            standardShiftKey.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
            standardShiftKey.draw(canvas);
        }
    }

    /**
     * Draws the key's own label through the overload below. A key with a null label gets no text.
     */
    private void drawSpecialText(Canvas canvas, CustomKeyboard.Key key, float textSize, float shiftCorrection)
    {
        // Draw the key's own label as special text
        String temp;
        if (key.label != null) {
            temp = key.label.toString();
            drawSpecialText(canvas, key, textSize, shiftCorrection, temp);
        }
    }

    /**
     * Uses the same baseline rule as drawRegularText. key.height / 2 is integer division before it
     * becomes a float, and the horizontal centre is moved by half of shiftCorrection.
     */
    private void drawSpecialText(Canvas canvas, CustomKeyboard.Key key, float textSize, float shiftCorrection, String temp)
    {
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        float bottom = key.y + key.height / 2;
        bottom = bottom + (textSize / 2);
        int center = key.x + key.width / 2;
        canvas.drawText(temp, center + shiftCorrection / 2, bottom, mTextPaint);
    }

    /**
     * Advances the shared shift state by one and wraps past caps lock back to off. The base view's
     * shifted flag is on for regular shift and for caps lock.
     */
    public void handleShift() {
        mShiftState++;
        if (mShiftState > SHIFT_CAPS_LOCK) {
            mShiftState = SHIFT_OFF;
        }
        if (mShiftState == SHIFT_OFF) {
            setShifted(false);
        }
        else {
            setShifted(true);
        }
    }

    /**
     * Manually sets shift. Allows option where shift cant be disabled if in CapsLock
     *      i.e. the user prompted a shift while caps lock is active
     * @param shouldShift If this should have shift
     * @param overWrite Whether it should overwrite old shift or not
     */
    public void setAutoShift(boolean shouldShift, boolean overWrite)
    {
        // Without overWrite, caps lock is kept as it is, so an automatic shift request can neither
        // lower it to regular shift nor clear it.
        if(mShiftState == SHIFT_CAPS_LOCK && !overWrite)
        {
            // Should be shifted. Held up by capslock
        }
        else if(shouldShift)
        {
            mShiftState = SHIFT_REGULAR;
            setShifted(true);
        }
        else
        {
            mShiftState = SHIFT_OFF;
            setShifted(false);
        }
    }

    /**
     * With the stored layout cleared, the next getKbFromInputType call picks qwerty or symbols
     * from the input class instead of keeping the last one.
     */
    public void forgetLastKeyboardLayout()
    {
        mKeyboardLayout = 0;
    }

    /**
     * Keeps the last layout if it is still the current qwerty or symbols file, and otherwise
     * number, phone and datetime classes get symbols while all others get qwerty. inputClass is
     * compared to the class constants as it is, so it must hold only the class bits.
     */
    private int getKbFromInputType(int inputClass)
    {
        InternalSettings settings = InternalSettings.getCurrentSettings(getContext());
        mQwertyKeyboard = determineQwertyXmlFile(settings);
        if(mSymbolsKeyboard == 0)
            mSymbolsKeyboard = determineSymbolsXmlFile();

        int kb;
        if(mKeyboardLayout == mSymbolsKeyboard)
            kb = mSymbolsKeyboard;
        else if(mKeyboardLayout == mQwertyKeyboard)
            kb = mQwertyKeyboard;
        else
        {
            switch (inputClass)
            {
                case InputType.TYPE_CLASS_NUMBER:
                case InputType.TYPE_CLASS_PHONE:
                case InputType.TYPE_CLASS_DATETIME:
                    kb = mSymbolsKeyboard;
                    break;
                default:
                    kb = mQwertyKeyboard;
                    break;
            }
        }
        return kb;
    }

    /**
     * A zero id is ignored. The layout must be stored before magicAlign, because getMaxRowKeys
     * reads it to choose the width fractions. A pending shift is copied only onto the qwerty
     * layout.
     */
    private void setKeyboard(int kb)
    {
        if(kb == 0)
            return;

        mKeyboardLayout = kb;
        magicAlign();
        CustomKeyboard keyboard = new CustomKeyboard(getContext(), mKeyboardLayout);

        if(mShiftState != SHIFT_OFF && mKeyboardLayout == mQwertyKeyboard)
            keyboard.setShifted(true);

        super.setKeyboard(keyboard);
    }

    /**
     * Takes the editor's input class and shows the layout that getKbFromInputType picks for it.
     */
    public void setKeyboardUsingInputType(int type)
    {
        setKeyboard(getKbFromInputType(type));
    }

    /**
     * Switching into symbols re-reads the base symbols file, so an extended symbols page always
     * goes back to the normal page on re-entry.
     */
    public void handleSymbolSwitch()
    {
        if(mKeyboardLayout == mSymbolsKeyboard)
            setKeyboard(mQwertyKeyboard);
        else
        {
            mSymbolsKeyboard = determineSymbolsXmlFile();
            setKeyboard(mSymbolsKeyboard);
        }
    }

    /**
     * Flips between normal and extended symbols within the same size family. An unknown id, such
     * as 0 before any symbols lookup, is left unchanged, and setKeyboard then returns early on 0.
     */
    public void handleExtendedSymbolSwitch()
    {
        switch (mSymbolsKeyboard)
        {
            case (R.xml.symbols):
                mSymbolsKeyboard = R.xml.symbols_ext;
                break;
            case (R.xml.symbols_ext):
                mSymbolsKeyboard = R.xml.symbols;
                break;
            case (R.xml.symbols_small):
                mSymbolsKeyboard = R.xml.symbols_ext_small;
                break;
            case (R.xml.symbols_ext_small):
                mSymbolsKeyboard = R.xml.symbols_small;
                break;
            default:
                break;
        }
        setKeyboard(mSymbolsKeyboard);
    }

    /**
     * Determine if he's on a mobile tablet or phone and depending on it's result
     *  a new width will be calculated for the extra keys.
     */
    private void magicAlign()
    {
        // mIsMobile set here also decides which keys onDraw widens and which correction each of
        // them gets.
        mIsMobile = Utility.isDeviceSmall(getContext());
        if(mIsMobile)
            findMobileCorrection();
        else
            findTabletCorrection();
    }

    /**
     * Every width is a fraction of the screen width rounded to whole pixels. Simplified,
     * mCorrectionSec is backspace + firstLeftGap - return - secLeftGap, since the eleven keys
     * cancel. mCorrectionThird is key + backspace + firstLeftGap - shift, and mCorrectionFourth is
     * four keys + backspace + firstLeftGap - space - switch.
     */
    private void findTabletCorrection()
    {

        float width = Utility.getScreenWidthInPixels(getContext());
        float keyWidth = width * getResources().getFraction( R.fraction.key_width, 1, 1);
        float firstLeftGap = width * getResources().getFraction( R.fraction.first_row_left_gap, 1, 1);
        float secLeftGap = width * getResources().getFraction( R.fraction.second_row_left_gap, 1, 1);
        float backSpaceKeyWidth = width * getResources().getFraction( R.fraction.backspace_key_width, 1, 1);
        float returnKeyWidth = width * getResources().getFraction( R.fraction.return_key_width, 1, 1);
        float shiftKeyWidth = width * getResources().getFraction( R.fraction.shift_key_width, 1, 1);
        float spaceKeyWidth = width * getResources().getFraction( R.fraction.space_key_width, 1, 1);
        float closekeyWidth = width * getResources().getFraction( R.fraction.close_key_width, 1, 1);
        float switchKey = width * getResources().getFraction( R.fraction.switch_key, 1, 1);

        int keyWidthInt = Math.round(keyWidth);
        firstLeftGap = Math.round(firstLeftGap);
        secLeftGap = Math.round(secLeftGap);
        backSpaceKeyWidth = Math.round(backSpaceKeyWidth);
        returnKeyWidth = Math.round(returnKeyWidth);
        shiftKeyWidth = Math.round(shiftKeyWidth);
        spaceKeyWidth = Math.round(spaceKeyWidth);
        closekeyWidth = Math.round(closekeyWidth);
        switchKey = Math.round(switchKey);

        int firstRow = (int) (keyWidthInt * 11 + backSpaceKeyWidth + firstLeftGap);
        mCorrectionSec = (int) ((keyWidthInt * 11 + backSpaceKeyWidth + firstLeftGap) - (returnKeyWidth + keyWidthInt * 11 + secLeftGap));
        int thirdRow = (int) (shiftKeyWidth + firstRow);
        int fourthRow = (int) (shiftKeyWidth *2 + keyWidthInt * 10);
        mCorrectionThird = thirdRow - fourthRow;
        int fifthRow = (int) (keyWidthInt * 7 + spaceKeyWidth + closekeyWidth + switchKey);
        mCorrectionFourth = (int) (closekeyWidth + firstRow) - fifthRow;
    }

    /**
     * row is the width of a full letter row. The two corrections are whatever width of that row is
     * left over by the fixed keys of the other rows; onDraw uses them for the delete and enter
     * keys on phones. Example: rowKeys 10, key 100, special 150 and back 50 give row 1150, so
     * mCorrectionThird is 1150 - 1100 = 50.
     */
    private void findMobileCorrection()
    {
        int rowKeys = getMaxRowKeys();
        float keyWidth, specialKeyWidth, backKeyWidth, spaceKeyWidth, bottomKeyWidth;
        int screenWidth = Utility.getScreenWidthInPixels(getContext());
        // Any count other than 11 uses the 10-key fraction set.
        if(rowKeys == 11)
        {
            keyWidth = screenWidth * getResources().getFraction( R.fraction.key_width_mobile_11, 1, 1);
            specialKeyWidth = screenWidth * getResources().getFraction(R.fraction.special_key_mobile_11, 1, 1);
            backKeyWidth = screenWidth * getResources().getFraction(R.fraction.half_key_mobile_11, 1, 1);
            spaceKeyWidth = screenWidth * getResources().getFraction(R.fraction.space_key_width_mobile_11, 1, 1);
            bottomKeyWidth = screenWidth * getResources().getFraction(R.fraction.key_width_bottom_mobile_11, 1, 1);
        }
        else
        {
            keyWidth = screenWidth * getResources().getFraction( R.fraction.key_width_mobile_10, 1, 1);
            specialKeyWidth = screenWidth * getResources().getFraction(R.fraction.special_key_mobile_10, 1, 1);
            backKeyWidth = screenWidth * getResources().getFraction(R.fraction.half_key_mobile_10, 1, 1);
            spaceKeyWidth = screenWidth * getResources().getFraction(R.fraction.space_key_width_mobile_10, 1, 1);
            bottomKeyWidth = screenWidth * getResources().getFraction(R.fraction.key_width_bottom_mobile_10, 1, 1);
        }

        keyWidth = Math.round(keyWidth);
        specialKeyWidth = Math.round(specialKeyWidth);
        backKeyWidth = Math.round(backKeyWidth);
        spaceKeyWidth = Math.round(spaceKeyWidth);
        bottomKeyWidth = Math.round(bottomKeyWidth);

        int row;
        row = (int) (keyWidth * rowKeys + specialKeyWidth);

        int rowFive;
        rowFive = (int) (keyWidth * 7 + specialKeyWidth * 2 + backKeyWidth * 2);
        mCorrectionThird = row - rowFive;

        rowFive = (int) (bottomKeyWidth * 6 + spaceKeyWidth + specialKeyWidth * 2);
        mCorrectionFourth = row - rowFive;
    }

    /**
     * Asks LanguageManager for the best-matching language in the settings and maps it to a letter
     * layout.
     */
    public int determineQwertyXmlFile(InternalSettings currentSettings)
    {
        Language lang = LanguageManager.determineLanguageBestMatch(currentSettings);
        return determineLayoutForLanguage(lang);
    }

    /**
     * The choice depends only on screen size. It always returns the normal, not the extended,
     * symbols file.
     */
    public int determineSymbolsXmlFile()
    {
        return (Utility.isDeviceSmall(getContext())) ? R.xml.symbols_small : R.xml.symbols;
    }

    /**
     * Selects keyboard layout based on language and screen size
     */
    private int determineLayoutForLanguage(Language lang)
    {
        // Danish, German, Swedish, Norwegian and Dutch have their own files, and every other
        // language falls back to the English layout of the matching size.
        if(Utility.isDeviceSmall(getContext()))
        {
            switch (lang)
            {
                case DANISH:
                    return R.xml.kb_letters_small_da;
                case GERMAN:
                    return R.xml.kb_letters_small_ge;
                case SWEDISH:
                    return R.xml.kb_letters_small_sv;
                case NORWEGIAN:
                    return R.xml.kb_letters_small_no;
                case DUTCH:
                    return R.xml.kb_letters_small_du;
                default:
                    return R.xml.kb_letters_small_en;
            }
        }
        else
        {
            switch (lang)
            {
                case DANISH:
                    return R.xml.kb_letters_da;
                case GERMAN:
                    return R.xml.kb_letters_ge;
                case SWEDISH:
                    return R.xml.kb_letters_sv;
                case NORWEGIAN:
                    return R.xml.kb_letters_no;
                case DUTCH:
                    return R.xml.kb_letters_du;
                default:
                    return R.xml.kb_letters_en;
            }
        }
    }

    /**
     * Some keyboard layouts have 11 and some have 10 keys in a row
     * @return  Max number of keys held in a row on the keyboard
     */
    public int getMaxRowKeys()
    {
        // Only the small English and small Dutch layouts report 10. Every other id, including 0
        // and the symbols files, reports 11, so those use the 11-key mobile fractions.
        switch (mKeyboardLayout) {
            case R.xml.kb_letters_small_en:
            case R.xml.kb_letters_small_du:
                return 10;
            default:
                return 11;
        }
    }

    /**
     * A count of 3 gives two dark frames and then one white frame that still schedules a redraw,
     * after which the space key rests until it is pressed again.
     */
    public void onSpaceKeyPress()
    {
        mLastSpaceActive = 3;
        invalidateAllKeys();
    }
}
