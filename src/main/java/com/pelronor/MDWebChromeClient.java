/*
 * Handles web page events for MDWebview. Console messages are logged outside release builds. A
 * prompt() call whose text starts with JS_PROMPT_PREFIX carries JSON naming a module object, a
 * method, a parameter and a callback id, which the view's MDModuleManager resolves and invokes. A
 * String-returning method answers the prompt through confirm, and every other outcome cancels it.
 * Progress updates go to the view, and geolocation requests are granted.
 */
package com.pelronor;

import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MDWebChromeClient extends WebChromeClient {

    public static final String JS_PROMPT_PREFIX = "md_onJsPrompt";

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // console output is only logged outside release builds
        if(!MDConstants.PATH_REALSE) {
            StringBuilder sb = new StringBuilder();
            sb.append("message:").append(consoleMessage.message());
            sb.append(",lineNumber:").append(consoleMessage.lineNumber());
            sb.append(",sourceId:");
            String sourceId = consoleMessage.sourceId();
            // When sourceId begins with URL_PATH_WIDGET, that prefix is cut off and only the path
            // after it is kept. An empty or other source is appended whole.
            if (!TextUtils.isEmpty(sourceId) && sourceId.startsWith(MDWebPathUtil.URL_PATH_WIDGET)) {
                sb.append(sourceId.substring(MDWebPathUtil.URL_PATH_WIDGET.length()));
            } else {
                sb.append(sourceId);
            }
            sb.append(",Level:").append(consoleMessage.messageLevel().toString());
            DebugLogger.log("", DebugLogger.TARGET_PRIMARY, sb.toString(), DebugLogger.LEVEL_DEBUG);
        }

        // True is returned in release builds too, so every message is marked as handled.
        return true;
    }


    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Prefixed prompts from other WebView types fall through to the default handling.
        if(!TextUtils.isEmpty(message) && message.startsWith(JS_PROMPT_PREFIX) && view instanceof  MDWebview) {
            return handleJsPrompt(message, view, result);
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    private boolean handleJsPrompt(String message, WebView view, JsPromptResult result) {
        String param = message.substring(JS_PROMPT_PREFIX.length());
        try {
            JSONObject json = new JSONObject(param);
            String navObj = json.optString("navObj");
            String navMethod = json.optString("navMethod");
            // opt yields null when param is absent, which leaves mdParam null. An object is passed
            // as JSON text, and a string, number or array as its toString form.
            Object paramObj = json.opt("param");
            String mdParam = null;
            if(paramObj != null) {
                if(paramObj instanceof JSONObject) {
                    mdParam = json.getJSONObject("param").toString();
                } else  {
                    mdParam = paramObj.toString();
                }
            }
            // optString yields an empty string when callback is missing.
            String callback = json.optString("callback");

            MDWebview webView = (MDWebview) view;
            MDModuleManager mdModuleManager = webView.getMdModleManager();
            Method moduleMethod = mdModuleManager.findMethod(navObj, navMethod);
            if(moduleMethod != null) {
                // Only a method declared to return String sends its result back to the page. Other
                // methods run and then reach cancel below, so prompt() returns null in the page.
                if(String.class.equals(mdModuleManager.getMethodReturnType(moduleMethod))) {
                    Object obj = mdModuleManager.invokeMethod(navObj, moduleMethod, mdParam, callback);
                    result.confirm((String) obj);
                    return true;
                } else {
                    mdModuleManager.invokeMethod(navObj, moduleMethod, mdParam, callback);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON also ends in cancel rather than a thrown exception.
            e.printStackTrace();
        }

        result.cancel();
        // Returning true tells WebView the prompt was handled, so no dialog is shown.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ((MDWebview)view).setProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Allows geolocation for the origin without retaining the decision, so this prompt path
        // runs again on the next request.
        callback.invoke(origin, true, false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
