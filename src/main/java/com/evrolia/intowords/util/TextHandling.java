/*
 * Reads text around the cursor of an InputConnection in fixed windows (1000 characters, or 2000 to
 * reach the next sentence) and splits it into words and sentences for the input method. For
 * sentences, a caller-given regex is matched against one character at a time. A match ends a
 * sentence only when the next letter after it is not lowercase. For words, a fixed class is used:
 * space, comma, tab, newline and .!?;:. updateComposing joins the word fragments before and after
 * the cursor with the extracted selection start and marks that span as the composing region.
 */
package com.evrolia.intowords.util;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

public class TextHandling {

    /**
     * Text beyond this window is never seen, so a sentence longer than the window is cut at its
     * edge.
     */
    private static final int CHARS_TO_PULL_IN = 1000;

    /**
     * Returns -1 without a connection and 0 for a negative start. Otherwise it returns the start,
     * clamped to the text length minus one trailing newline. Trace: for text "abc\n" the end is 3,
     * so start 5 returns 3 and start 2 returns 2. If extraction returns null, the start comes back
     * unchanged.
     */
    public static int findCursorEndPosition(InputConnection connection, int startPosition) {
        if (connection != null) {
            int endPosition = 0;
            if (startPosition >= 0) {
                ExtractedTextRequest request = new ExtractedTextRequest();
                ExtractedText extractedText = connection.getExtractedText(request, 0);
                if (extractedText != null) {
                    endPosition = extractedText.text.length();
                    if (endPosition > 0 && extractedText.text.charAt(endPosition - 1) == '\n') {
                        endPosition = endPosition - 1;
                    }
                    // Clamp the position to the end of the text
                    if (startPosition > endPosition) {
                        return endPosition;
                    }
                }
                endPosition = startPosition;
            }
            return endPosition;
        }
        return -1;
    }

    /**
     * Returns "" when there is no connection or no text before the cursor.
     */
    public static String findSentenceBeforeCursor(InputConnection connection, String regExp) {
        String sentence = "";
        if (connection != null) {
            CharSequence sequence = connection.getTextBeforeCursor(CHARS_TO_PULL_IN, 0);
            if (sequence != null && sequence.length() > 0) {
                sentence = findSentenceBeforeCursor(sequence.toString(), regExp);
            }
        }
        return sentence;
    }

    /**
     * Walks backward one character at a time into a builder and reverses it at the end; the ending
     * separator itself is not included. A separator with no letter after it counts as an end, so
     * "Done." returns "" right away. Trace with regex "[.]": "Hi. Next" returns " Next", and "e.g.
     * word" returns it whole, because each '.' is followed by a lowercase letter.
     */
    public static String findSentenceBeforeCursor(String string, String regExp) {
        String sentence = "";
        if (string == null || string.length() <= 0) {
            return sentence;
        }
        String indexString;
        Character indexCharacter;
        boolean gotSentence = false;
        StringBuilder builder = new StringBuilder();
        int i = string.length();
        while (i > 0 && !gotSentence) {
            indexString = string.substring(i - 1, i);
            indexCharacter = indexString.charAt(0);
            if (indexString.matches(regExp)) {
                // A separator followed by a lowercase letter does not end a sentence
                int index = i;
                boolean continueSearching = true;
                boolean isLower = false;
                while (continueSearching && string.length() > index) {
                    char character = string.charAt(index);
                    if (Character.isLetter(character)) {
                        continueSearching = false;
                        if (!Character.isUpperCase(character)) {
                            isLower = true;
                        }
                    }
                    index++;
                }
                if (!isLower) {
                    gotSentence = true;
                } else {
                    builder.append(indexCharacter);
                }
            } else {
                builder.append(indexCharacter);
            }
            i--;
        }
        builder.reverse();
        return builder.toString();
    }

    /**
     * Reads the default window, then scans forward, keeping the first sentence.
     */
    public static String findSentenceAfterCursor(InputConnection connection, String regExp) {
        if (connection != null) {
            String string = getTextAfterCursor(connection, CHARS_TO_PULL_IN);
            return findSentenceAfterCursor(string, regExp, false);
        }
        return "";
    }

    /**
     * Returns "" for a missing, null or empty result; only the null case is logged.
     */
    private static String getTextAfterCursor(InputConnection connection, int characters) {
        if (connection != null) {
            CharSequence tmpChars = connection.getTextAfterCursor(characters, 0);
            if (tmpChars != null && tmpChars.length() > 0) {
                return tmpChars.toString();
            } else {
                if (tmpChars == null) {
                    MvLog.logError("TextHandling", "getTextAfterCursor: tmpChars was null");
                }
            }
        }
        return "";
    }

