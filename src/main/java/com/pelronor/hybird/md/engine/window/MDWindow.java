/*
 * A window fragment: a main web view, built from windowParam, fills a container, and named frames
 * and pagers of frame groups are stacked over it. The container is placed inside the frame
 * returned by onCreateView once the activity exists, wrapped by attachToSwipeBack. Bridge calls
 * find their target page by name, first in this window and then through mdFragmentManager in other
 * windows. Every web view comes from WebViewPool. When the view is destroyed, a frame closes or a
 * group closes, its pages get the close and destroy scripts, and they are cleared on a later
 * main-loop turn. windowParam must be set before onCreateView runs.
 */
package com.pelronor.hybird.md.engine.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.pelronor.DialogHelper;
import com.pelronor.DialogQueue;
import com.pelronor.MDJsInjector;
import com.pelronor.ScriptInjector;
import com.pelronor.WebViewCacheUtil;
import com.pelronor.WebViewPool;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A window: its main web view fills it; frames and frame groups lie over it in their rects.
 */
public class MDWindow extends MDFragment {

    /**
     * Read by onCreateView, so it must be assigned before the fragment is added. It is not kept in
     * the arguments, which hold only the request code.
     */
    WindowParam windowParam;
    /**
     * Taken once in onCreate from a static, so later changes to that static leave this window's
     * own close animation as it was.
     */
    private WindowParam.Animation mAnimation;
    /**
     * The main browser is child 0, and frames, pagers and inserted views follow in the order they
     * were added. sendFrameToBack depends on child 0 being the main browser.
     */
    private FrameLayout mContainer;
    private MDBrowser mainBrowser;
    /**
     * Keyed by frame name. Browsers of frame groups are not in this map, so the frame methods
     * never reach them.
     */
    private HashMap<String, MDBrowser> frames = new HashMap<String, MDBrowser>();
    private HashMap<String, HashMap<String, MDBrowser>> frameGroups = new HashMap<String, HashMap<String, MDBrowser>>();
    /**
     * Shares its keys with frameGroups: the two are filled and emptied together.
     */
    private HashMap<String, ViewPager> groupPagers = new HashMap<String, ViewPager>();
    /**
     * A HashSet, so a module registered twice before one result is called only once.
     */
    private HashSet<MDModule> onResultModules = new HashSet<MDModule>();
    private DialogQueue dialogQueue = new DialogQueue();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnimation = MDAnimation.currentWindowAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = new FrameLayout(mActivity);
        // A null rect gives the main browser the default rect at the container's origin.
        mainBrowser = createBrowser(windowParam, null, true);
        mContainer.addView(mainBrowser, rectParams(null));
        // The content goes into the swipe layout, which exists only from onActivityCreated on.
        return new FrameLayout(mActivity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // After super, getView() is the empty frame from onCreateView, and the wrapped container
        // becomes its child.
        super.onActivityCreated(savedInstanceState);
        ((ViewGroup) getView()).addView(attachToSwipeBack(mContainer));
    }

    @Override
    public void onDestroyView() {
        // Runs before super, while all pages, including those of frames and groups, are still
        // listed.
        closeWebviews(getWebviews());
        super.onDestroyView();
    }

    /**
     * Only this window's own opening and closing are animated, as its WindowParam asked.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening this window gives TRANSIT_FRAGMENT_OPEN with enter true. Popping it gives
        // TRANSIT_FRAGMENT_CLOSE with enter false. Every other case, such as the window hidden
        // beneath, gets the default.
        boolean open = transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter;
        boolean close = transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter;
        // While isLocking() is true, or when no animation type is set, the framework default is
        // used.
        if (isLocking() || mAnimation == null || "none".equals(mAnimation.type) || !(open || close)) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        Animation animation;
        if ("fade".equals(mAnimation.type)) {
            animation = open ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
        } else {
            // With no known subtype the window slides in from the right: x = 1 is one own width.
            float x = 1, y = 0;
            if ("from_left".equals(mAnimation.subType)) {
                x = -1;
            } else if ("from_top".equals(mAnimation.subType) || "from_bottom".equals(mAnimation.subType)) {
                x = 0;
                y = "from_top".equals(mAnimation.subType) ? -1 : 1;
            }
            int self = Animation.RELATIVE_TO_SELF;
            // For example, from_bottom opens from (0, one height down) to (0, 0) and closes the
            // opposite way.
            animation = open ? new TranslateAnimation(self, x, self, 0, self, y, self, 0)
                    : new TranslateAnimation(self, 0, self, x, self, 0, self, y);
        }
        animation.setDuration(mAnimation.duration);
        return animation;
    }

    /**
     * A back press first walks this window's page history.
     */
    @Override
    public boolean onBackPressedSupport() {
        MDWebview webview = getMainWebview();
        // Returning false leaves the back press to the caller.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return false;
    }

