package com.pelronor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own flags (such as the privacy agreement), kept apart from the pages' prefs.
 */
public class SettingsStore {
    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        // A file apart from PrefsManager's md_prefs, so PrefsManager.clear leaves these flags
        // alone.
        prefs = context.getSharedPreferences("md_settings", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
