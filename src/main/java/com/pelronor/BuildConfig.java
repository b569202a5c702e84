package com.pelronor;

/**
 * The app package's build configuration, read by name through MDBuildConfigUtil. It holds only
 * the fields the engine asks for; every environment check is off (the flags are not final, so a test can turn one on).
 */
public final class BuildConfig {
    /** 0 = a hit of an environment check exits the app, 1 = it only warns. */
    public static int APP_TYPE = 0;
    /** The privacy text shown on first launch, Base64 (UTF-8). */
    public static final String PRIVACY_CONTENT = "5qyi6L+O5L2/55So5pys5bqU55So44CC5oiR5Lus5LuF5Zyo5L2g5ZCM5oSP5ZCO5pS26ZuG6L+Q6KGM5omA6ZyA55qE6K6+5aSH5L+h5oGv77yM5LiN5Lya5o+Q5L6b57uZ56ys5LiJ5pa544CC";
    public static boolean checkAllowFile = false;
    public static boolean checkRootAPP = false;
    public static boolean checkIsRunningInEmulator = false;
    public static boolean checkIsBeingTracedByJava = false;
    public static boolean checkIsDebug = false;
    public static boolean checkIsWifiProxy = false;
    public static boolean checkIsXposedExist = false;
}
