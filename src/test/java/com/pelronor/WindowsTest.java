package com.pelronor;

import android.app.Dialog;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.window.MDFragmentManager;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Windows, frames, frame groups, events, dialogs, page history, the back key and swipe-back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class WindowsTest {

    MDMainActivity main;
    MDFragmentManager windows;
    MDWebview root;

    @Before
    public void launch() {
        main = AppHarness.launch(LaunchTest.QUIET);
        windows = main.getMdFragmentManager();
        root = AppHarness.rootWebview(main);
        AppHarness.takeScripts();
    }

    @After
    public void orientationOff() {
        MDConstants.ORIENTATION = false;
    }

    /** A page's openWin; the new window's page is loaded and ready (window.md). */
    MDWebview openWin(MDWebview from, String name) {
        call(from, "openWin", "{\"name\":\"" + name + "\",\"url\":\"" + name + ".html\"}");
        MDWebview page = windows.findWindowFragment(name).getMainWebview();
        AppHarness.pageFinished(page);
        return page;
    }

    MDWebview openFrame(MDWebview from, String json) {
        call(from, "openFrame", json);
        String name = json.replaceAll(".*\"name\":\"(\\w*)\".*", "$1");
        MDWebview page = from.getMDWindow().getFrames().get(name).getMdWebview();
        AppHarness.pageFinished(page);
        return page;
    }

    static String call(MDWebview page, String method, String json) {
        return AppHarness.call(page, method, json, "1");
    }

    /** The window names on the back stack, bottom first; a hidden window's name is bracketed. */
    String stack() {
        FragmentManager fm = main.getSupportFragmentManager();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            MDWindow window = windows.findWindowFragment(fm.getBackStackEntryAt(i).getName());
            String name = fm.getBackStackEntryAt(i).getName();
            names.add(window == null ? "-" + name : window.isHidden() ? "(" + name + ")" : name);
        }
        return String.join(" ", names);
    }

    /** What went back to pages since the last look: callbacks and scripts, not the injected md or its load scripts. */
    static String back() {
        List<String> short_ = new ArrayList<>();
        for (String s : AppHarness.takeScripts()) {
            if (!s.contains("setmdpinfo") && !s.contains("window.md = m") && !s.contains("window.onViewCreate") && !s.contains("window.onViewOpen")) short_.add(s);
        }
        return String.join(" ", short_);
    }

    static String callback(String id, String data) {
        return "md.callByMDNativie(\"" + id + "\"," + (data == null ? "null" : "\"" + data.replace("\"", "\\\"") + "\"") + ",null);";
    }

    static String children(ViewGroup container) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            names.add((v instanceof MDBrowser ? ((MDBrowser) v).getMdWebview().getName() : "pager")
                    + (v.getVisibility() == View.VISIBLE ? "" : "(gone)"));
        }
        return String.join(" ", names);
    }

    @Test
    public void windowsOpenOverEachOtherAndClose() {
        MDWebview a = openWin(root, "a");
        assertTrue(a.getUrl().endsWith("/widget/a.html"));
        assertTrue(AppHarness.takeScripts().contains("md.setmdpinfo(\"winName\",\"a\");"));
        openWin(openWin(a, "b"), "c");
        assertEquals("(root) (a) (b) c", stack());
        assertEquals("c", windows.getTopWindowName());

        call(a, "openWin", "{\"name\":\"\",\"url\":\"x.html\"}");
        call(a, "closeToWin", "{\"name\":\"nope\"}");
        call(a, "closeWin", "{\"name\":\"nope\"}");
        assertEquals("an empty or unknown name changes nothing", "(root) (a) (b) c", stack());

        call(a, "closeWin", "");
        assertEquals("a window beneath closes in place", "(root) -a (b) c", stack());
        call(windows.findWindowFragment("c").getMainWebview(), "closeWin", null);
        assertEquals("the top closes; the window beneath it is shown", "(root) -a b", stack());
        call(root, "closeWin", null);
        assertEquals("the root window stays", "(root) -a b", stack());

        MDWebview inflated = new MDWebview(main, Robolectric.buildAttributeSet().build());
        assertTrue("a page view from a layout gets its bridge", shadowOf(inflated).getJavascriptInterface("mdDispatcher") != null);
    }

    @Test
    public void closeToWinClosesEveryWindowAboveTheNamedOne() {
        openWin(openWin(openWin(root, "a"), "b"), "c");
        call(windows.findWindowFragment("c").getMainWebview(), "closeToWin", "{\"name\":\"a\"}");
        assertEquals("(root) a", stack());
        assertNull(windows.findWindowFragment("b"));
        assertTrue(back().contains("if(window.onViewClose){window.onViewClose();}"));
        call(openWin(windows.findWindowFragment("a").getMainWebview(), "d"), "closeToWin", "{\"name\":\"root\"}");
        assertEquals("root", stack());

        MDWebview item = openWin(openWin(openWin(root, "home"), "list"), "item");
        call(item, "closeWin", "{\"name\":\"home\"}");
        call(item, "closeToWin", "{\"name\":\"home\"}");
        assertEquals("a window already closed is no longer a target", "(root) -home (list) item", stack());
    }

    @Test
    public void windowAttributesAndScreenOrientation() {
        MDWebview a = openWin(root, "a");
        call(a, "setWinAttr", "{\"vScrollBarEnabled\":false,\"bgColor\":\"#ff0000\"}");
        assertFalse(a.isVerticalScrollBarEnabled());
        assertEquals(0xffff0000, ((android.graphics.drawable.ColorDrawable) a.getMdBrowser().getBackground()).getColor());

        call(a, "setScreenOrientation", "{\"orientation\":\"landscapeRight\"}");
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
        call(a, "setScreenOrientation", "");
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
        call(a, "closeWin", null);
        assertEquals("the root window's orientation (config.json) comes back",
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void framesOpenInTheirRectsAndMove() {
        MDWindow window = root.getMDWindow();
        ViewGroup container = (ViewGroup) window.getMainMDBrowser().getParent();
        MDWebview f1 = openFrame(root, "{\"name\":\"f1\",\"url\":\"f1.html\",\"rect\":{\"x\":10,\"y\":20,\"w\":100,\"h\":50}}");
        assertTrue(f1.getUrl().endsWith("/widget/f1.html"));
        List<String> vars = AppHarness.takeScripts();
        assertTrue(vars.contains("md.setmdpinfo(\"frameName\",\"f1\");"));
        assertTrue(vars.contains("md.setmdpinfo(\"winName\",\"root\");"));
        assertTrue(vars.contains("md.setmdpinfo(\"frameWidth\",\"100\");"));
        openFrame(f1, "{\"name\":\"f2\",\"url\":\"f2.html\"}");
        call(root, "openFrame", "{\"name\":\"\",\"url\":\"f3.html\"}");
        assertEquals("root f1 f2", children(container));

        call(f1, "bringFrameToFront", "{\"from\":\"f1\"}");
        assertEquals("root f2 f1", children(container));
        call(f1, "sendFrameToBack", "{\"from\":\"f1\"}");
        assertEquals("root f1 f2", children(container));
        call(root, "setFrameAttr", "{\"name\":\"f1\",\"hidden\":true,\"rect\":{\"x\":0,\"y\":0,\"w\":30,\"h\":40}}");
        assertEquals("root f1(gone) f2", children(container));
        assertEquals(40, window.getFrames().get("f1").getLayoutParams().height);

        AppHarness.takeScripts();
        AppHarness.call(root, "doFrameAnimation", "{\"name\":\"f2\",\"duration\":10,\"alpha\":0.5,\"translation\":{\"x\":10,\"y\":0}}", "7");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(0.5f, window.getFrames().get("f2").getAlpha(), 0.001);
        assertEquals("the page that asked hears the end", callback("7", null), back());

        call(root, "closeFrame", "{\"name\":\"nope\"}");
        call(f1, "closeFrame", null);
        assertEquals("a frame closes itself", "root f2", children(container));
        assertEquals("if(window.onViewClose){window.onViewClose();} if(window.onViewDestroy){window.onViewDestroy();}", back());
        AppHarness.idle();
        assertTrue(shadowOf(f1).wasDestroyCalled());
    }

    @Test
    public void frameGroupsPageTheirFramesAndTellTheCaller() {
        MDWindow window = root.getMDWindow();
        ViewGroup container = (ViewGroup) window.getMainMDBrowser().getParent();
        AppHarness.call(root, "openFrameGroup", "{\"name\":\"g\",\"index\":1,\"rect\":{\"x\":0,\"y\":50,\"w\":-1,\"h\":200},"
                + "\"frames\":[{\"name\":\"g0\",\"url\":\"g0.html\"},{\"name\":\"g1\",\"url\":\"g1.html\"},{\"name\":\"g2\",\"url\":\"g2.html\"}]}", "9");
        assertEquals(callback("9", "{\"name\":\"g1\",\"index\":1}"), back());
        assertEquals("root pager", children(container));
        MDWebview g1 = window.getFrameGroups().get("g").get("g1").getMdWebview();
        AppHarness.pageFinished(g1);
        assertTrue(g1.getUrl().endsWith("/widget/g1.html"));
        assertTrue(AppHarness.takeScripts().contains("md.setmdpinfo(\"frameName\",\"g1\");"));
        AppHarness.call(root, "openFrameGroup", "{\"name\":\"\",\"frames\":[{\"name\":\"x\",\"url\":\"x.html\"}]}", "10");
        assertEquals("[g]", window.getFrameGroups().keySet().toString());

        call(root, "setFrameGroupIndex", "{\"name\":\"g\",\"index\":2}");
        assertEquals(callback("9", "{\"name\":\"g2\",\"index\":2}"), back());
        call(root, "setFrameGroupAttr", "{\"name\":\"g\",\"hidden\":true}");
        assertEquals("root pager(gone)", children(container));
        call(root, "closeFrameGroup", "{\"name\":\"g\"}");
        assertEquals("root", children(container));
        assertTrue(window.getFrameGroups().isEmpty());
        assertEquals(3, back().split("onViewDestroy\\(\\);}").length);
    }

    @Test
    public void eventsReachOnlyTheirListenersAndScriptsTheNamedPage() {
        MDWebview f1 = openFrame(root, "{\"name\":\"f1\",\"url\":\"f1.html\"}");
        MDWebview a = openWin(root, "a");
        AppHarness.call(root, "addEventListener", "{\"name\":\"ev\"}", "11");
        AppHarness.call(f1, "addEventListener", "{\"name\":\"other\"}", "12");
        AppHarness.call(a, "addEventListener", "{\"name\":\"\"}", "13");
        assertEquals("[\"ev\"]", AppHarness.call(root, "getEventList", null, null));
        assertEquals("[\"ev\"]", AppHarness.call(a, "getEventList", "{\"name\":\"root\"}", null));
        assertEquals("[\"other\"]", AppHarness.call(a, "getEventList", "{\"name\":\"root\",\"frameName\":\"f1\"}", null));
        assertEquals("[]", AppHarness.call(a, "getEventList", "{\"name\":\"nope\"}", null));
        assertNull(AppHarness.call(a, "getEventList", null, "14"));
        back();

        call(a, "sendEvent", "{\"name\":\"ev\",\"extra\":{\"k\":1}}");
        assertEquals(callback("11", "{\"k\":1}"), back());
        call(a, "sendEvent", "{\"name\":\"shake\"}");
        call(a, "sendEvent", "{\"name\":\"\"}");
        call(root, "removeEventListener", "{\"name\":\"ev\"}");
        call(a, "sendEvent", "{\"name\":\"ev\"}");
        assertEquals("system events and removed listeners hear nothing", "", back());

        call(a, "execScript", "{\"name\":\"root\",\"script\":\"x=1\"}");
        call(a, "execScript", "{\"name\":\"root\",\"frameName\":\"f1\",\"script\":\"y=2\"}");
        call(a, "execScript", "{\"name\":\"nope\",\"script\":\"z=3\"}");
        call(a, "execScript", "{\"script\":\"z=4\"}");
        assertEquals("x=1 y=2", back());
    }

    @Test
    public void dialogsAnswerWithTheButtonAndText() {
        MDWebview a = openWin(root, "a");
        call(a, "alert", "{\"title\":\"T\",\"msg\":\"M\",\"buttons\":[\"OK\"]}");
        assertEquals("T | M | OK", AppHarness.dialogText());
        AppHarness.click(ShadowDialog.getLatestDialog(), "OK");

        AppHarness.call(a, "confirm", "{\"title\":\"Q\",\"buttons\":[\"No\",\"Maybe\",\"Yes\"]}", "21");
        assertEquals("the neutral button stands first", "Q | Maybe | No | Yes", AppHarness.dialogText());
        AppHarness.click(ShadowDialog.getLatestDialog(), "Yes");
        assertNull(AppHarness.dialogText());
        assertEquals(callback("21", "{\"buttonIndex\":3}"), back());

        AppHarness.call(a, "prompt", "{\"title\":\"P\",\"text\":\"abc\"}", "22");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("P | abc | 取消 | 确定", AppHarness.dialogText());
        editText(prompt.getWindow().getDecorView()).setText("typed");
        AppHarness.click(prompt, "确定");
        assertEquals(callback("22", "{\"buttonIndex\":2,\"text\":\"typed\"}"), back());

        DialogQueue queue = new DialogQueue();
        queue.showAlert(alert("first"), main, true);
        Dialog first = ShadowDialog.getLatestDialog();
        queue.clearDialogs();
        queue.showAlert(alert("second"), main, true);
        first.dismiss();
        AppHarness.idle();
        queue.showAlert(alert("third"), main, true);
        assertEquals("a cleared dialog's close leaves the queue as it is", "second | 确定", AppHarness.dialogText());
        AppHarness.click(ShadowDialog.getLatestDialog(), "确定");
        assertEquals("third | 确定", AppHarness.dialogText());
    }

    static UIAlertParam alert(String title) {
        UIAlertParam param = new UIAlertParam();
        param.title = title;
        return param;
    }

    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A link followed in the page: Robolectric's WebView records no history of its own loads. */
    static void follow(MDWebview page, String url) {
        if (!page.canGoBack() && !page.canGoForward()) shadowOf(page).pushEntryToHistory(page.getUrl());
        shadowOf(page).pushEntryToHistory(url);
    }

    @Test
    public void pageHistoryByNameOrOfTheCaller() {
        MDWebview f1 = openFrame(root, "{\"name\":\"f1\",\"url\":\"f1.html\"}");
        String first = f1.getUrl();
        follow(f1, "file:///f1b.html");
        AppHarness.call(root, "canGoBack", "{\"name\":\"f1\"}", "3");
        AppHarness.call(root, "canGoBack", null, "4");
        AppHarness.call(root, "canGoBack", "{\"name\":\"nope\"}", "5");
        assertEquals(callback("3", "{\"status\":true}") + " " + callback("4", "{\"status\":false}")
                + " " + callback("5", "{\"status\":false}"), back());
        call(root, "goBack", "{\"name\":\"f1\"}");
        assertEquals(first, f1.getUrl());
        AppHarness.call(root, "canGoForward", "{\"name\":\"f1\"}", "6");
        assertEquals(callback("6", "{\"status\":true}"), back());
        call(root, "goForward", "{\"name\":\"f1\"}");
        assertEquals("file:///f1b.html", f1.getUrl());
        call(f1, "goBack", "{\"name\":\"nope\"}");
        assertEquals("an unknown name goes back in the calling page", first, f1.getUrl());
        call(f1, "goForward", null);
        AppHarness.call(f1, "canGoForward", null, "8");
        assertEquals("file:///f1b.html", f1.getUrl());
        assertEquals(callback("8", "{\"status\":false}"), back());
    }

    void backKey() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHarness.idle();
    }

    @Test
    public void backKeyWalksPageHistoryThenWindowsThenExitsOnASecondPress() {
        View photos = new View(main);
        windows.getTopWindowFragment().insertViewToCurWindow(photos, new FrameLayout.LayoutParams(1, 1));
        MDModlueUtil.PHOTOBROWSER_VIEW = photos;
        int pooled = WebViewPool.getInstance().pool.size();
        main.onBackPressed();
        assertNull("an open photo viewer closes first", photos.getParent());
        assertEquals("and takes no page view from the pool", pooled, WebViewPool.getInstance().pool.size());

        MDWebview a = openWin(root, "a");
        String first = a.getUrl();
        follow(a, "file:///a2.html");
        follow(root, "file:///r2.html");
        backKey();
        assertEquals("a", windows.getTopWindowName());
        assertEquals(first, a.getUrl());
        backKey();
        assertEquals("root", stack());
        backKey();
        assertTrue(root.getUrl().endsWith("/widget/index.html"));
        backKey();
        assertFalse(main.isFinishing());
        assertEquals("再按一次返回退出程序", ShadowToast.getTextOfLatestToast());
        backKey();
        assertTrue(main.isFinishing());
    }

    /** Drags from x 5 to toX on the window's swipe layout and lets go. */
    static void swipe(MDWindow window, float toX) {
        View layout = window.getSwipeBackLayout();
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void swipeFromTheEdgeClosesTheWindowPastAThird() {
        MDWebview a = openWin(root, "a");
        MDWindow window = windows.findWindowFragment("a");
        back();
        swipe(window, 80);
        AppHarness.idle();
        assertEquals("a short drag springs back", "(root) a", stack());
        call(a, "setWinAttr", "{\"slidBackEnabled\":false}");
        swipe(window, 250);
        AppHarness.idle();
        assertEquals("(root) a", stack());
        call(a, "setWinAttr", "{\"slidBackEnabled\":true}");

        swipe(window, 250);
        assertEquals("root", stack());
        assertFalse("its pages hear the close before they are freed", shadowOf(a).wasDestroyCalled());
        assertEquals("if(window.onViewClose){window.onViewClose();} if(window.onViewDestroy){window.onViewDestroy();}", back());
        assertTrue(shadowOf(a).wasDestroyCalled());
        swipe(root.getMDWindow(), 250);
        assertEquals("the root window has nothing beneath it", "root", stack());
    }

    /** Drags down from y 100 to 300 on the page's browser; the web view's offset before the finger lifts. */
    static float pull(MDWebview page) {
        View browser = page.getMdBrowser();
        long t = android.os.SystemClock.uptimeMillis();
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 200, 0));
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 300, 0));
        float moved = page.getTranslationY();
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 300, 0));
        android.os.SystemClock.sleep(400);
        AppHarness.idle();
        return moved;
    }

    @Test
    public void bouncesLetThePageBePulledAtItsTop() {
        call(root, "openWin", "{\"name\":\"a\",\"url\":\"a.html\",\"bounces\":true}");
        MDWebview a = windows.findWindowFragment("a").getMainWebview();
        assertEquals("the page follows the finger, damped", 100f, pull(a), 0.01f);
        assertEquals("and springs back when it lifts", 0f, a.getTranslationY(), 0.01f);

        MDWebview b = openWin(a, "b");
        assertEquals("no pull without bounces", 0f, pull(b), 0.01f);
    }
}
