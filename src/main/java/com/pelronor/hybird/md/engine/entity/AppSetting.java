package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonArray;

/**
 * The appSetting block of config.json.
 */
public class AppSetting {
    /**
     * Booleans left unset are false.
     */
    public boolean debugMode;
    /**
     * Kept as the raw string, and null when unset.
     */
    public String appOrientation;
    public String frameBackground;
    public String windowBackground;
    public boolean statusBarAppearance;
    public boolean navigationBarAppearance;
    public boolean navigationBarTransparent;
    public boolean fullScreen;
    /** Whether the first page load closes the splash by itself. */
    public boolean autoLaunch;
    /** Device UUIDs allowed to run the app; empty means any device. */
    public JsonArray whitelist;
}
