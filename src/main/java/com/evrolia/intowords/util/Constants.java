package com.evrolia.intowords.util;

/**
 * Global common constants variables are defined here
 */

public class Constants {
    public static final int READING_STRATEGY_PAGE = 1;
    public static final int READING_STRATEGY_SENTENCE = 2;

    /**
     * Function keys use negative codes, so they never clash with the character codes used by
     * printable keys such as space (32) or enter (10).
     */
    public static final int KEYCODE_SHIFT = -1; // same as Keyboard.KEYCODE_SHIFT
    public static final int KEYCODE_MODE_CHANGE = -2; // same as Keyboard.KEYCODE_MODE_CHANGE
    public static final int KEYCODE_CANCEL = -3; // same as Keyboard.KEYCODE_CANCEL
    public static final int KEYCODE_DELETE = -5; // same as Keyboard.KEYCODE_DELETE
    public static final int KEYCODE_SPACE = 32;  //Blank
    public static final int KEYCODE_UNDERSCORE = 95;  //Underscores
    public static final int KEYCODE_CLOSE = -126;
    public static final int KEYCODE_SMILEY = -121;
    public static final int KEYCODE_PLAY_PAUSE = -120;
    public static final int KEYCODE_MIC = -122;
    public static final int KEYCODE_SHIFT_SYMBOLS = -118;
    public static final int KEYCODE_ENTER = 10;  //Enter (\n)
    public static final int KEYCODE_KEYBOARD_SWITCH = -101;
    public static final int KEYCODE_STAR = 42;  //Star
    public static final int KEYCODE_HASH = 35;  //Hash

    /**
     * Highlight modes. In bits, HIGHLIGHT_BOTH (3) equals HIGHLIGHT_WORD | HIGHLIGHT_SENTENCE (1 |
     * 2).
     */
    public static final int HIGHLIGHT_NOT = 0;
    public static final int HIGHLIGHT_WORD = 1;
    public static final int HIGHLIGHT_SENTENCE = 2;
    public static final int HIGHLIGHT_BOTH = 3;
    public static final String GLOBAL_TAG = "intowords_log";
    public static final long OCR_LICENSE_DEPRECATION_TIME = 30;

    //intent extra keys
    public static final String BROADCAST_PAYLOAD_INT = "broadcast_payload_int";
    public static final String BROADCAST_PAYLOAD_STRING_1 = "broadcast_payload_string_1";
    public static final String BROADCAST_PAYLOAD_STRING_2 = "broadcast_payload_string_2";
    /**
     * Marks an int payload that carries no value, so a real int payload must never be -1.
     */
    public static final int EMPTY_PAYLOAD_INT = -1;

    //language specific
    public static final String WORD_SEPERATORS_REGEX = "[ ,\t\n.!?;:]";
    /**
     * These are the word separators without space, comma and tab, so every sentence boundary is
     * also a word boundary.
     */
    public static final String SENTENCE_SEPERATORS_REGEX = "[\n.!?;:]";

    public static final float SMALL_LAYOUT_SEPARATOR = 600; // Screen width, which define layout switch default and large

    public static final int ERROR_SESSION = 100;

    public static final String EXTERNAL_SERVICE_BROADCAST = "external_service_broadcast";

    //Error codes for use only by external service interface
    public static final int NO_ERROR=0;// External session OK
    public static final String ERROR_CODE = "error_payload";
    public static final String REQUEST_METHOD = "request_method";
    public static final int ERROR_CONNECTION = 1; //Internet problem
    public static final int ERROR_NO_DEV_HASH = 2;//Salt or dev_id is empty
    public static final int ERROR_MALFORMED_REPLY = 3;// Session open JSON mal formed
    public static final int ERROR_NO_PERMISSION = 4;
    public static final int ERROR_COMM_FAULT = 5;
    public static final int ERROR_OTHER = 13;//An unknown issue has happened

    public static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";
}
