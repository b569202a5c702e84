package com.pelronor;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;

/**
 * Calls into a page's script. The WebView is only touched on the main thread, so native code may
 * call back from any thread.
 */
public class JsCallbackHelper {
    /**
     * Bound to the main looper, where all WebView calls must run.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** args are callbackId, data, error; the page's md.callByMDNativie runs its callback. */
    public static void invokeCallback(MDWebview webview, String[] args) {
        // A null or empty callback id means the page wants no answer, so nothing is sent.
        if (!TextUtils.isEmpty(args[0])) {
            callJsFunction(webview, "md.callByMDNativie", args);
        }
    }

    /** Sets md[property] in the page; a JSON object value arrives parsed. */
    public static void setPageVariable(MDWebview webview, String property, String value) {
        callJsFunction(webview, "md.setmdpinfo", new String[]{property, value});
    }

    public static void putParam(MDWebview webview, String property, String value) {
        setPageVariable(webview, property, value);
    }

    /** Calls fn with each arg as a string literal (null stays null). */
    public static void callJsFunction(MDWebview webview, String fn, String[] args) {
        StringBuilder sb = new StringBuilder(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            // quote escapes quotes, backslashes and line breaks. For example, fn "f" with args
            // {"a", null} gives f("a",null);
            sb.append(i == 0 ? "" : ",").append(args[i] == null ? "null" : JSONObject.quote(args[i]));
        }
        evaluate(webview, sb.append(");").toString());
    }

    /** The text as it stands between the quotes of a JSON (or script) string. */
    public static String escape(String text) {
        String quoted = JSONObject.quote(text);
        // Strips the surrounding quotes that quote adds. For example, a"b becomes a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }

    static void evaluate(final MDWebview webview, final String script) {
        // Runs at once on the main thread. From other threads it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webview.evaluateJavascript(script, null);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(script, null);
                }
            });
        }
    }
}