    public MDWebview getMainWebview() {
        // Null before onCreateView has built the main browser.
        return mainBrowser == null ? null : mainBrowser.getMdWebview();
    }

    public MDBrowser getMainMDBrowser() {
        return mainBrowser;
    }

    public HashMap<String, MDBrowser> getFrames() {
        return frames;
    }

    public HashMap<String, HashMap<String, MDBrowser>> getFrameGroups() {
        return frameGroups;
    }

    /**
     * @return the main web view, then those of the frames and of the frame groups
     */
    public List<MDWebview> getWebviews() {
        // A new list on each call. Frames and groups come in HashMap order, which is not fixed.
        List<MDWebview> webviews = new ArrayList<MDWebview>();
        if (mainBrowser != null) {
            webviews.add(mainBrowser.getMdWebview());
        }
        for (MDBrowser browser : frames.values()) {
            webviews.add(browser.getMdWebview());
        }
        for (HashMap<String, MDBrowser> group : frameGroups.values()) {
            for (MDBrowser browser : group.values()) {
                webviews.add(browser.getMdWebview());
            }
        }
        return webviews;
    }

    private MDBrowser createBrowser(WindowParam param, WindowParam.Rect rect, boolean window) {
        MDWebview webview = WebViewPool.getInstance().acquire(this);
        MDBrowser browser = new MDBrowser(mActivity, webview);
        webview.setName(param.name);
        webview.setWindow(window);
        webview.setPageParams(param.mdpageParams);
        FrameLayout.LayoutParams lp = rectParams(rect);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A negative width or height is a MATCH_PARENT size, so the screen size minus the margin
        // is used. For example, a 1080 px screen with x = 10 dp at density 3 gives 1080 - 30 =
        // 1050.
        webview.setFrameWidth(lp.width < 0 ? dm.widthPixels - lp.leftMargin : lp.width);
        webview.setFrameHeight(lp.height < 0 ? dm.heightPixels - lp.topMargin : lp.height);
        webview.setWebivewInfo(param);
        webview.loadUrl(param.realUrl);
        return browser;
    }

