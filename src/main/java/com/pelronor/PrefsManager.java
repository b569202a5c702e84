package com.pelronor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The key/value store behind setPrefs, getPrefs and removePrefs; it also records the app version
 * whose widget was last installed.
 */
public class PrefsManager {
    private static final String KEY_APP_VERSION = "appVersion";
    private static PrefsManager instance;
    private final SharedPreferences prefs;

    private PrefsManager(Context context) {
        // Uses the application context, so the singleton holds no activity.
        prefs = context.getApplicationContext().getSharedPreferences("md_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context decides the store; later contexts are ignored.
     */
    public static synchronized PrefsManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsManager(context);
        }
        return instance;
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, while get sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    /** The value stored under key, null when there is none. */
    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /** Clears the page's values; the installed widget's version stays. */
    public void clear() {
        // The version is read before the edit, so a single edit both wipes the store and writes
        // the version back.
        prefs.edit().clear().putString(KEY_APP_VERSION, get(KEY_APP_VERSION)).apply();
    }

    /** Records the app version name once its widget is installed. */
    public void setAppVersion(String version) {
        put(KEY_APP_VERSION, version);
    }
}
