// Stand-in for Tray's AppPreferences: the app's key-value store, kept as strings in the Context's
// SharedPreferences file "tray", so every instance in the process sees the same values. Putting a
// null String removes the key, so the getters then return their default.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private final SharedPreferences mPrefs;

    public AppPreferences(Context context) {
        Context app = context.getApplicationContext();
        mPrefs = (app != null ? app : context).getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        if (value == null) {
            mPrefs.edit().remove(key).commit();
        } else {
            mPrefs.edit().putString(key, value).commit();
        }
    }

    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public void put(String key, long value) {
        put(key, Long.toString(value));
    }

    public void put(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    public String getString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        try {
            String value = mPrefs.getString(key, null);
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            String value = mPrefs.getString(key, null);
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = mPrefs.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