    private FrameLayout.LayoutParams rectParams(WindowParam.Rect rect) {
        if (rect == null) {
            rect = new WindowParam.Rect();
        }
        // A negative w or h fills the parent. For example, w = 100 at density 2 gives 200 px.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.w < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(rect.w),
                rect.h < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(rect.h));
        lp.leftMargin = dp(rect.x);
        lp.topMargin = dp(rect.y);
        return lp;
    }

    private int dp(float value) {
        return DensityUtil.dip2px(mActivity, value);
    }

    /**
     * Runs the pages' onViewClose and onViewDestroy, then destroys the web views after them.
     */
    private void closeWebviews(final List<MDWebview> webviews) {
        for (MDWebview webview : webviews) {
            ScriptInjector.inject(webview, MDJsInjector.viewCloseScript);
            ScriptInjector.inject(webview, MDJsInjector.viewDestroyScript);
        }
        // Clearing is posted to the main looper, so it runs on a later turn, after the scripts
        // have been handed to the pages. The runnable keeps the list, and each caller passes a
        // list built for that call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (MDWebview webview : webviews) {
                    WebViewCacheUtil.clearWebView(webview);
                }
            }
        });
    }

    /**
     * @return the page of this window named name: its own or a frame's, or null
     */
    private MDWebview findPage(String name) {
        // The first match in getWebviews order wins, so the main page comes before a frame with
        // the same name.
        for (MDWebview webview : getWebviews()) {
            if (TextUtils.equals(name, webview.getName())) {
                return webview;
            }
        }
        return null;
    }

    /**
     * @return the frame named frame of the window named win (this one when empty), or that
     * window's own page when frame is empty; null when either is missing
     */
    private MDWebview findPage(String win, String frame) {
        // findWindowFragment finds only windows that are still added, so a window closed out of
        // order gives null.
        MDWindow window = TextUtils.isEmpty(win) ? this : mdFragmentManager.findWindowFragment(win);
        if (window == null) {
            return null;
        }
        return TextUtils.isEmpty(frame) ? window.getMainWebview() : window.findPage(frame);
    }

    /**
     * @return a page of this window, or else the window, named name
     */
    private MDWebview findNamed(String name) {
        // For example, if "home" names no page here, this returns the main page of the window
        // "home", if one is open.
        MDWebview webview = findPage(name);
        return webview != null ? webview : findPage(name, null);
    }

    public void insertViewToCurWindow(View view, FrameLayout.LayoutParams lp) {
        // Added last, so it lies above every frame and pager already present.
        mContainer.addView(view, lp);
    }

    /**
     * Puts the view over the page named fixedOn, or over the window's own page.
     */
    public void insertViewToWebview(View view, FrameLayout.LayoutParams lp, String fixedOn) {
        // With no match, including a null fixedOn, the view goes over the main browser.
        MDWebview webview = findPage(fixedOn);
        (webview == null ? mainBrowser : webview.getMdBrowser()).addView(view, lp);
    }

    public void removeViewFromCurWindow(View view) {
        // A view that is not attached is left as it is.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void dispatchEvnets(String event, String extra) {
        // Reaches every window, not only this one.
        mdFragmentManager.dispatchEvent(event, extra);
    }

    public String getEventsLisener(String win, String frame) {
        MDWebview webview = findPage(win, frame);
        // "[]" gives the caller an empty JSON list when no page is found.
        return webview == null ? "[]" : webview.getEventListeners();
    }

    public void execScript(String win, String frame, String script) {
        MDWebview webview = findPage(win, frame);
        if (webview != null) {
            ScriptInjector.inject(webview, script);
        }
    }

    public void registerFragmetForResult(MDModule module) {
        onResultModules.add(module);
    }

    public void registerAcitvityForResult(MDModule module) {
        mActivity.registerAcitvityForResult(module);
    }

    /**
     * Hands the result to the modules registered before the launch, once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every registered module gets the result, whatever the request code.
        for (MDModule module : onResultModules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
        onResultModules.clear();
    }

    public void alert(UIAlertParam param, Context context) {
        // A null param shows the default alert.
        dialogQueue.showAlert(param == null ? new UIAlertParam() : param, context, true);
    }

    public void confirm(UIAlertParam param, Context context, DialogHelper.ButtonCallback callback) {
        dialogQueue.showAlertWithCallback(param == null ? new UIAlertParam() : param, context, callback, true);
    }

    public void prompt(UIPromptParam param, Context context, DialogHelper.ButtonCallback callback, TextWatcher watcher) {
        dialogQueue.showPrompt(param == null ? new UIPromptParam() : param, context, callback, watcher, true);
    }

    public boolean canGoBack(String name) {
        MDWebview webview = findNamed(name);
        return webview != null && webview.canGoBack();
    }

    /**
     * Goes back in the page named name, or in the calling page when there is none.
     */
    public void goBack(String name, MDWebview caller) {
        // With no match, the caller's own history is used, so caller must not be null then.
        MDWebview webview = findNamed(name);
        (webview == null ? caller : webview).goBack();
    }

    public boolean canGoForward(String name) {
        MDWebview webview = findNamed(name);
        return webview != null && webview.canGoForward();
    }

    public void goForward(String name) {
        MDWebview webview = findNamed(name);
        if (webview != null) {
            webview.goForward();
        }
    }

    public void popToWindow(String json) {
        if (!TextUtils.isEmpty(json)) {
            // A missing "name" key gives null, which popTo ignores.
            popTo(MDGsonUtil.jsonToMap(json).get("name"));
        }
    }

    /**
     * Closes every window above the named one; an empty or unknown name changes nothing.
     */
    @Override
    public void popTo(String tag) {
        if (!TextUtils.isEmpty(tag) && mdFragmentManager.findWindowFragment(tag) != null) {
            // With flags 0, the entries above the named one are popped and the named one stays.
            // Each entry is named by its window name.
            getFragmentManager().popBackStackImmediate(tag, 0);
        }
    }

    /**
     * Closes the named window, or this one without a name. The root window stays.
     */
    public void closeWindow(WindowParam param) {
        // A null param or empty name targets this window. An unknown name gives null and returns.
        MDWindow window = param == null || TextUtils.isEmpty(param.name) ? this : mdFragmentManager.findWindowFragment(param.name);
        if (window == null || "root".equals(window.getTag())) {
            return;
        }
        // The top window closes through back(), which also pops hidden windows beneath. A lower
        // window is removed by a plain transaction, and its back stack entry stays until back()
        // pops through it.
        if (window == mdFragmentManager.getTopWindowFragment()) {
            mdFragmentManager.back();
        } else {
            getFragmentManager().beginTransaction().remove(window).commit();
        }
    }

    public void setWinAttr(JSONObject attr) {
        // Applies to the main page only.
        getMainWebview().setWebviewAttr(attr);
    }

    /**
     * Opens the frame, or brings it to the front when it is open.
     */
    public void openFrame(WindowParam param) {
        // Reopening an open frame keeps its URL and rect and only raises it and updates hidden.
        MDBrowser browser = frames.get(param.name);
        if (browser == null) {
            browser = createBrowser(param, param.rect, false);
            frames.put(param.name, browser);
            mContainer.addView(browser, rectParams(param.rect));
        } else {
            browser.bringToFront();
        }
        browser.setVisibility(param.hidden ? View.GONE : View.VISIBLE);
    }

    public void setFrameAttr(WindowParam param, JSONObject attr) {
        MDBrowser browser = frames.get(param.name);
        if (browser == null) {
            return;
        }
        // Only the keys present in attr are taken from param.
        if (attr.has("rect")) {
            browser.setLayoutParams(rectParams(param.rect));
        }
        if (attr.has("hidden")) {
            browser.setVisibility(param.hidden ? View.GONE : View.VISIBLE);
        }
        if (attr.has("pageParam")) {
            browser.getMdWebview().setPageParams(param.mdpageParams);
        }
        browser.getMdWebview().setWebviewAttr(attr);
    }

    /**
     * Animates the frame from where it is; the window's page is called back at the end.
     */
    public void doFrameAnimation(FrameAnimation animation, final String callbackId) {
        MDBrowser browser = frames.get(animation.name);
        if (browser == null) {
            return;
        }
        List<PropertyValuesHolder> values = new ArrayList<PropertyValuesHolder>();
        // Null properties are skipped. Each value is an end point, reached from the view's current
        // value.
        if (animation.alpha != null) {
            values.add(PropertyValuesHolder.ofFloat(View.ALPHA, animation.alpha));
        }
        if (animation.rotation != null) {
            values.add(PropertyValuesHolder.ofFloat(View.ROTATION, animation.rotation));
        }
        if (animation.translation != null) {
            // Translation is in dp: 50 at density 2 is 100 px.
            values.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dp(animation.translation.x)));
            values.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dp(animation.translation.y)));
        }
        if (animation.scale != null) {
            values.add(PropertyValuesHolder.ofFloat(View.SCALE_X, animation.scale.x));
            values.add(PropertyValuesHolder.ofFloat(View.SCALE_Y, animation.scale.y));
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(browser, values.toArray(new PropertyValuesHolder[0]));
        animator.setDuration(animation.duration);
        animator.setStartDelay(animation.delay);
        animator.setRepeatCount(animation.repeatCount);
        // When autoreverse is set, each repeat runs backward, and repeatCount counts the extra
        // runs.
        animator.setRepeatMode(animation.autoreverse ? ValueAnimator.REVERSE : ValueAnimator.RESTART);
        // Ease in-out is the default for an unknown or null curve.
        TimeInterpolator curve = new AccelerateDecelerateInterpolator();
        if ("ease_in".equals(animation.curve)) {
            curve = new AccelerateInterpolator();
        } else if ("ease_out".equals(animation.curve)) {
            curve = new DecelerateInterpolator();
        } else if ("linear".equals(animation.curve)) {
            curve = new LinearInterpolator();
        }
        animator.setInterpolator(curve);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                // The main page is called once, when the animator ends after its repeats,
                // whichever page asked for the animation.
                getMainWebview().excuteCallback(info);
            }
        });
        animator.start();
    }

    /**
     * Puts the frame from above the frame named to, or on top of all.
     */
    public void bringFrameToFront(String from, String to) {
        MDBrowser browser = frames.get(from);
        MDBrowser target = frames.get(to);
        if (browser == null) {
            return;
        }
        if (target == null) {
            // With no frame named to, the browser goes above every child, pagers and inserted
            // views included.
            browser.bringToFront();
        } else {
            mContainer.removeView(browser);
            // The index is taken after the removal. For [main, A, B, C], bringing A above C
            // removes A, finds C at 2 and inserts at 3, giving [main, B, C, A].
            mContainer.addView(browser, mContainer.indexOfChild(target) + 1);
        }
    }

    /**
     * Puts the frame from below the frame named to, or below all frames (still above the
     * window's own page, the first child).
     */
    public void sendFrameToBack(String from, String to) {
        MDBrowser browser = frames.get(from);
        MDBrowser target = frames.get(to);
        if (browser == null) {
            return;
        }
        mContainer.removeView(browser);
        // For [main, A, B, C], sending C behind A gives [main, C, A, B]. With no target, index 1
        // puts it just above the main browser.
        mContainer.addView(browser, target == null ? 1 : mContainer.indexOfChild(target));
    }

    public void closeFrame(String name) {
        // Taken out of the map first. An unknown name does nothing.
        MDBrowser browser = frames.remove(name);
        if (browser != null) {
            List<MDWebview> webviews = new ArrayList<MDWebview>();
            webviews.add(browser.getMdWebview());
            closeWebviews(webviews);
            mContainer.removeView(browser);
        }
    }

    /**
     * Opens the group's frames side by side in a pager at the group's rect. The page named
     * webviewName is called back with the name and index of each frame that becomes current.
     */
    public void openFrameGroup(final WindowParam param, String webviewName, final String callbackId) {
        // Reopening an open group changes nothing, not even its index or rect.
        if (TextUtils.isEmpty(param.name) || param.frames == null || frameGroups.containsKey(param.name)) {
            return;
        }
        // When no page has this name, caller is null and no page changes are reported.
        final MDWebview caller = findPage(webviewName);
        final List<MDBrowser> browsers = new ArrayList<MDBrowser>();
        HashMap<String, MDBrowser> group = new HashMap<String, MDBrowser>();
        for (WindowParam frame : param.frames) {
            // Every frame of the group is sized from the group's rect.
            MDBrowser browser = createBrowser(frame, param.rect, false);
            browsers.add(browser);
            group.put(frame.name, browser);
        }
        ViewPager pager = new ViewPager(mActivity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return browsers.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The pages are the browsers themselves.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(browsers.get(position));
                return browsers.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // All pages stay attached, so none is removed while the user swipes.
        pager.setOffscreenPageLimit(browsers.size());
        // Set before the listener is added, so this change reports nothing. ViewPager keeps the
        // index within 0 to count - 1.
        pager.setCurrentItem(param.index);
        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (caller != null) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // The position indexes param.frames, which is in the same order as browsers.
                    map.put("name", param.frames.get(position).name);
                    map.put("index", position);
                    CallbackInfo info = new CallbackInfo();
                    info.callbackId = callbackId;
                    info.data = MDGsonUtil.getInstance().toJson(map);
                    caller.excuteCallback(info);
                }
            }
        };
        pager.addOnPageChangeListener(listener);
        // Reports the starting page once, since setCurrentItem ran before the listener existed.
        listener.onPageSelected(pager.getCurrentItem());
        pager.setVisibility(param.hidden ? View.GONE : View.VISIBLE);
        frameGroups.put(param.name, group);
        groupPagers.put(param.name, pager);
        mContainer.addView(pager, rectParams(param.rect));
    }

    public void closeFrameGroup(String name) {
        // The pager is removed only when the group existed.
        HashMap<String, MDBrowser> group = frameGroups.remove(name);
        ViewPager pager = groupPagers.remove(name);
        if (group != null) {
            List<MDWebview> webviews = new ArrayList<MDWebview>();
            for (MDBrowser browser : group.values()) {
                webviews.add(browser.getMdWebview());
            }
            closeWebviews(webviews);
            mContainer.removeView(pager);
        }
    }

    public void setFrameGroupIndex(WindowParam param) {
        ViewPager pager = groupPagers.get(param.name);
        if (pager != null) {
            // A change of index reaches the page change listener, which calls the page back.
            pager.setCurrentItem(param.index);
        }
    }

    public void setFrameGroupAttr(WindowParam param) {
        ViewPager pager = groupPagers.get(param.name);
        if (pager == null) {
            return;
        }
        pager.setVisibility(param.hidden ? View.GONE : View.VISIBLE);
        if (param.rect != null) {
            // The rect is replaced only when one is given, but hidden is applied every time.
            pager.setLayoutParams(rectParams(param.rect));
        }
    }
}