    /**
     * Reads a window twice the normal size, so that after the first sentence is skipped there is
     * still room for the next one.
     */
    public static String findNextSentence(InputConnection connection, String regExp) {
        if (connection != null) {
            String string = getTextAfterCursor(connection, CHARS_TO_PULL_IN * 2);
            return findSentenceAfterCursor(string, regExp, true);
        }
        return "";
    }

    /**
     * Scans forward and keeps the separator in the result. A separator ends a sentence only when
     * the next letter after it is uppercase; a separator with no letter after it does not end one,
     * so the scan runs on to the end. Trace with "[.]" on "Hi. There. Yes": with no skip it
     * returns "Hi.", and with skip it returns " There.". If no boundary is found while skipping,
     * it returns "" instead of partial text.
     */
    public static String findSentenceAfterCursor(String string, String regExp, boolean skipFirstSentence) {
        String indexString;
        char indexCharacter;
        boolean gotSentence = false;
        StringBuilder builder = new StringBuilder();
        int i = 0;
        if (string != null && string.length() > 0) {
            while (string.length() > i && !gotSentence) {
                indexString = string.substring(i, i + 1);
                indexCharacter = indexString.charAt(0);
                builder.append(indexCharacter);
                if (indexString.matches(regExp)) {
                    int index = i;
                    boolean continueSearching = true;
                    gotSentence = false;
                    while (continueSearching && string.length() > index) {
                        char character = string.charAt(index);
                        if (Character.isLetter(character)) {
                            continueSearching = false;
                            if (Character.isUpperCase(character)) {
                                gotSentence = true;
                            }
                        }
                        index++;
                    }
                }
                // A candidate made only of separators and spaces, such as a lone ".", is not
                // counted as a sentence, so scanning goes on.
                if (gotSentence && !anythingToSay(builder.toString())) {
                    gotSentence = false;
                }
                // Drops the first complete sentence and turns skipping off, so the next boundary
                // ends the result.
                if (gotSentence && skipFirstSentence) {
                    builder.setLength(0);
                    skipFirstSentence = false;
                    gotSentence = false;
                }
                if (gotSentence) {
                    break;
                }
                i++;
            }
            if (!skipFirstSentence) {
                return builder.toString();
            }
        }
        return "";
    }

    /**
     * Falls back to 0 when there is no connection or the text cannot be extracted.
     */
    public static int getCursorPosition(InputConnection connection) {
        int startPosition = 0;
        if (connection != null) {
            ExtractedTextRequest request = new ExtractedTextRequest();
            ExtractedText extractedText = connection.getExtractedText(request, 0);
            if (extractedText != null) {
                startPosition = extractedText.selectionStart;
            }
        }
        return startPosition;
    }

    public static String fixSplitWord(String wholeString, String dictionaryFoundString) {
        String lastWordFixString = "";
        if (wholeString.length() > 0 && dictionaryFoundString.length() > 0
                && !charIsWordSeparator(wholeString.charAt(wholeString.length() - 1), "[ ,\\t\\n.!?;:]")
                && !charIsWordSeparator(dictionaryFoundString.charAt(0), "[ ,\\t\\n.!?;:]")) {
            // When the last word of the whole string and the first word of the dictionary string contains no
            // white space, they are assumed to be the same word.
            String[] split = wholeString.split("[ ,\\t\\n.!?;:]");
            if (split.length > 0) {
                lastWordFixString = split[split.length - 1];
            }
        }
        return lastWordFixString + dictionaryFoundString;
    }

    /**
     * Walks backward counting word starts, meaning a non-separator that follows a separator, and
     * stops at the third. Trace with "[ ]": "one two three four" gives "two three four". If fewer
     * than three starts are found, the loop reaches index 0 and the whole string is returned.
     */
    public static String generatePredictionSentence(String string, String regExp) {
        String sentence = "";
        if (string != null && string.length() > 0) {
            boolean found = false;
            int foundCount = 0;
            int index = string.length();
            while (!found) {
                index--;
                if (index == 0) {
                    break;
                }
                if (!charIsWordSeparator(string.charAt(index), regExp) && charIsWordSeparator(string.charAt(index - 1), regExp)) {
                    foundCount++;
                }
                if (index <= 0 || foundCount >= 3) {
                    found = true;
                }
            }
            sentence = string.substring(index);
        }
        return sentence;
    }

