package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.net.HttpControl;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the launcher and the tests: starts the app from the manifest's launcher
 * intent, answers the privacy dialog and the permission request as a user would, finishes page
 * loads as the WebView would, and makes a page's calls on the mdDispatcher object the engine
 * registers. Robolectric's WebView runs no JavaScript; {@link ScriptLog} records what the pages
 * were asked to evaluate.
 */
public class AppHarness {

    /** Records every script a WebView is asked to evaluate or load as javascript:. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static, so every WebView of a test writes to one list; only resetStatics and takeScripts
         * empty it.
         */
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on keeps ShadowWebView's own record, which
            // getLastEvaluatedJavascript in the tests reads.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadUrl(String url) {
            // Only javascript: URLs count as scripts; ordinary page loads pass through unrecorded.
            if (url != null && url.startsWith("javascript:")) scripts.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Robolectric keeps one class loader for all tests of a run, so the engine's static caches and
     * singletons would carry the last test's app into the next: each launch starts from a fresh
     * process's state.
     */
    public static void resetStatics() {
        setStatic(MDConfigLoad.class, "configInfo", null);
        setStatic(MDConfigLoad.class, "mdModleInfos", null);
        setStatic(MDConfigLoad.class, "mdModleJs", null);
        // Every static a test can change goes back here to its start value; a new cached static
        // needs its own line, or it leaks into the next test.
        MDConstants.PATH_REALSE = true;
        MDConstants.PATH_MODULE = false;
        MDConstants.PATH_LOADER = false;
        MDConstants.ISAPPLOADER = false;
        WidgetStorage.cachedWidgetDir = null;
        WebViewPool.instance = null;
        setStatic(PrefsManager.class, "instance", null);
        setStatic(NotificationHelper.class, "instance", null);
        setStatic(HttpControl.class, "httpControl", null);
        MDModuleManager.globalModules.clear();
        // Without this a test would see the scripts of the test before it.
        ScriptLog.scripts.clear();
        // FileProvider keeps the roots it read: they point into the last test's directories
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Reaches private static fields. Any reflection failure, such as a misspelt name, fails the
     * test at once rather than leaving the old value in place.
     */
    public static void setStatic(Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app up to the main screen with its root page loaded; null if the splash stops. */
    public static MDMainActivity launch(PrintStream log) {
        // Statics are reset first, before the splash reads them.
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent, so the test starts whatever activity the app declares as
        // its entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        log.println("launched: " + splash.getClass().getSimpleName());
        Activity next = follow(splash, log);
        // Anything else, including null when the splash finished without starting an activity,
        // ends the launch.
        if (!(next instanceof MDMainActivity)) return null;
        MDMainActivity main = (MDMainActivity) next;
        // The root window may be added after setup returns, so it gets up to 2 seconds of looper
        // runs.
        waitFor(() -> rootWebview(main) != null, 2000);
        MDWebview root = rootWebview(main);
        // Robolectric's WebView never finishes a load by itself; the page's finish handling runs
        // only through this call.
        if (root != null) pageFinished(root);
        return main;
    }

    public static Activity start(Intent intent) {
        try {
            // setup() takes the activity through create, start and resume. The intent must name a
            // component; the launcher intent and the intents follow keeps always do.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Agrees to the privacy text, allows what is asked, and starts the activity the splash opens. */
    public static Activity follow(Activity splash, PrintStream log) {
        // Up to four rounds, each waiting up to 3 seconds, cover a splash whose dialog, permission
        // request and next activity come one after another.
        for (int round = 0; round < 4; round++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog with a button labelled exactly 同意 is answered; otherwise click
            // returns false and nothing is logged.
            if (dialog != null && dialog.isShowing() && click(dialog, "同意")) {
                log.println("privacy dialog shown, agreed");
            }
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            if (request != null) {
                String[] asked = request.requestedPermissions;
                // Robolectric shows no system permission dialog, so the grant is made in the
                // shadow and the result is delivered by hand, every code PERMISSION_GRANTED.
                shadowOf(splash.getApplication()).grantPermissions(asked);
                int[] results = new int[asked.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                splash.onRequestPermissionsResult(request.requestCode, asked, results);
                log.println("permissions asked and allowed: " + String.join(", ", asked));
            }
            List<Intent> started = new ArrayList<>();
            waitFor(() -> {
                Intent intent = shadowOf(splash).getNextStartedActivity();
                // Intents without a component are passed over, because start needs a class name.
                if (intent != null && intent.getComponent() != null) started.add(intent);
                return !started.isEmpty() || splash.isFinishing();
            }, 3000);
            // The first activity started wins; any later ones from the same wait are dropped.
            if (!started.isEmpty()) return start(started.get(0));
            // A splash that finishes without starting anything stops the launch.
            if (splash.isFinishing()) return null;
        }
        return null;
    }

    public static MDWebview rootWebview(MDMainActivity main) {
        MDWindow root = main.getMdFragmentManager().findWindowFragment("root");
        return root == null ? null : root.getMainWebview();
    }

    /** What the WebView does when a page has loaded: the client's onPageFinished. */
    public static void pageFinished(MDWebview webview) {
        // Calls the client's callback with the view's own URL, then idles so anything it posts
        // runs.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, webview.getUrl());
        idle();
    }

    /** A page's md.X(json, callback) as its script makes it: mdDispatcher.dispatch('md', X, json, id). */
    public static String call(MDWebview webview, String method, String json, String callbackId) {
        // The engine's object registered as mdDispatcher, called directly on the test thread
        // rather than from JavaScript.
        MDModuleManager dispatcher = (MDModuleManager) shadowOf(webview).getJavascriptInterface("mdDispatcher");
        String result = dispatcher.dispatch("md", method, json, callbackId);
        // Callbacks are posted to the main looper; idling here puts them into ScriptLog before
        // call returns.
        idle();
        return result;
    }

    /** The scripts evaluated since the last call, and clears the record. */
    public static List<String> takeScripts() {
        // Idles first, so callbacks still queued on the main looper are counted in this take.
        idle();
        List<String> taken = new ArrayList<>(ScriptLog.scripts);
        ScriptLog.scripts.clear();
        return taken;
    }

    /** What went back to the pages since the last look, one script a line. */
    public static String back() {
        return String.join("\n", takeScripts());
    }

    /** What a background job sent back, once it has. */
    public static String backLater() {
        // Returns once at least one script has arrived or 3 seconds have passed; on timeout the
        // result is an empty string.
        waitFor(() -> !ScriptLog.scripts.isEmpty(), 3000);
        return back();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background tasks run, until the condition holds or time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling each round runs whatever background threads posted to the main looper.
            idle();
            // The condition is tested before the clock, so a condition that holds at the deadline
            // still counts.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt gives up just as a timeout would.
                return false;
            }
        }
    }

    public static boolean click(Dialog dialog, String text) {
        return click(dialog.getWindow().getDecorView(), text);
    }

    static boolean click(View view, String text) {
        // Only a Button whose text matches exactly, searched depth-first; the first match is
        // clicked.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            view.performClick();
            // Click handlers may post to the main looper; idling lets them run before the caller
            // looks.
            idle();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The visible texts of the latest dialog if it is showing, joined with " | "; null otherwise. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read; an older dialog that is still showing is ignored.
        if (dialog == null || !dialog.isShowing()) return null;
        StringBuilder texts = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    static void collectText(View view, StringBuilder out) {
        // Buttons are TextViews, so their labels are collected too. Depth-first order gives "Pick
        // | Delete | A | B | Cancel" for an action sheet. Only the view's own visibility is
        // checked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
