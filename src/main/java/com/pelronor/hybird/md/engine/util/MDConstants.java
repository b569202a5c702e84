package com.pelronor.hybird.md.engine.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * App-wide state shared by the activity, windows and bridge.
 */
public class MDConstants {

    /** Navigation bar height handed to pages, set by MDActivity. */
    public static int NAVIGATIONBAR_BAR_HEIGHT;
    /** Set once a page calls setScreenOrientation; until then orientationMap is not applied. */
    public static boolean ORIENTATION;
    /** Requested orientation per window name, plus "appOrientation" from config.json. */
    public static Map<String, Integer> orientationMap = new HashMap<>();

    // Widget source mode, chosen by MDConfigLoad.checkVersion: release (bundled widget.zip,
    // unpacked on the device) until it finds otherwise, module (assets/widget) or loader
    // (downloaded into WidgetStorage).
    public static boolean PATH_REALSE = true;
    /**
     * Both start false, so until checkVersion sets one, only PATH_REALSE is on.
     */
    public static boolean PATH_MODULE;
    public static boolean PATH_LOADER;
    public static boolean ISAPPLOADER;

    /** Default frame background colour, from config.json's frameBackground. */
    public static String FRAME_BACKGROUNDCOLOR;

    /** Scroll distances for scrolltotop/scrolltobottom; negative means off until a page listens. */
    public static int THRESHOLDTOP = -1;
    public static int THRESHOLDBOTTOM = -1;

    /** Events only the app dispatches; pages cannot send them with sendEvent. */
    public static final Collection<String> SYSTEMEVENTES = Arrays.asList("keymenu", "notifyclicked",
            "offline", "online", "pause", "resume", "scrolltobottom", "scrolltotop", "shake",
            "swipedown", "swipeleft", "swiperight", "swipeup");
}
