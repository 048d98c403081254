package com.evrolia.intowords.components;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.evrolia.intowords.R;
import com.evrolia.intowords.util.MvLog;

/**
 * The cursor is the single field currentPosition. getSelectionStart and getSelectionEnd both
 * return it, so they are always equal.
 */
public class SpeakEditText extends AppCompatTextView {
    private boolean mHasHighlight = false;
    private int currentPosition = 0;

    public SpeakEditText(Context context) {
        super(context);
        init();
    }

    public SpeakEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeakEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        MvLog.log("Init.");
    }

    /**
     * Both overrides return currentPosition, so this returns false in this class.
     */
    public boolean textIsSelected() {
        int from = getSelectionStart();
        int to = getSelectionEnd();
        return !(from == to);
    }


    /**
     * Returns up to the given count of characters ending at the cursor. For example, with the
     * cursor at 5 and a count of 10, the start is clamped to 0 and the first 5 characters come
     * back. A cursor past the end of the text counts as the end.
     */
    public String getTextBeforeCursor(int numberOfCharactersBackwards) {
        int cursorPosition = getSelectionStart();
        if (cursorPosition < 0) cursorPosition = 0;
        if (cursorPosition > getText().length()) cursorPosition = getText().length();
        int startPosition = cursorPosition - numberOfCharactersBackwards;
        if (startPosition < 0) startPosition = 0;

        return getText().subSequence(startPosition, cursorPosition).toString();
    }


    /**
     * The start and end are clamped to the text length. For example, with the cursor at 3, a count
     * of 4 and length 5, characters 3 to 4 are returned.
     */
    public String getTextAfterCursor(int numberOfCharactersForward) {
        int startPosition = getSelectionStart();
        int endPosition = getSelectionStart() + numberOfCharactersForward;
        int numberOfCharacters = getText().length();

        if ( endPosition > numberOfCharacters ) endPosition = numberOfCharacters;

        if ( startPosition < 0 ) startPosition = 0;
        if ( startPosition > numberOfCharacters ) startPosition = numberOfCharacters;
        return getText().subSequence(startPosition, endPosition).toString();
    }


    /**
     * Keeps the stored position within 0 to the text length.
     */
    public void moveCursor(int move) {
        if (move < 0)
            move = 0;
        else if (move > getText().length())
            move = getText().length();
        setSelection(move);
    }


    /**
     * The spannable is rebuilt from plain text, so
     * earlier highlights are dropped. A range with -1 or zero length is skipped, a reversed range
     * is swapped, and the end is clamped to the length. The word span is added after the sentence
     * span, so it is drawn on top.
     */
    public void setHighlight(Context context, int startSentence, int endSentence, int startWord, int endWord) {
        String reminderText = getText().toString();
        SpannableString spItems = new SpannableString( reminderText );

        if (startSentence > -1 && endSentence > -1) {
            if (startSentence != endSentence) {
                //invert as needed
                if (endSentence < startSentence) {
                    int temp = endSentence;
                    endSentence = startSentence;
                    startSentence = temp;
                }
                //in case of oob
                if (endSentence > reminderText.length()) {
                    endSentence = reminderText.length();
                }
                // Apply the highlighting
                spItems.setSpan( new BackgroundColorSpan(ContextCompat.getColor(context, R.color.highlight_sentence)), startSentence, endSentence, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
        }
        if (startWord > -1 && endWord > -1) {
            if (startWord != endWord) {
                //invert as needed
                if (endWord < startWord) {
                    int temp = endWord;
                    endWord = startWord;
                    startWord = temp;
                }
                //in case of oob
                if (endWord > reminderText.length()) {
                    endWord = reminderText.length();
                }
                // Apply the highlighting
                spItems.setSpan( new BackgroundColorSpan(ContextCompat.getColor(context, R.color.highlight_word)), startWord, endWord, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
        }
        // This is set even when no span was applied, so clearHighlight will still rebuild the
        // text.
        mHasHighlight = true;
        setText( spItems );
    }

    public void clearHighlight() {
        if(mHasHighlight) {
            // The cursor position is saved and restored around setText.
            int selection = getSelectionEnd();
            mHasHighlight = false;
            setText(new SpannableString(getText().toString()));
            setSelection(selection);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste and paste as plain text are reported as handled, so no text is inserted. Every
        // other menu action goes to super.
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * This only records the position. It never changes the platform selection.
     */
    private void setSelection(int position) {
        currentPosition = position;
    }

    @Override
    public int getSelectionStart() {
        return currentPosition;
    }

    @Override
    public int getSelectionEnd() {
        return currentPosition;
    }
}
