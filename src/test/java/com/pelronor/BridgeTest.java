/*
 * Tests the mdDispatcher bridge by which pages call native modules, both by calling dispatch
 * directly and through the WebChromeClient's onJsPrompt with MDWebChromeClient.JS_PROMPT_PREFIX.
 * Apps come up through AppHarness, whose ScriptLog records the md.callByMDNativie(id, data, error)
 * scripts that carry callbacks, so each test drains that record before calling and compares what
 * arrives afterwards. Two tests supply their own module list: CounterApp sets it before
 * MDApplication.onCreate so launch methods run, and launchWith sets it after resetStatics and
 * before the splash starts. A call answers either by its returned String or by a callback script,
 * and which one depends on the method and its module entry.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class BridgeTest {

    /** A module as an app would list it in res/raw/module; the app itself ships none. */
    public static class Echo extends MDModule {
        /**
         * Both modules are built through this (Context, MDWebview) constructor, and the tests
         * expect callbacks to arrive in the webview whose dispatcher made the call.
         */
        public Echo(Context context, MDWebview webview) {
            super(context, webview);
        }

        /**
         * The test expects this return to come back from dispatch unchanged: json {"a":1} gives
         * "echo:{"a":1}".
         */
        public String echo(String json, String callbackId) {
            return "echo:" + json;
        }

        /**
         * Answers only through the callback: with id "9" and json {"a":2} the page receives
         * md.callByMDNativie("9","{\"a\":2}",null), the data quoted as a string, while dispatch
         * itself returns null.
         */
        public void later(String json, String callbackId) {
            excuteCallback(callbackId, json, null);
        }

        /**
         * The test expects the dispatcher to catch this, return null and send {"msg":"echo.boom
         * failed: java.lang.IllegalStateException: boom"} as the error argument of callback "10".
         */
        public void boom(String json, String callbackId) {
            throw new IllegalStateException("boom");
        }
    }

    /** Listed global, with syncMethods ["count"] and launchClassMethod "init". */
    public static class Counter extends MDModule {
        /**
         * Static because init has no instance to count on; CounterApp zeroes it before each start,
         * since statics outlive a test in the shared class loader.
         */
        static int launches;
        /**
         * Kept per instance: with one global instance for all windows the count keeps rising
         * across them, 1 and 2 from root, then 3 from window a.
         */
        int count;

        public Counter(Context context, MDWebview webview) {
            super(context, webview);
        }

        /**
         * Named as the launchClassMethod of the "counter" entry; the test expects it to run
         * exactly once during application start.
         */
        public static void init(Context context) {
            launches++;
        }

        /**
         * Listed in syncMethods, so dispatch returns the int as text: "1" on the first call.
         */
        public int count(String json, String callbackId) {
            return ++count;
        }

        /**
         * Not in syncMethods, so the returned String is dropped and dispatch gives null; the
         * webview name in the callback shows which window the shared instance was last called
         * from.
         */
        public String where(String json, String callbackId) {
            excuteCallback(callbackId, mdWebview.getName(), null);
            return "not listed: answers through the callback";
        }
    }

    /**
     * One module-list entry for Counter under the given name: methods are what pages may call,
     * syncMethods those whose return value is handed back, global asks for one instance for all
     * windows, and launchClassMethod names a static method to run at start.
     */
    static ModuleInfo listed(String name, String launchClassMethod) {
        ModuleInfo info = new ModuleInfo();
        info.className = Counter.class.getName();
        info.name = name;
        info.methods = Arrays.asList("count", "where");
        info.syncMethods = List.of("count");
        info.global = true;
        info.launchClassMethod = launchClassMethod;
        return info;
    }

    /** The app as it starts with Counter in its module list, and an entry whose launch method is missing. */
    public static class CounterApp extends MDApplication {
        @Override
        public void onCreate() {
            // Must be set before super.onCreate, where the launch methods run; "broken" names a
            // method Counter lacks, and start must go on past it.
            AppHarness.setStatic(MDConfigLoad.class, "mdModleInfos",
                    new ArrayList<>(List.of(listed("counter", "init"), listed("broken", "nosuch"))));
            Counter.launches = 0;
            super.onCreate();
        }
    }

    @Test
    @Config(application = CounterApp.class)
    public void moduleListSetsSyncMethodsOneGlobalInstanceAndTheLaunchMethod() {
        // A count of 1 means init ran for "counter" and the "broken" entry neither ran anything
        // nor stopped the start.
        assertEquals("init ran once at start; the missing launch method was passed over", 1, Counter.launches);
        // launchWith resets statics, so the list is set again here with the "counter" entry alone.
        MDMainActivity main = launchWith(listed("counter", "init"));
        MDWebview root = AppHarness.rootWebview(main);
        MDModuleManager rootDispatcher = (MDModuleManager) shadowOf(root).getJavascriptInterface("mdDispatcher");
        assertEquals("1", rootDispatcher.dispatch("counter", "count", null, null));
        // The prompt channel reaches the same instance as dispatch, so the count continues from
        // "1" to "2".
        assertEquals("2", prompt(root, "{\"navObj\":\"counter\",\"navMethod\":\"count\"}").getStringResult());

        // openWin creates window "a", whose own webview gets its own mdDispatcher.
        AppHarness.call(root, "openWin", "{\"name\":\"a\",\"url\":\"a.html\"}", null);
        MDWebview a = main.getMdFragmentManager().findWindowFragment("a").getMainWebview();
        MDModuleManager aDispatcher = (MDModuleManager) shadowOf(a).getJavascriptInterface("mdDispatcher");
        // "3" rather than "1" proves window a's dispatcher reached the instance root already used
        // twice.
        assertEquals("one instance serves both windows", "3", aDispatcher.dispatch("counter", "count", null, null));
        assertNull(aDispatcher.dispatch("counter", "where", null, "5"));
        // The callback reaches a's webview and carries its name "a"; a call from root right after
        // must send "root" to root.
        assertEquals("md.callByMDNativie(\"5\",\"a\",null);", shadowOf(a).getLastEvaluatedJavascript());
        assertNull(rootDispatcher.dispatch("counter", "where", null, "6"));
        assertEquals("md.callByMDNativie(\"6\",\"root\",null);", shadowOf(root).getLastEvaluatedJavascript());
    }

    @Test
    public void pageCallsAnswerByReturnOrCallbackFromAnyThread() {
        MDMainActivity main = AppHarness.launch(LaunchTest.QUIET);
        MDWebview root = AppHarness.rootWebview(main);
        // Drains the scripts the launch produced so later takeScripts calls hold only this test's.
        AppHarness.takeScripts();

        assertEquals("v", AppHarness.call(root, "setPrefs", "{\"key\":\"k\",\"value\":\"v\"}", null));
        assertEquals("v", AppHarness.call(root, "getPrefs", "{\"key\":\"k\"}", null));
        // canGoBack answers only through the callback; the root page cannot go back, so status is
        // false.
        assertNull(AppHarness.call(root, "canGoBack", null, "7"));
        assertEquals(List.of("md.callByMDNativie(\"7\",\"{\\\"status\\\":false}\",null);"), AppHarness.takeScripts());

        // A real WebView calls mdDispatcher on its own thread: the String comes back, the callback after.
        MDModuleManager dispatcher = (MDModuleManager) shadowOf(root).getJavascriptInterface("mdDispatcher");
        AtomicReference<String> answers = new AtomicReference<>();
        // Both calls run off the main thread as a real WebView's would; waitFor keeps idling the
        // main looper, so anything the dispatcher posts there can run meanwhile.
        new Thread(() -> answers.set(dispatcher.dispatch("md", "getPrefs", "{\"key\":\"k\"}", null)
                + "|" + dispatcher.dispatch("md", "canGoBack", null, "8"))).start();
        assertTrue(AppHarness.waitFor(() -> answers.get() != null, 3000));
        // "v|null": getPrefs's string is returned to the calling thread, while canGoBack returns
        // null and answers later by script.
        assertEquals("v|null", answers.get());
        assertEquals(List.of("md.callByMDNativie(\"8\",\"{\\\"status\\\":false}\",null);"), AppHarness.takeScripts());
    }

    @Test
    public void errorsGoToTheCallbackAndNothingIsReturned() {
        MDMainActivity main = AppHarness.launch(LaunchTest.QUIET);
        MDWebview root = AppHarness.rootWebview(main);
        MDModuleManager dispatcher = (MDModuleManager) shadowOf(root).getJavascriptInterface("mdDispatcher");
        AppHarness.takeScripts();

        // An unknown method on a known module, an unknown module, and getPrefs with null json,
        // which throws a NullPointerException, each report an error to their callback.
        assertNull(AppHarness.call(root, "nosuch", "{}", "1"));
        assertNull(dispatcher.dispatch("nomod", "getPrefs", "{}", "2"));
        assertNull("getPrefs() throws", AppHarness.call(root, "getPrefs", null, "3"));
        // With no callback id the failure is reported nowhere, which is why three scripts are
        // expected and not four.
        assertNull(AppHarness.call(root, "getPrefs", null, null));
        List<String> scripts = AppHarness.takeScripts();
        assertEquals(3, scripts.size());
        assertEquals("md.callByMDNativie(\"1\",null,\"{\\\"msg\\\":\\\"no method md.nosuch\\\"}\");", scripts.get(0));
        assertEquals("md.callByMDNativie(\"2\",null,\"{\\\"msg\\\":\\\"no method nomod.getPrefs\\\"}\");", scripts.get(1));
        assertTrue(scripts.get(2), scripts.get(2).startsWith(
                "md.callByMDNativie(\"3\",null,\"{\\\"msg\\\":\\\"md.getPrefs failed: java.lang.NullPointerException"));
    }

    @Test
    public void promptChannelConfirmsStringResultsAndCancelsTheRest() {
        MDMainActivity main = AppHarness.launch(LaunchTest.QUIET);
        MDWebview root = AppHarness.rootWebview(main);
        AppHarness.call(root, "setPrefs", "{\"key\":\"k\",\"value\":\"v\"}", null);
        AppHarness.takeScripts();

        // A method with a String result confirms the prompt with that value.
        JsPromptResult value = prompt(root, "{\"navObj\":\"md\",\"navMethod\":\"getPrefs\",\"param\":{\"key\":\"k\"}}");
        assertEquals("v", value.getStringResult());
        assertFalse(shadowOf(value).wasCancelled());
        // Methods that answer by callback cancel the prompt, and their answer comes as a script.
        assertTrue(shadowOf(prompt(root, "{\"navObj\":\"md\",\"navMethod\":\"canGoBack\",\"callback\":\"4\"}")).wasCancelled());
        // The unknown method also cancels the prompt; the single expected script shows that,
        // unlike dispatch, it sends no error script here.
        assertTrue(shadowOf(prompt(root, "{\"navObj\":\"md\",\"navMethod\":\"nosuch\",\"callback\":\"5\"}")).wasCancelled());
        assertEquals(List.of("md.callByMDNativie(\"4\",\"{\\\"status\\\":false}\",null);"), AppHarness.takeScripts());
    }

    @Test
    public void rawModuleGetsItsScriptAndItsMethodsAreDispatched() {
        ModuleInfo echo = new ModuleInfo();
        echo.className = Echo.class.getName();
        echo.name = "echo";
        echo.methods = Arrays.asList("echo", "later", "boom");
        MDMainActivity main = launchWith(echo);
        MDWebview root = AppHarness.rootWebview(main);
        // The module list makes the page receive a script defining window.echo, whose every method
        // forwards to md.mdp(module, method, arguments).
        assertTrue(AppHarness.takeScripts().contains("(function(window){var m = {};"
                + "m.echo=function(){return md.mdp('echo','echo',arguments)};"
                + "m.later=function(){return md.mdp('echo','later',arguments)};"
                + "m.boom=function(){return md.mdp('echo','boom',arguments)};window.echo= m;})(window)"));

        MDModuleManager dispatcher = (MDModuleManager) shadowOf(root).getJavascriptInterface("mdDispatcher");
        assertEquals("echo:{\"a\":1}", dispatcher.dispatch("echo", "echo", "{\"a\":1}", null));
        assertNull(dispatcher.dispatch("echo", "later", "{\"a\":2}", "9"));
        assertNull(dispatcher.dispatch("echo", "boom", null, "10"));
        AppHarness.idle();
        // The later callback and the error from boom arrive in call order; the exception's class
        // and message appear in msg.
        assertEquals(List.of("md.callByMDNativie(\"9\",\"{\\\"a\\\":2}\",null);",
                "md.callByMDNativie(\"10\",null,\"{\\\"msg\\\":\\\"echo.boom failed: java.lang.IllegalStateException: boom\\\"}\");"),
                AppHarness.takeScripts());
    }

    @Test
    public void pushStartEndsTheSplashOnLoadThenSchemeAndPushDataReachTheRootPage() {
        AppHarness.launch(LaunchTest.QUIET);
        Application app = RuntimeEnvironment.getApplication();
        // A second start of the main activity with action "jpush" and jpushData stands for a tap
        // on a push notification.
        MDMainActivity main = (MDMainActivity) AppHarness.start(new Intent(app, MDMainActivity.class)
                .setAction("jpush").putExtra("jpushData", "{\"id\":1}"));
        // The main activity first starts a covering splash, which the harness must start by hand.
        Activity cover = AppHarness.start(shadowOf(main).getNextStartedActivity());
        AppHarness.waitFor(() -> AppHarness.rootWebview(main) != null, 2000);
        MDWebview root = AppHarness.rootWebview(main);
        assertFalse("the splash covers the page while it loads", cover.isFinishing());
        AppHarness.takeScripts();

        // When the page finishes loading, its "loadingfinish" ends the splash, the page receives
        // its setmdpinfo values, and the push data follows.
        AppHarness.pageFinished(root);
        assertTrue("loadingfinish ends the splash (autoLaunch)", cover.isFinishing());
        List<String> scripts = AppHarness.takeScripts();
        // Each entry is a prefix of md.setmdpinfo("key","value"...): the window name root, width,
        // height, a null pageParam and an appParam string.
        for (String set : new String[]{"winName\",\"root", "winWidth\",\"", "winHeight\",\"", "pageParam\",null", "appParam\",\""}) {
            assertTrue(set, scripts.stream().anyMatch(s -> s.startsWith("md.setmdpinfo(\"" + set)));
        }
        // The push data is the last script, handed to nofifycationClicked as a quoted JSON string.
        assertEquals("nofifycationClicked(\"{\\\"id\\\":1}\");", scripts.get(scripts.size() - 1));

        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mdlife://open?id=7")));
        assertTrue(AppHarness.takeScripts().contains("md.setmdpinfo(\"appParam\",\"open?id=7\");"));
    }

    /** AppHarness.launch with the module list as the app would have read it from res/raw/module. */
    private static MDMainActivity launchWith(ModuleInfo module) {
        // Reset comes first because resetStatics clears mdModleInfos; the list must then be in
        // place before the splash starts the engine.
        AppHarness.resetStatics();
        AppHarness.setStatic(MDConfigLoad.class, "mdModleInfos", new ArrayList<>(List.of(module)));
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = AppHarness.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MDMainActivity main = (MDMainActivity) AppHarness.follow(splash, LaunchTest.QUIET);
        AppHarness.waitFor(() -> AppHarness.rootWebview(main) != null, 2000);
        AppHarness.pageFinished(AppHarness.rootWebview(main));
        return main;
    }

    private static JsPromptResult prompt(MDWebview webview, String json) {
        // The receiver does nothing; the shadow records whether the result was confirmed or
        // cancelled.
        JsPromptResult result = new JsPromptResult(r -> { });
        // onJsPrompt must return true, meaning the prefixed message was taken as a bridge call.
        assertTrue(shadowOf(webview).getWebChromeClient()
                .onJsPrompt(webview, webview.getUrl(), MDWebChromeClient.JS_PROMPT_PREFIX + json, "", result));
        // Lets answers posted to the main looper reach ScriptLog before the test reads them.
        AppHarness.idle();
        return result;
    }
}