    public static boolean anythingLeftToPronounce(InputConnection connection) {
        return anythingLeftToPronounceInArea(connection, CHARS_TO_PULL_IN);
    }

    /**
     * True when the text after the cursor, within the given number of characters, has at least one
     * character outside the fixed separator class.
     */
    public static boolean anythingLeftToPronounceInArea(InputConnection connection, int area) {
        if (connection != null) {
            return anythingToSay(getTextAfterCursor(connection, area));
        }
        return false;
    }

    /**
     * Removes all separator characters and checks whether anything is left. For example, " ,."
     * gives false and "a." gives true.
     */
    public static boolean anythingToSay(String text) {
        boolean anythingToSay = false;
        if (text != null && text.length() > 0) {
            String filtered = text.replaceAll("[ ,\\t\\n.!?;:]", "");
            anythingToSay = filtered.length() > 0;
        }
        return anythingToSay;
    }

    public static String getWordBeforeCursor(InputConnection connection) {
        String word = "";
        if (connection != null) {
            CharSequence sequence = connection.getTextBeforeCursor(CHARS_TO_PULL_IN, 0);
            if (sequence != null && sequence.length() > 0) {
                word = findWordBeforeCursor(sequence.toString());
            }
        }
        return word;
    }

    /**
     * Returns "" when the last character is a separator, meaning the cursor sits just after a word
     * break. Otherwise it returns the last piece after splitting; for example, "hello wor" gives
     * "wor".
     */
    private static String findWordBeforeCursor(String string) {
        String word = "";
        boolean separatorMatch = true;
        if (string != null && string.length() > 0) {
            String lastCharacter = string.substring(string.length() - 1, string.length());
            String filtered = lastCharacter.replaceAll("[ ,\\t\\n.!?;:]", "");
            if (filtered.length() <= 0) {
                separatorMatch = false;
            }
        }
        if (string != null && string.length() > 0 && separatorMatch) {
            String[] words = string.split("[ ,\\t\\n.!?;:]");
            if (words.length > 0) {
                word = words[words.length - 1];
            }
        }
        return word;
    }

    /**
     * The first character must not be a separator; then the first split piece is returned. For
     * example, "ld there" gives "ld".
     */
    private static String findWordAfterCursor(String string) {
        String word = "";
        if (string != null && string.length() > 0 && string.substring(0, 1).replaceAll("[ ,\\t\\n.!?;:]", "").length() > 0) {
            String[] words = string.split("[ ,\\t\\n.!?;:]");
            if (words.length > 0) {
                word = words[0];
            }
        }
        return word;
    }

    /**
     * getTextAfterCursor returns "" rather than null, so converting sequence2 is safe. The region
     * runs from the cursor minus the length of the fragment before it to the cursor plus the
     * length of the fragment after it. Trace: with the cursor at 9 in "hello wor|ld", the region
     * is 6 to 11.
     */
    public static boolean updateComposing(InputConnection connection) {
        if (connection != null) {
            CharSequence sequence = connection.getTextBeforeCursor(CHARS_TO_PULL_IN, 0);
            CharSequence sequence2 = getTextAfterCursor(connection, CHARS_TO_PULL_IN);
            if (sequence != null) {
                String lastWordBeforeCursor = findWordBeforeCursor(sequence.toString());
                String firstWordAfterCursor = findWordAfterCursor(sequence2.toString());
                int cursorPosition = getCursorPosition(connection);
                return setComposingRegion(connection, cursorPosition - lastWordBeforeCursor.length(), cursorPosition + firstWordAfterCursor.length());
            }
        }
        return false;
    }

    /**
     * A negative or empty span finishes the current composition rather than setting a region. This
     * happens, for example, when the cursor sits between two separators.
     */
    public static boolean setComposingRegion(InputConnection connection, int start, int end) {
        if (connection != null) {
            if (start < 0 || end < 0 || start == end) {
                return connection.finishComposingText();
            } else {
                return connection.setComposingRegion(start, end);
            }
        }
        return false;
    }

    /**
     * The int is cast to one char, so a code above 0xFFFF loses its high bits before the regex
     * check.
     */
    public static boolean codeIsWordSeparator(int primaryCode, String separatorRegExp) {
        char character = (char) primaryCode;
        String string = String.valueOf(character);
        return string.matches(separatorRegExp);
    }

    private static boolean charIsWordSeparator(char character, String separatorRegExp) {
        String string = String.valueOf(character);
        return string.matches(separatorRegExp);
    }

}
