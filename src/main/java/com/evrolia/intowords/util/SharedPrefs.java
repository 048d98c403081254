/*
 * Stores and reads values in the app's default SharedPreferences. Callers pass string resource
 * ids, and each method resolves the id with context.getString to get the real preference name.
 * Every write uses a fresh editor and apply(), so it is saved in the background while reads in the
 * same process see the new value at once. Profile settings JSON is kept under a key built from a
 * prefix resource plus the profile index, and a cached copy uses its own prefix. Reads of
 * unwritten keys fall back to "", 0, false or null, depending on the method.
 */
package com.evrolia.intowords.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrolia.intowords.R;

public class SharedPrefs {

    /**
     * These constants are resource ids, not key strings. The stored name is whatever the resource
     * resolves to, so changing a resource's text leaves data saved under the old name unreadable.
     */
    public static final int KEY_LAST_DISC_MESSAGE = R.string.preference_last_disc_message;
    public static final int IS_CONNECTIITY_FIRST_KEY = R.string.preference_is_first_connectivity_key;
    /**
     * The two prefix ids are private and are only turned into keys by generateUniqueKey.
     */
    private static final int KEY_PROFILE_PREPEND = R.string.preference_settings_profile_prepend;
    private static final int KEY_CACHE_PROFILE_PREPEND = R.string.preference_cache_settings_profile_prepend;
    public static final int KEY_BUBBLE_ENABLED_STATUS = R.string.preference_bubble_enabled_status;
    public static final int KEY_OCR_LICENSE_TIMESTAMP = R.string.preference_ocr_license_timestamp;
    public static final int KEY_OCR_LICENSE_STATUS = R.string.preference_ocr_license_verification_status;
    public static final int KEY_VALID_USER_TIMER = R.string.valid_user_timer;
    public static final int KEY_AUTO_SPACE_AFTER_INSERT = R.string.preference_auto_insert_space_after_word;
    public static final int KEY_SUGGESTION_STATUS = R.string.preference_suggestion_status;
    public static final int KEY_GUIDE_COMPLETED = R.string.preference_guide_completed;
    public static final int KEY_BUBBLE_X_POSITION = R.string.bubble_x_position;
    public static final int KEY_BUBBLE_Y_POSITION = R.string.bubble_y_position;
    public static final int KEY_SETUP_DATA = R.string.preference_settings_setup_key;

    /**
     * Each call opens a separate editor, so consecutive saves are applied one by one and never
     * batched into one commit.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Returns before the write reaches disk, and no success flag is reported to the caller.
     */
    public static void saveString(Context context, int key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(context.getString(key), value);
        editor.apply();
    }

    public static void saveLong(Context context, int key, long value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(context.getString(key), value);
        editor.apply();
    }

    public static void saveInt(Context context, int key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(context.getString(key), value);
        editor.apply();
    }

    public static void saveFloat(Context context, int key, float value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putFloat(context.getString(key), value);
        editor.apply();
    }

    public static void saveBoolean(Context context, int key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(context.getString(key), value);
        editor.apply();
    }

    /**
     * A missing key yields "" rather than null, so callers cannot tell an unset value from one
     * saved as empty.
     */
    public static String getString(Context context, int stringKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(context.getString(stringKey), "");
    }

    /**
     * Returns null when no JSON was ever saved for this profile index, which lets callers tell
     * "never saved" apart from an empty string.
     */
    public static String getSettingsJson(Context context, int profileIndex) {
        String uniqueKey = generateUniqueKey(context, SharedPrefs.KEY_PROFILE_PREPEND, profileIndex);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(uniqueKey, null);
    }

    /**
     * Plain concatenation of the resolved prefix and the decimal index. For example, a prefix
     * resolving to "p_" with index 3 gives "p_3".
     */
    private static String generateUniqueKey(Context context, int prependKey, int profileIndex) {
        return context.getString(prependKey) + profileIndex;
    }

    public static void saveSettingsJson(Context context, String jsonString, int profileIndex) {
        String uniqueKey = generateUniqueKey(context, SharedPrefs.KEY_PROFILE_PREPEND, profileIndex);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(uniqueKey, jsonString);
        editor.apply();
    }

    public static String getCacheSettingsJson(Context context, int profileIndex) {
        String uniqueKey = generateUniqueKey(context, SharedPrefs.KEY_CACHE_PROFILE_PREPEND, profileIndex);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(uniqueKey, null);
    }

    /**
     * The cache prefix differs from the main one, so saving a cached copy for an index never
     * overwrites that profile's main settings JSON.
     */
    public static void saveCacheSettingsJson(Context context, String jsonString, int profileIndex) {
        String uniqueKey = generateUniqueKey(context, SharedPrefs.KEY_CACHE_PROFILE_PREPEND, profileIndex);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(uniqueKey, jsonString);
        editor.apply();
    }

    /**
     * Reads 0 when the key is unset; the overload below lets the caller choose the fallback.
     */
    public static long getLong(Context context, int stringKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(context.getString(stringKey), 0);
    }

    public static long getLong(Context context, int stringKey, long defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(context.getString(stringKey), defaultValue);
    }

    public static int getInt(Context context, int stringKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(context.getString(stringKey), 0);
    }

    public static int getInt(Context context, int stringKey, int defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(context.getString(stringKey), defaultValue);
    }

    public static float getFloat(Context context, int stringKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getFloat(context.getString(stringKey), 0);
    }

    /**
     * The fallback depends on which resource id is passed, so callers must pass the id constants
     * themselves. Auto-space, first-connectivity and suggestion status read as true until saved;
     * every other key reads as false. For example, an unsaved KEY_BUBBLE_ENABLED_STATUS returns
     * false.
     */
    public static boolean getBoolean(Context context, int stringKey) {
        boolean defValue = false;
        if (stringKey == R.string.preference_auto_insert_space_after_word) {
            defValue = true;
        } else if (stringKey == R.string.preference_is_first_connectivity_key) {
            defValue = true;
        } else if (stringKey == R.string.preference_suggestion_status) {
            defValue = true;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(stringKey), defValue);
    }

    /**
     * The caller's default replaces the built-in table above, even for the three keys that would
     * otherwise default to true.
     */
    public static boolean getBoolean(Context context, int stringKey, boolean defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(stringKey), defaultValue);
    }

}
