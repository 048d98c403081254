/*
 * Loads and stores per-profile settings as JSON in shared preferences, keeping a stored copy and a
 * cached copy for each profile id. Reads parse that JSON with Gson into InternalSettings, and the
 * profile comes from InternalSetupData's current profile id unless one is passed in. The update
 * helpers start from the cached copy and change one or more fields, and saving is left to the
 * caller. updateSettings commits new JSON only when it matches what is already cached.
 */
package com.evrolia.intowords.appdata;

import android.content.Context;

import com.google.gson.Gson;
import com.evrolia.intowords.external.data.Settings;
import com.evrolia.intowords.util.SharedPrefs;

public class InternalSettings extends Settings {

    public static InternalSettings getCurrentSettings(Context context) {
        // If no setup is stored, the id is -1 and settings are looked up under that id.
        int profileId = InternalSetupData.getCurrentProfileId(context);
        return getSettings(context, profileId);
    }

    public static InternalSettings getSettings(Context context, int profileId) {
        String settings = SharedPrefs.getSettingsJson(context, profileId);
        // A missing entry yields null rather than default settings, so callers must check the
        // result.
        if (settings == null) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(settings, InternalSettings.class);
    }


    /**
     * Writes both copies and returns true only when newJson is string-equal to the cached JSON. A
     * null cache or any textual difference, even in whitespace, returns false and changes nothing,
     * so the cache has to be filled first, for example through saveCacheSettings.
     */
    public static boolean updateSettings(Context context, String newJson, int profileId) {
        String cachedSettings = SharedPrefs.getCacheSettingsJson(context, profileId);
        if (cachedSettings != null && cachedSettings.equals(newJson)) {
            saveNewSettings(context, newJson, profileId);
            return true;
        }
        return false;
    }

    /**
     * The stored copy is written first and then the cache, so both hold the same JSON afterwards.
     */
    public static void saveNewSettings(Context context, String newJson, int profileId) {
        SharedPrefs.saveSettingsJson(context, newJson, profileId);
        saveCacheSettings(context, newJson, profileId);
    }

    /**
     * Only the cached copy changes; the stored settings for the profile stay as they were until
     * saveNewSettings runs.
     */
    public static void saveCacheSettings(Context context, String newJson, int profileId) {
        SharedPrefs.saveCacheSettingsJson(context, newJson, profileId);
    }

    /**
     * Unlike getSettings, this reads the cache rather than the stored copy, and always for the
     * current profile.
     */
    public static InternalSettings getCachedSettings(Context context) {

        int profileId = InternalSetupData.getCurrentProfileId(context);

        String settings = SharedPrefs.getCacheSettingsJson(context, profileId);
        if (settings == null) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(settings, InternalSettings.class);
    }

    /**
     * Each update method changes one freshly parsed cached copy and returns it, or returns null
     * when nothing is cached; nothing is written back, so the caller must save the result.
     */
    public static InternalSettings updateShowAlternative(Context context, boolean showAlternative) {
        InternalSettings settings = getCachedSettings(context);
        if (settings != null) {
            settings.showAlternative = showAlternative;
        }
        return settings;
    }

    public static InternalSettings updateVoiceSpeed(Context context, int voiceSpeed) {
        InternalSettings settings = getCachedSettings(context);
        if (settings != null) {
            settings.voiceSpeed = voiceSpeed;
        }
        return settings;
    }

    public static InternalSettings updatePredictNext(Context context, boolean predictNextWord) {
        InternalSettings settings = getCachedSettings(context);
        if (settings != null) {
            settings.predictNextWord = predictNextWord;
        }
        return settings;
    }

    public static InternalSettings updateReadingStrategy(Context context, int readingStrategy) {
        InternalSettings settings = getCachedSettings(context);
        if (settings != null) {
            settings.readingStrategy = readingStrategy;
        }
        return settings;
    }

    public static InternalSettings updateHighlightStrategy(Context context, int highlightStrategy) {
        InternalSettings settings = getCachedSettings(context);
        if (settings != null) {
            settings.highlightStrategy = highlightStrategy;
        }
        return settings;
    }

    /**
     * All four typing feedback flags are set together, so callers must pass the current values of
     * any they do not mean to change.
     */
    public static InternalSettings updateWriteStrategy(Context context, boolean letterName, boolean letterSound, boolean readWhileTypingWord, boolean readWhileTypingSentence) {
        InternalSettings settings = getCachedSettings(context);
        if (settings != null) {
            settings.letterName = letterName;
            settings.letterSound = letterSound;
            settings.readWhileTypingWord = readWhileTypingWord;
            settings.readWhileTypingSentence = readWhileTypingSentence;
        }
        return settings;
    }

}
