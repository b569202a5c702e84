/*
 * Hosts a hybrid page in a WebView. It configures the browser settings, binds a module manager to
 * the view, and sends page loads through a deferred path that adds custom headers. Each instance
 * is either a top-level window or a frame (windowMode), and that choice decides which pull flag
 * applies, whether loads go through the URL check, and which name and size variables
 * onPageFinished pushes into the page. Fullscreen video, file choosing and downloads are handled
 * by the chrome client and listener set up in configureSettings. Touches and scrolls become swipe
 * and scroll-edge events sent by name to the activity's top window, and page callbacks registered
 * per event name are kept in a map and invoked through JsCallbackHelper.
 */
package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.pelronor.JsCallbackHelper;
import com.pelronor.MDModuleManager;
import com.pelronor.MDWebChromeClient;
import com.pelronor.CustomWebViewClient;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDViewUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.webview.pullrefresh.Mode;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDWebview extends WebView {
    private MDActivity activity;
    private Context context;
	/**
	 * Built once when the class loads, embedding the device's OS release and model into a fixed
	 * browser string; configureSettings installs it for every instance.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android "
			+ Build.VERSION.RELEASE
			+ "; en-us; "
			+ Build.MODEL
			+ " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/8.0 Mobile/13G35 Safari/601.1.46 MDLIFE/2.0";
	/**
	 * Shared full-size layout params, used both to place the fullscreen video in its container and
	 * to place that container in the decor view.
	 */
	protected static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	private WebChromeClient.CustomViewCallback customViewCallback;
	private CustomWebViewClient webViewClient;
	private MDProgress mdProgress;
	float zoomScale;

	/**
	 * 监听窗口上手势滑动
	 */
 	private float touchStartX;
	private float touchStartY;
	long touchStartTime;

	public View.OnScrollChangeListener listener;

	/**
	 * 监听触摸动作
	 * touchMoved  移动  true
	 */
	private boolean touchMoved = false;
	// 是否为窗口模式
    private boolean windowMode;

	/**
	 * Extra HTTP headers sent with every load that goes through loadUrlWithHeader; setWebivewInfo
	 * copies them from WindowParam.header, and they may be null.
	 */
	public Map<String, String> header = null;
    // pageParams
    private String pageParams;
    /**
     * When true, loadUrl ignores any URL under the widget path prefix.
     */
    private boolean fromCache;
    private String name;
    private MDWindow window;
    /**
     * Maps an event name to the single JavaScript callback registered for it; addEvent replaces an
     * earlier entry with the same name.
     */
    private HashMap<String, CallbackInfo> callbackEvents;
    private MDModuleManager moduleManager;
    //frame的实际宽高
    private int frameWidth;
    private int frameHeight;


    /**
     * Every constructor stores the activity and context before calling initialize, because
     * configureSettings reads activity for the geolocation path and the module manager is built
     * from it.
     */
    public MDWebview(MDActivity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity;
        initialize();
    }

    public MDWebview(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// Inflated from a layout, the view's context is the MDActivity it shows in.
		this.activity = (MDActivity) ctx;
		this.context = ctx;
        initialize();
    }

    public MDWebview(MDActivity activity, MDWindow window) {
        super(activity);
        this.activity = activity;
        this.window = window;
        this.context = activity;
        initialize();
    }

    public void setMDWindow(MDWindow window) {
        this.window = window;
    }

    private MDBrowser mdBrowser;

    public MDBrowser getMdBrowser() {
        return mdBrowser;
    }

    /**
     * Attaching a browser always resets it to no pull mode, so call setBounces afterwards to turn
     * pulling back on; setBounces and disablePullToRefresh need this browser set first.
     */
    public void setMdBrowser(MDBrowser mdBrowser) {
        this.mdBrowser = mdBrowser;
        disablePullToRefresh();
    }

    public MDModuleManager getMdModleManager() {
        return moduleManager;
    }

    /**
     * configureSettings creates the web view client that setProgress forwards to, so setProgress
     * works only after this has run; the transparent background lets the parent's colour, set in
     * setWebivewInfo, show through.
     */
    private void initialize() {
        this.setBackgroundColor(Color.TRANSPARENT);
        callbackEvents = new HashMap<String, CallbackInfo>();
        configureSettings(getSettings());

        moduleManager = new MDModuleManager(activity, this);
        moduleManager.bindWebview(this);

        removeUnsafeJavascriptInterfaces();

        enableDebugging();

    }

    @SuppressLint("NewApi")
    private void enableDebugging() {
        // Remote debugging of page contents is turned on only for app-loader builds on Android 4.4
        // or later, and the setter is static, so it then applies to every web view in the process.
        if (MDConstants.ISAPPLOADER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);
    }

    // 禁用下拉刷新
    private void disablePullToRefresh() {
        mdBrowser.setMode(Mode.NONE);
    }

    // 是否支持下拉
    public void setBounces(boolean bounces) {
        // BOTH lets the pull browser react to pulls at either end; NONE turns pulling off.
        if (bounces) {
            mdBrowser.setMode(Mode.BOTH);
        } else {
            mdBrowser.setMode(Mode.NONE);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void configureSettings(WebSettings settings) {
        settings.setSavePassword(false);//设置webview不保存密码

        settings.setAllowFileAccess(true);// 允许访问文件
		// File URLs may read other files and reach any origin only when the build config flag
		// checkAllowFile is a true Boolean; a missing or non-Boolean value leaves both off.
		if(getBuildConfigBoolean("checkAllowFile")){
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);//可跨域传送文件到服务器或从服务器传送到文件
		}else{
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

        settings.setDefaultTextEncodingName("utf-8");// 设置字符编码

        settings.setJavaScriptEnabled(true);// 启用js
        settings.setSupportZoom(false); // 是否支持缩放
        settings.setBuiltInZoomControls(false); // 启用缩放控件
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(false); // 关闭HTML5的应用缓存功能
        settings.setDatabaseEnabled(true); // 开启database storage API功能
        settings.setDomStorageEnabled(true); // 开启DOM storage API功能  
        settings.setGeolocationEnabled(true);
        // Geolocation permissions and web databases are both stored under the app's private
        // "database" directory.
        settings.setGeolocationDatabasePath(activity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 适应内容大小
        settings.setUserAgentString(USER_AGENT);
        settings.setTextZoom(100); // 设置WebView的内容缩放倍数

        settings.setAppCachePath(getContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        settings.setDatabasePath(getContext().getDir("database", Context.MODE_PRIVATE).getPath());

        // Mixed content mode exists only from Android 5.0; compatibility mode lets an HTTPS page
        // load some HTTP resources the way a browser would.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // When allowEdit is true, returning it consumes the long press, so the web view's own text
        // selection does not start; setWebivewInfo and setWebviewAttr store the inverse of the
        // page's allowEdit flag here.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return MDWebview.this.allowEdit;
            }

        });

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);//隐藏水平滚动条

        setWebChromeClient(new MDWebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                // An empty full-size frame is shown while a video loads, so no default loading
                // view appears.
                FrameLayout frameLayout = new FrameLayout(activity);
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is parked on the activity so its result handling can hand the
                // chosen files back; returning true tells the WebView the file request is being
                // handled.
                activity.filePathCallback = filePathCallback;
                MDWebview.this.uploadPicture();

                return true;
            }

        });
        // Kept in a field so setProgress can forward page progress to it.
        webViewClient = new CustomWebViewClient(context);
        setWebViewClient(webViewClient);
        setDownloadListener(downloadListener);
    }

    /**
     * 方向
     *
     * @param screenOrientation
     */
    public void setSreenOrientation(String screenOrientation) {
        // Each recognised name sets the activity orientation and records the same value under both
        // "appOrientation" and "root" in the shared orientation map; any other string, including
        // null, changes nothing.
        if ("unknown".equals(screenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if ("portrait".equals(screenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("portraitUpsideDown".equals(screenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if ("landscapeLeft".equals(screenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("landscapeRight".equals(screenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    private View customView;
    private FrameLayout customViewContainer;

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();

        } else {
            activity.getWindow().getDecorView();

            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            // The video view goes into a black, touch-swallowing container laid over the whole
            // decor view, then the status bar is hidden and the screen turned to reverse
            // landscape; hideCustomView undoes each of these steps.
            customViewContainer = new FullscreenContainer(activity);
            customViewContainer.addView(view, MATCH_PARENT_PARAMS);
            decor.addView(customViewContainer, MATCH_PARENT_PARAMS);
            customView = view;
            setStatusBarVisibility(false);
            customViewCallback = callback;
            setSreenOrientation("landscapeRight");
        }
    }

    private void hideCustomView() {
        // With no fullscreen view shown there is nothing to undo, so repeat calls do nothing.
        if (customView == null)
            return;
        setStatusBarVisibility(true);
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(customViewContainer);
        customViewContainer = null;
        customView = null;
        // The WebView is told the view is gone only after the container is removed, and the screen
        // is then forced to portrait whatever it was before.
        customViewCallback.onCustomViewHidden();
        setSreenOrientation("portrait");

        setVisibility(View.VISIBLE);
    }

    private void setStatusBarVisibility(boolean visible) {
        // setFlags changes only the bits in the mask: passing 0 clears FLAG_FULLSCREEN and shows
        // the status bar, passing the flag sets it and hides the bar.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static class FullscreenContainer extends FrameLayout {

        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        /**
         * Consuming every touch keeps taps on the fullscreen video from falling through to the
         * page underneath.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode,
                                KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            // Back first closes a fullscreen video, then steps back in page history, and only when
            // neither applies lets the default handling run.
            case KeyEvent.KEYCODE_BACK:
                if (customView != null) {
                    hideCustomView();
                } else if (canGoBack()) {
                    goBack();
                } else {
                    handled = super.onKeyUp(keyCode, event);
                }

                break;

            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }

        return handled;
    }

    public void setWebivewInfo(WindowParam windowParam) {
        this.setMdProgress(windowParam.progress);
        // A top-level window reads windowBounces and a frame reads bounces.
        if (windowMode) {
            this.setBounces(windowParam.windowBounces);
        } else {
            this.setBounces(windowParam.bounces);
        }
        this.setHeader(windowParam.header);
        this.setHorizontalScrollBarEnabled(windowParam.hScrollBarEnabled);
        this.setVerticalScrollBarEnabled(windowParam.vScrollBarEnabled);
        this.setSupportZoom(windowParam.scaleEnabled);
        // Stored inverted: a page that allows editing gets false, so long presses are not consumed
        // and text selection can start.
        this.allowEdit = windowParam.allowEdit ? false : true;
        // The background is painted on the parent view, so this is skipped while the web view has
        // no parent; the page's bgColor wins over the app-wide windowBackground, and opaque white
        // is used when neither is set.
        if (this.getParent() != null) {
        	AppSetting appSetting = MDConfigLoad.loadConfigInfo(activity.getApplicationContext()).appSetting;
	        if (!MDTextUtil.isEmpty(windowParam.bgColor)) {
	        	MDViewUtil.setViewBackground((View)this.getParent(), windowParam.bgColor);
	        } else if (appSetting != null && !MDTextUtil.isEmpty(appSetting.windowBackground)) {
	        	MDViewUtil.setViewBackground((View)this.getParent(), appSetting.windowBackground);
	        } else {
	        	((View)this.getParent()).setBackgroundColor(0xFFFFFFFF);
	        }
        }
    }

    private void setSupportZoom(boolean scaleEnabled) {
        WebSettings settings = this.getSettings();

        // Built-in zoom controls follow the same switch as zoom support; configureSettings starts
        // with both off.
        if (scaleEnabled) {
            settings.setSupportZoom(true); // 是否支持缩放
            settings.setBuiltInZoomControls(true); // 启用缩放控件
        } else {
            settings.setSupportZoom(false); // 是否支持缩放
            settings.setBuiltInZoomControls(false); // 启用缩放控件
        }
    }

    public void setWebviewAttr(JSONObject optJSONObject) {
        // Each key is applied only when present, so a partial object changes only those
        // attributes; all keys share one try block, so a value of the wrong type stops the keys
        // after it from being applied.
        if (optJSONObject == null) {
            return;
        }
        try {
            if (optJSONObject.has("bounces")) {
                setBounces(optJSONObject.getBoolean("bounces"));
            }

            if (optJSONObject.has("bgColor")) {
                MDViewUtil.setViewBackground((View) this.getParent(), optJSONObject.getString("bgColor"));
            }
            if (optJSONObject.has("vScrollBarEnabled")) {
                this.setVerticalScrollBarEnabled(optJSONObject.getBoolean("vScrollBarEnabled"));
            }
            if (optJSONObject.has("hScrollBarEnabled")) {
                this.setHorizontalScrollBarEnabled(optJSONObject.getBoolean("hScrollBarEnabled"));
            }
            if (optJSONObject.has("scaleEnabled")) {
                setSupportZoom(optJSONObject.getBoolean("scaleEnabled"));
            }
            if (optJSONObject.has("allowEdit")) {
                allowEdit = !optJSONObject.getBoolean("allowEdit");
            }

            if (optJSONObject.has("slidBackEnabled")) {
                // Uses the window given to the constructor or to setMDWindow.
                window.setSwipeBackEnable(optJSONObject.getBoolean("slidBackEnabled"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Without hardware acceleration the page is drawn on a software layer, set before super so
        // it is in place when the view attaches.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB &&
                !isHardwareAccelerated()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        super.onAttachedToWindow();
    }

    @Override
    public boolean isHardwareAccelerated() {
        return super.isHardwareAccelerated();
    }

    private boolean destroyed;

    @Override
    public void loadUrl(final String url) {
        // Once destroy has run, loads are ignored; loadUrlWithHeader checks again because a posted
        // load can still run after destroy.
        if (destroyed) return; // 已经调用了destory销毁了

        if (isFromCache()) {
            if (url.startsWith(MDWebPathUtil.URL_PATH_WIDGET)) {
                return;
            }
        }

        // Both branches end in loadUrlWithHeader posted with zero delay, so the load runs on a
        // later pass of the UI message queue rather than inside this call; only frames pass
        // through the scheme check in shouldOverrideUrlLoading.
        if (windowMode) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrlWithHeader(url);
                }
            }, 0);
        } else {
            shouldOverrideUrlLoading(url);
        }
    }

    /**
     * Skips the destroyed check, the cache rule, the headers and the posting that loadUrl applies.
     */
    public void superLoadUrl(String url) {
        super.loadUrl(url);
    }

    public void shouldOverrideUrlLoading(final String url) {
        // URLs containing this scheme are opened by another app through an intent instead of in
        // the page, and nothing happens when no installed app can handle them.
        if (url.contains("alipays://platformapi")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // 验证是否可用
            if (null != intent.resolveActivity(activity.getPackageManager())) {
                activity.startActivity(intent);
            }

        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrlWithHeader(url);
                }
            }, 0);
        }
    }

    private void loadUrlWithHeader(String url) {
        if (destroyed) return; // 已经调用了destory销毁了
        super.loadUrl(url, header);
    }

    @Override
    public void destroy() {
        // Set before the native destroy so that any load still queued by postDelayed sees it and
        // returns.
        destroyed = true;
        removeAllViews();
        super.destroy();
    }

    public MDWindow getMDWindow() {
        return window;
    }

    /**
     * The window on top at call time, not necessarily this page's own.
     */
    public MDWindow getCurWindow() {
        return activity.getTopWindow();
    }

    public HashMap<String, CallbackInfo> getEvents() {
        return callbackEvents;
    }

    /**
     * 增加事件
     *
     * @param eventName
     * @param callbackId
     */
    public void addEvent(String eventName, String callbackId) {
        if (callbackEvents == null)
            callbackEvents = new HashMap<String, CallbackInfo>();
        CallbackInfo cbInfo = new CallbackInfo();
        cbInfo.callbackId = callbackId;
        // A second registration for the same event name replaces the first callback id.
        callbackEvents.put(eventName, cbInfo);
    }

    /**
     * 删除事件
     *
     * @param eventName
     */
    public void removeEvent(String eventName) {
        if (callbackEvents != null)
            callbackEvents.remove(eventName);

    }

    public String getEventListeners() {
        // Returns the registered event names as a JSON array string, "[]" when none are
        // registered; HashMap keys come in no fixed order.
        JSONArray jsonArray = new JSONArray();
        if (callbackEvents != null) {
            Set<String> eventKeys = callbackEvents.keySet();
            for (String key : eventKeys) {
                jsonArray.put(key);
            }
        }

        return jsonArray.toString();
    }

    public void excuteCallback(CallbackInfo cbInfo) {
        // The callback id, data and error are passed as one array in that order.
        JsCallbackHelper.invokeCallback(this, new String[]{cbInfo.callbackId, cbInfo.data, cbInfo.error});
    }

    public void excuteCallbackOnMainThread(CallbackInfo cbInfo) {
        JsCallbackHelper.invokeCallback(this, new String[]{cbInfo.callbackId, cbInfo.data, cbInfo.error});
    }

    public String getPageParams() {
        return pageParams;
    }

    public void setPageParams(String pageParams) {
        this.pageParams = pageParams;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean isWindow() {
        return windowMode;
    }

    public void setWindow(boolean window) {
        this.windowMode = window;
    }

    public void onPageFinished() {
        // A window publishes its own name and frame size as the window size; a frame publishes its
        // name and size under frame keys and takes the window name and size from its owning
        // window's main web view and browser, so frame mode needs window to be set. Call
        // setFrameWidth and setFrameHeight first, or 0 is converted.
        if (this.windowMode) {
            JsCallbackHelper.setPageVariable(this, "winName", name);
            JsCallbackHelper.setPageVariable(this, "winWidth", toRelativeWHString(frameWidth));
            JsCallbackHelper.setPageVariable(this, "winHeight", toRelativeWHString(frameHeight));
        } else {
            JsCallbackHelper.setPageVariable(this, "frameName", name);

            JsCallbackHelper.setPageVariable(this, "winName", window.getMainWebview().getName());
            JsCallbackHelper.setPageVariable(this, "winWidth", toRelativeWHString(window.getMainMDBrowser().getWidth()));
            JsCallbackHelper.setPageVariable(this, "winHeight", toRelativeWHString(window.getMainMDBrowser().getHeight()));

            JsCallbackHelper.setPageVariable(this, "frameWidth", toRelativeWHString(frameWidth));
            JsCallbackHelper.setPageVariable(this, "frameHeight", toRelativeWHString(frameHeight));
        }

        // The page and app parameters are exposed in both modes.
        JsCallbackHelper.setPageVariable(this, "pageParam", pageParams);

        String aParam = activity.getSchemeData();
        JsCallbackHelper.setPageVariable(this, "appParam", aParam);
    }

    private String toRelativeWHString(int size) {
        // Pixel sizes are converted by MDNativeUtils.getRelativeWH with the app context, then sent
        // to the page as strings.
        return String.valueOf(MDNativeUtils.getRelativeWH(size, activity.getApplicationContext()));
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public MDProgress getMdProgress() {
        return mdProgress;
    }

    public void setMdProgress(MDProgress mdProgress) {
        this.mdProgress = mdProgress;
    }

    private void removeUnsafeJavascriptInterfaces() {
        // Nothing is removed before Android 3.0, and from 4.4 on the next test also fails, so the
        // three names are removed only on 3.0 through 4.3.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // 移除系统默认注入的 JS 接口
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && this != null) {
            this.removeJavascriptInterface("searchBoxJavaBridge_");
            this.removeJavascriptInterface("accessibility");
            this.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    // 将webview的进度传递给 webviewclient的进度监听器
    public void setProgress(int newProgress) {
        // webViewClient is created in configureSettings, so this works only once initialize has
        // run.
        webViewClient.setProgress(newProgress);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The WebView handles the event first, so scrolling and clicks work as usual and swipe
        // detection only watches.
        boolean result = super.onTouchEvent(ev);

        // Views that are not clickable skip swipe tracking and return the WebView's own result.
        if (!isClickable()) {
            return result;
        }
        long touchEndTime = 0;
        switch (ev.getAction()) {
            //点击按下
            case MotionEvent.ACTION_DOWN:
                //获取点击时的值
                touchStartX = ev.getX();
                touchStartY = ev.getY();
                //获取手指按压时下时间
                touchStartTime = ev.getEventTime();
                touchMoved = false;
                break;
            //点击移动
            case MotionEvent.ACTION_MOVE:
                touchMoved = hasMoved(ev);
                break;
            //点击弹起
            case MotionEvent.ACTION_UP:
                float touchEndX = ev.getX();
                float touchEndY = ev.getY();
                touchEndTime = ev.getEventTime();

                // Distances and duration are measured from the last ACTION_DOWN.
                float absX = Math.abs(touchStartX - touchEndX);
                float absY = Math.abs(touchStartY - touchEndY);
                //点击事件持续的事件
                long absTime = touchEndTime - touchStartTime;
                String windowName;
                windowName = activity.getMdFragmentManager().getTopWindowName();
                // Each axis is tested on its own, so a diagonal gesture can fire two events. For
                // example, down at (50, 300) and up at (200, 360) after 500 ms gives absX 150 >
                // 100 and absY 60, so only swiperight goes to the top window; the same move taking
                // 2000 ms or more sends nothing.
                if (touchStartX < touchEndX && absX > 100 && absTime < 2000) {
                    activity.getMdFragmentManager().dispatchEvent("swiperight", windowName);
                }
                if (touchStartX > touchEndX && absX > 100 && absTime < 2000) {
                    activity.getMdFragmentManager().dispatchEvent("swipeleft", windowName);
                }
                if (touchStartY < touchEndY && absY > 100 && absTime < 2000) {
                    activity.getMdFragmentManager().dispatchEvent("swipedown", windowName);
                }
                if (touchStartY > touchEndY && absY > 100 && absTime < 2000) {
                    activity.getMdFragmentManager().dispatchEvent("swipeup", windowName);
                }
                break;
        }
        // Reaching this line means the view is clickable, so the event is reported as consumed.
        return result || isClickable();
    }

    /**
     * 判断是否移动
     *
     * @param e return Boolean
     */
    private boolean hasMoved(MotionEvent e) {
        // Once a move past the slop is seen, the flag stays true until the next ACTION_DOWN resets
        // it.
        if (touchMoved) {
            return true;
        }
        // A move counts when either axis is more than 10 pixels from the down point.
        if (Math.abs(e.getX() - touchStartX) > 10 || Math.abs(e.getY() - touchStartY) > 10) {
            return true;
        }
        return false;
    }

    /**
     * description 监听webview  底部滚动事件
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Content height is scaled to screen pixels so it can be compared with the visible bottom
        // edge. For example, content 1000 at scale 2.0 gives 2000, and height 800 plus scrollY
        // 1200 also gives 2000, a distance of 0, which is under threshold 1, so scrolltobottom
        // fires.
        float ContentHeight = this.getContentHeight() * this.getScale();
        float CurrentHeight = this.getHeight() + this.getScrollY();
        String topWinName = activity.getMdFragmentManager().getTopWindowName();
        float T2B = Math.abs(ContentHeight - CurrentHeight);
        // A bottom threshold of 0 is replaced by 1 in the shared constants before the comparison,
        // so the distance must be less than at least one pixel; a negative threshold sends
        // nothing.
        if (0 == MDConstants.THRESHOLDBOTTOM) {
            MDConstants.THRESHOLDBOTTOM = 1;
            if (T2B < MDConstants.THRESHOLDBOTTOM) {
                activity.getMdFragmentManager().dispatchEvent("scrolltobottom", topWinName);
            }
        } else if (MDConstants.THRESHOLDBOTTOM >= 1) {
            if (T2B < MDConstants.THRESHOLDBOTTOM) {
                activity.getMdFragmentManager().dispatchEvent("scrolltobottom", topWinName);
            }
        }
        // A negative top threshold turns this off. Both edge events go to the window on top, which
        // may not hold this view, and they fire on every scroll step that passes the test, not
        // once per arrival.
        if (MDConstants.THRESHOLDTOP >= 0) {
            if (this.getScrollY() <= MDConstants.THRESHOLDTOP) {
                activity.getMdFragmentManager().dispatchEvent("scrolltotop", topWinName);
            }
        }
    }

    /**
     * Downloads are not saved here; the URL is handed to whatever activity can browse it.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));
            MDWebview.this.context.startActivity(intent);
        }
    };

    /**
     * Reads a named flag from the build config; null, a non-Boolean value or any lookup error all
     * give false, and an error is only logged.
     */
    private boolean getBuildConfigBoolean(String checkName) {
        boolean checkAllowFile = false;
        try {
            if (MDBuildConfigUtil.getBuildConfigValue(context, checkName) == null) {
                checkAllowFile = false;
            } else {
                checkAllowFile = ((Boolean) MDBuildConfigUtil.getBuildConfigValue(context, checkName)).booleanValue();
            }
        } catch (Exception ex) {
            MDModlueUtil.log("getChecked异常：----->" + ex.getLocalizedMessage());
        }
        return checkAllowFile;
    }

    /**
     * True makes long presses consumed through the long-click listener; false lets them through.
     */
    private boolean allowEdit = true;

    public void uploadPicture() {
        // 使用隐式资源调用方法
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(
                Intent.createChooser(intent, "Image Chooser"),
                MDActivity.REQUEST_CODE_ALBUM);
    }

}
