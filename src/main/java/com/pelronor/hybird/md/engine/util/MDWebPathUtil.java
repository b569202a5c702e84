package com.pelronor.hybird.md.engine.util;

import com.pelronor.WidgetStorage;
import com.pelronor.hybird.md.engine.context.MDApplication;

import java.util.regex.Pattern;

/**
 * Maps the URLs pages use to URLs the WebView can load, for the mode MDConfigLoad.checkVersion
 * picked: release (widget unpacked under MDFileUtil.getRealseWidgetPath), module (assets/widget)
 * or loader (WidgetStorage.getWidgetDir()). Pages name widget files "widget://path" and files
 * under the app's sdcard directory "fs://path".
 */
public class MDWebPathUtil {

    private static final String WIDGET_SCHEME = "widget://";
    private static final String FS_SCHEME = "fs://";
    private static final String FILE = "file://";
    /**
     * A scheme is a letter followed by letters, digits, '+', '.' or '-', then ':'. "http:",
     * "data:" and "javascript:" match, but "img/a.png" does not.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    /** Base URL of the widget's files in the current mode, ending in "/". */
    public static String URL_PATH_WIDGET = widgetBaseUrl();

    private static String widgetBaseUrl() {
        // Loader mode wins when both loader and module mode are set.
        if (MDConstants.ISAPPLOADER) {
            return FILE + WidgetStorage.getWidgetDir() + "/";
        } else if (MDConstants.PATH_MODULE) {
            return "file:///android_asset/widget/";
        }
        return FILE + MDFileUtil.getRealseWidgetPath(MDApplication.getContext()) + "/";
    }

    /**
     * widget:// and fs:// URLs become file URLs, other URLs with a scheme stay as they are, an
     * absolute path becomes a file URL, and a relative path resolves against the directory of
     * currentUrl, or of the widget root when currentUrl is null.
     */
    public static String getUrlNativePath(String url, String currentUrl) {
        // Follows the mode, which checkVersion may set after this class is loaded.
        URL_PATH_WIDGET = widgetBaseUrl();
        if (url.startsWith(WIDGET_SCHEME)) {
            return URL_PATH_WIDGET + url.substring(WIDGET_SCHEME.length());
        } else if (url.startsWith(FS_SCHEME)) {
            return FILE + MDFileUtil.getAppSdcardPath() + "/" + getFsPath(url);
        } else if (SCHEME.matcher(url).lookingAt()) {
            return url;
        } else if (url.startsWith("/")) {
            return FILE + url;
        } else if (MDTextUtil.isEmpty(currentUrl)) {
            return URL_PATH_WIDGET + url;
        }
        String base = currentUrl.split("[?#]", 2)[0];
        // A currentUrl with no '/' gives an empty prefix, so url comes back unchanged. "../"
        // segments are passed on as they are.
        return base.substring(0, base.lastIndexOf('/') + 1) + url;
    }

    /** The path of an fs:// URL relative to the app's sdcard directory; other paths unchanged. */
    public static String getFsPath(String path) {
        return path.startsWith(FS_SCHEME) ? path.substring(FS_SCHEME.length()) : path;
    }
}
