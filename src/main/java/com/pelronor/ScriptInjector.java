package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * Runs the engine's scripts in a page, in the order they are given.
 */
public class ScriptInjector {
    private static final String PREFIX = "javascript:";

    /** Module scripts come as javascript: URLs, the view scripts as plain script. */
    public static void inject(MDWebview webview, String script) {
        // Only a leading prefix is stripped, and only once. A script without it passes through
        // unchanged.
        if (script.startsWith(PREFIX)) {
            script = script.substring(PREFIX.length());
        }
        JsCallbackHelper.evaluate(webview, script);
    }
}
