package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.view.View;

import com.pelronor.DebugLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MDModlueUtil {

    /**
     * Stripped off to turn a file URL into a plain path.
     */
    private static final String FILE = "file://";
    /**
     * Marks module-mode widget files. They live inside the APK, so they open through AssetManager
     * and not as files.
     */
    private static final String ASSET = "/android_asset/";

    /** The photo browser view shown over the current window, removed on back. */
    public static View PHOTOBROWSER_VIEW;
    /** Whether an MDActivity is in the foreground, kept by its onResume/onPause. */
    private static boolean appForeground;

    public static void log(String msg) {
        DebugLogger.log("", DebugLogger.TARGET_MD_LOGGER, msg, DebugLogger.LEVEL_DEBUG);
    }

    public static void setAppForeground(boolean foreground) {
        appForeground = foreground;
    }

    /**
     * The file system path a page path stands for (see MDWebPathUtil.getUrlNativePath); URLs of
     * other schemes come back unchanged, and a widget file in module mode as /android_asset/....
     */
    public static String getRealFilePath(String path, Context context) {
        // A null current URL makes a relative path resolve against the widget root. For example,
        // "img/a.png" in release mode gives <filesDir>/widget/img/a.png.
        String url = MDWebPathUtil.getUrlNativePath(path, null);
        return url.startsWith(FILE) ? url.substring(FILE.length()) : url;
    }

    /** Opens a page path from the file system or, in module mode, from the assets; null on failure. */
    public static InputStream getPathStream(String path, Context context) {
        String realPath = getRealFilePath(path, context);
        try {
            if (realPath.startsWith(ASSET)) {
                // AssetManager paths are relative to the assets root.
                // "/android_asset/widget/bg.png" opens as "widget/bg.png".
                return context.getAssets().open(realPath.substring(ASSET.length()));
            }
            return new FileInputStream(realPath);
        } catch (IOException e) {
            log("getPathStream " + realPath + ": " + e.getMessage());
            // Callers must handle a null stream.
            return null;
        }
    }
}
