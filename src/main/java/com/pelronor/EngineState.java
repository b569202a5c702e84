package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * What the engine keeps between pages.
 */
public class EngineState {

    /** After a renderer crash: drops the cached and pooled webviews, all tied to the dead renderer. */
    public static void reset() {
        WebViewCacheUtil.clearAll();
        MDWebview webview;
        // Drains the pool until poll returns null. Destroyed webviews are out of the pool, so none
        // can be handed out again.
        while ((webview = WebViewPool.getInstance().pool.poll()) != null) {
            webview.destroy();
        }
    }
}
