package com.pelronor;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDWindow;

/**
 * Frees the web views of the windows of the current activity.
 */
public class WebViewCacheUtil {

    /**
     * Frees the web views of every window.
     */
    public static void clearAll() {
        // Only MDWindow fragments own web views to free; other fragments are skipped.
        for (Fragment fragment : WebViewPool.getInstance().activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MDWindow) {
                clearWindow((MDWindow) fragment);
            }
        }
    }

    /**
     * Frees the web views of the window tagged windowTag once the current close has run, so its
     * pages still hear onViewClose and onViewDestroy.
     */
    public static void clearCache(String windowTag) {
        final MDWindow window = WebViewPool.getInstance().activity.findWindow(windowTag);
        if (window != null) {
            // An unknown tag does nothing. Posting to the main looper defers the work until the
            // current main-thread task has finished.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    clearWindow(window);
                }
            });
        }
    }

    private static void clearWindow(MDWindow window) {
        for (MDWebview webView : window.getWebviews()) {
            clearWebView(webView);
        }
    }

    /**
     * Takes the web view out of its browser and destroys it.
     */
    public static void clearWebView(MDWebview webView) {
        // Detaching first keeps the parent from holding a destroyed view.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // Loading stops before destroy.
        webView.stopLoading();
        webView.destroy();
    }
}
