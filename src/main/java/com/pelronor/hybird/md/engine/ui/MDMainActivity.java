/*
 * Main host activity. onCreate builds a full-screen transparent frame holding the window
 * container, loads the config on the UI thread and passes it to loadIndex. loadIndex checks for
 * updates, applies app-wide settings and opens the "root" window. Saved fragment state is dropped
 * on save and restore unless clearFragmentsTag is overridden, so windows come from config rather
 * than from a restored stack. Push data from the launching intent waits until the splash-finish
 * step, when it goes to the root window's web view.
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelronor.DebugLogger;
import com.pelronor.FrameLayoutFactory;
import com.pelronor.JsCallbackHelper;
import com.pelronor.OrientationCallback;
import com.pelronor.ShakeDetector;
import com.pelronor.WidgetStorage;
import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.net.MDAppCheckVersion;
import com.pelronor.hybird.md.engine.net.MDCheckVersion;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDStatusBarUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.window.MDWindow;

public class MDMainActivity extends BaseLoadedFinish implements OrientationCallback {
    /**
     * This key holds the support library's saved fragment state; removing it from the bundle stops
     * those fragments from being restored.
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:support:fragments";
    public static final int permissionRequestWaht = 0x01;
    /**
     * Set in onCreate from the launching intent and read in handleSplashFinish; it stays null when
     * there is no push payload.
     */
    private String jpushData = null;
    private FrameLayout viewContainer;

    /**
     * 是否清除保存的Fragment状态
     */
    protected boolean clearFragmentsTag() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removal happens after super, because super is what writes the fragment state into
        // outState.
        if (outState != null && clearFragmentsTag()) {
            outState.remove(BUNDLE_FRAGMENTS_KEY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The key must be removed before super.onCreate, which is where the saved fragments would
        // otherwise be restored.
        if (savedInstanceState != null && clearFragmentsTag()) {
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        try {
            Intent intent = getIntent();
            // Only an intent whose action is "jpush" carries the payload. Any exception while
            // reading the intent is logged, and onCreate continues without push data.
            if (intent != null && TextUtils.isEmpty(intent.getAction()) == false && intent.getAction().equals("jpush")) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    jpushData = bundle.getString("jpushData");
                }
                DebugLogger.log("", DebugLogger.TARGET_MD_LOGGER, jpushData, DebugLogger.LEVEL_DEBUG);
            }

        } catch (Exception e) {
            MDModlueUtil.log("MDMainActivity接收intent字段异常!!!!");
        }
        // The outer transparent frame holds the window container and, in debug display mode, a
        // debug badge drawn above it.
        FrameLayout frameLayout = FrameLayoutFactory.createMatchParentFrameLayout(getApplicationContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.setBackgroundColor(Color.TRANSPARENT);
        viewContainer = FrameLayoutFactory.createMatchParentFrameLayout(getApplicationContext());
        // Windows are placed in the container whose id setContainerViewId returns.
        viewContainer.setId(setContainerViewId());
        frameLayout.addView(viewContainer);
        if (MDApplication.getInstance().isShowDebug()) {
            ImageView debugIcon = new ImageView(this);
            debugIcon.setImageResource(MDResourcesUtil.getResDrawableID("icon_test"));
            debugIcon.setAdjustViewBounds(true);
            // The badge is 50dp square, converted to pixels by DensityUtil, and pinned to the top
            // right corner.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this,
                    50.0F), DensityUtil.dip2px(this, 50.0F));
            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            frameLayout.addView(debugIcon, layoutParams);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(frameLayout);
        // The config is loaded synchronously on the main thread. It may be null, in which case
        // loadIndex logs the problem and opens no window.
        loadIndex(handleLoadConfigInfo());
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A local notification tap on the already running activity becomes a "notifyclicked"
        // event; its "extra" string may be null.
        if ("com.pelronor.sendLocalNotification".equals(intent.getAction())) {
            String extra = intent.getStringExtra("extra");
            getMdFragmentManager().dispatchEvent("notifyclicked", extra);
        }
    }

    /**
     * Sets the application's lifecycle listener, so any listener set before is no longer used.
     * Once a SplashActivity is destroyed, this activity is made visible.
     */
    void initDispalyListener() {
        MDApplication.getInstance().setActivityLifecycleListener(new ActivityLifecycleListener() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof SplashActivity) {
                    MDMainActivity.this.setVisible(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }
        });
    }

    @Override
    public int setContainerViewId() {
        // This id is given to viewContainer in onCreate.
        return 0x10001;
    }

    /**
     * Loads the config on a background thread and hands it to loadIndex on the main thread.
     * loadConfig and applyConfig are the overridable steps, and the private constructor means only
     * MDMainActivity can create it.
     */
    class ConfigLoadTask extends AsyncTask<Void, Void, ConfigInfo> {

        private ConfigLoadTask() {
        }

        @Override
        protected ConfigInfo doInBackground(Void... voids) {
            return loadConfig(voids);
        }

        @Override
        protected void onPostExecute(ConfigInfo config) {
            applyConfig(config);
        }

        protected ConfigInfo loadConfig(Void... voids) {
            return handleLoadConfigInfo();
        }

        protected void applyConfig(ConfigInfo config) {
            loadIndex(config);
        }
    }

    private void openRootWindow(ConfigInfo configInfo) {
        // A null config still opens a window named "root", but with no url; loadIndex only calls
        // this with a non-null config.
        WindowParam rootParam = new WindowParam();
        rootParam.name = "root";
        if (configInfo != null) {
            rootParam.url = configInfo.defaultSrc;
            // url keeps the configured source, while realUrl is the native path that MDWebPathUtil
            // resolves for it.
            rootParam.realUrl = MDWebPathUtil.getUrlNativePath(configInfo.defaultSrc, null);
        }
        startWindow(rootParam);
    }

    @Override
    public void submit(int orientation) {
        // Applies a raw ActivityInfo orientation constant without recording it in orientationMap,
        // unlike setSreenOrientation.
        setRequestedOrientation(orientation);
    }

    public ConfigInfo handleLoadConfigInfo() {
        // applySync runs on every call, before ISAPPLOADER is checked. A false result means the
        // cached H5 files are used, and in the loader build that returns null instead of a config.
        boolean isUseedH5Cache = !WidgetStorage.applySync();
        if (MDConstants.ISAPPLOADER && isUseedH5Cache) {
            return null;
        } else {
            return MDConfigLoad.loadConfigInfo(this.getApplicationContext());
        }
    }

    /**
     * Runs after the base broadcast and checks. It calls the JS function "nofifycationClicked"
     * with the push data on the root window's web view, and does nothing if the root window is not
     * found.
     */
    protected void handleSplashFinish() {
        super.handleSplashFinish();
        if (!TextUtils.isEmpty(jpushData)) {
            MDWindow mdWindow = getMdFragmentManager().findWindowFragment("root");
            if (mdWindow != null) {
                JsCallbackHelper.callJsFunction(mdWindow.getMainWebview(), "nofifycationClicked", new String[]{jpushData});
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Maps a name to an ActivityInfo constant, applies it, and stores it under both
     * "appOrientation" and "root" in the shared map. For example, "landscapeLeft" gives
     * SCREEN_ORIENTATION_LANDSCAPE; an unrecognized name changes nothing.
     */
    public void setSreenOrientation(String orientation) {
        if ("unknown".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else if ("portraitUpsideDown".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);


        } else if ("landscapeLeft".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        } else if ("landscapeRight".equals(orientation)) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    public void loadIndex(ConfigInfo configInfo) {
        // The version check runs first, even for a null config.
        checkVersion(configInfo);
        if (configInfo == null) {
            DebugLogger.log("", DebugLogger.TARGET_PRIMARY, "同步html文件出错", DebugLogger.LEVEL_DEBUG);
        } else if (TextUtils.isEmpty(configInfo.defaultSrc)) {
            DebugLogger.log("", DebugLogger.TARGET_PRIMARY, "读取config.json配置文件出错", DebugLogger.LEVEL_DEBUG);
        } else {
            if (configInfo.appSetting != null) {
                // File logging is on only when both the config's debugMode and the app's debug
                // display are set; without appSetting the previous value stays.
                if (configInfo.appSetting.debugMode && MDApplication.getInstance().isShowDebug()) {
                    DebugLogger.saveToFile = true;
                } else {
                    DebugLogger.saveToFile = false;
                }
            }
            if (configInfo.appSetting != null) {
                String appOrientation = configInfo.appSetting.appOrientation;
                if (!TextUtils.isEmpty(appOrientation)) {
                    setSreenOrientation(appOrientation);
                }
            }

            // A config with defaultSrc but no appSetting keeps the default frame and bars.
            if (configInfo.appSetting != null) {
                // The static frame background is replaced only by a non-empty value, and it is set
                // before the root window opens.
                if (!MDTextUtil.isEmpty(configInfo.appSetting.frameBackground))
                    MDConstants.FRAME_BACKGROUNDCOLOR = configInfo.appSetting.frameBackground;
                if (configInfo.appSetting.statusBarAppearance) {
                    //沉浸式
                    MDStatusBarUtil.setStatusBarTransparent(this);

                }
                /** 是否越过NavigationBar **/
                if (configInfo.appSetting.navigationBarTransparent) {
                    MDStatusBarUtil.setNavigationBarTransparent(this);
                }
                if (configInfo.appSetting.fullScreen) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            // Settings are applied before the root window is opened: orientation, colors and bars,
            // then the shake listener.
            shake();
            openRootWindow(configInfo);
        }

    }

    public void shake() {
        // Each call builds a new detector, and every shake dispatches a "shake" event with "root"
        // as its data.
        ShakeDetector shakeDetector = new ShakeDetector(this);
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                getMdFragmentManager().dispatchEvent("shake", "root");
            }
        });
    }

    private void checkVersion(ConfigInfo configInfo) {
        // In debug display mode there is no update check at all. The loader build always checks
        // the loader URL, while a release build checks only when appInfo has both appuid and
        // useruid.
        if (!MDApplication.getInstance().isShowDebug()) {
            if (MDConstants.ISAPPLOADER) {//移动设计空间APPLoader包
                MDCheckVersion mdCheckVersion = new MDCheckVersion(this);
                String loaderUpdateUrl = mdCheckVersion.getLoaderUpdateUrl();
                mdCheckVersion.setUrl(loaderUpdateUrl);
                mdCheckVersion.checkVersion();
            } else if (MDConstants.PATH_REALSE) {//正式版APP其他功能更新
                if (configInfo != null && configInfo.appInfo != null && !TextUtils.isEmpty(configInfo.appInfo.appuid) &&
                        !TextUtils.isEmpty(configInfo.appInfo.useruid)) {
                    MDAppCheckVersion mdCheckVersion = new MDAppCheckVersion(this);
                    // Only appuid and version go into the URL; useruid is checked above but not
                    // used here.
                    String funcUpdateUrl = mdCheckVersion.getRealseUpdateUrl(configInfo.appInfo.appuid, configInfo.appInfo.version);
                    mdCheckVersion.setUrl(funcUpdateUrl);
                    mdCheckVersion.checkVersion();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to PermissionUtils after super, so the framework's own handling runs first.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

}
