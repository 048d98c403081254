package com.evrolia.intowords.util;

/**
 * Log mechanism.
 * IS_LOG_ENABLED tells whether logging is enabled; logging is disabled,
 * so these calls have no effect.
 * */

public class MvLog {

    public static final boolean IS_LOG_ENABLED = false;

    //The tag of every log
    private static final String MV_LOG_TAG = "MV_LOG";

    private MvLog() {}

    /**
     * The log methods have empty bodies, so calls do nothing whatever IS_LOG_ENABLED says. Callers
     * still build their message strings.
     */
    public static void log(String msg) {
    }

    public static void log(String tag, String msg) {
    }


    /**
     * Error logs.
     * */
    public static void logError(String tag, String msg) {
    }

}
