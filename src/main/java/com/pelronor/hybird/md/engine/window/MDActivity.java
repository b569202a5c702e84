/*
 * Hosts the hybrid app's stack of web windows inside one FragmentActivity. onCreate builds an
 * MDFragmentManager around the container id each subclass returns, and navigation (startWindow,
 * pop, findWindow, getTopWindow) goes through that manager. An mdlife link arriving through
 * onCreate or onNewIntent is stripped to its payload, stored, and handed to dispatchAllWebView,
 * whose callback puts it into each web view it is given as appParam. Back presses fall through a
 * chain: an open photo browser, the top window's own handler, the back stack, the root web view's
 * history, and finally a press-twice-to-exit check. Activity results go first to modules
 * registered through registerAcitvityForResult, then to a pending file chooser.
 */
package com.pelronor.hybird.md.engine.window;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelronor.AppManager;
import com.pelronor.WebViewCacheUtil;
import com.pelronor.JsCallbackHelper;
import com.pelronor.WebViewPool;
import com.pelronor.ToastHelper;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.BackgroundWatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply only the container view id, which onCreate needs before any window can be
 * shown.
 */
public abstract class MDActivity extends FragmentActivity {

    private MDFragmentManager mdFragmentManager;
    /**
     * onActivityResult matches this code to deliver a picked file to filePathCallback; it is a
     * mutable static, so all instances share one value.
     */
    public static int REQUEST_CODE_ALBUM = 100;
    /**
     * Pending file chooser callback; onActivityResult answers it once and then nulls it, so it is
     * never answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Modules waiting for the next onActivityResult; created lazily and emptied after every
     * result, so a module must register again for each request.
     */
    private HashSet<MDModule> onResultModuleLists;

    /**
     * Time of the last first back press at the root; finishOrExitActivity compares the next press
     * against a 2000 ms window.
     */
    private long exitTime = 0;
    /**
     * Set when a second back press finishes the activity; onDestroy then ends the whole process.
     */
    private boolean exit = false;
    /**
     * Read from the launching intent (default true); when false, back at the root finishes at once
     * and onDestroy skips clearing web view caches.
     */
    public boolean isShowSplashActivity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes the visibility of fragments the system recreated, before the manager is built.
        handleSaveInstancState(savedInstanceState);
        mdFragmentManager = new MDFragmentManager(this, setContainerViewId());
        WebViewPool.getInstance().setActivity(this);

        // A fresh launch may carry an mdlife link; a running instance gets one through onNewIntent
        // instead.
        setSchemeData(getIntent());

        isShowSplashActivity = getIntent().getBooleanExtra("isShowSplashActivity", true);

        // Stores the navigation bar height in a shared constant for other code to read.
        MDConstants.NAVIGATIONBAR_BAR_HEIGHT = MDNativeUtils.getNavBarHeight(this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setSchemeData(intent);
    }
    /**
     * 处理通过mdlife scheme启动时携带的数据
     *
     * @param intent 启动的Intent
     */
    private void setSchemeData(Intent intent) {
        if (intent == null) {return;}
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }
            // Any other scheme is ignored and schemeData keeps its previous value.
            if ("mdlife".equals(uri.getScheme())) {
                String data = uri.getSchemeSpecificPart();
                if (data.startsWith("//")) {
                    data = data.substring("//".length());
                }
                setSchemeData(data);
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MDModlueUtil.setAppForeground(true);
        // onPause starts a watch and onResume cancels the last one, so only a pause with no
        // following resume leaves a watch running.
        BackgroundWatcher.getInstance().cancelLast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MDModlueUtil.setAppForeground(false);
        BackgroundWatcher.getInstance().watch(this);
    }

    /**
     * 处理对应之前Fragment已经被杀掉，重新恢复的问题
     */
    protected void handleSaveInstancState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                boolean first = false;
                // Walks from the end of the list, so the last non-null fragment is shown and every
                // earlier one hidden; for [A, null, C], C is shown and A hidden, all in one
                // transaction.
                for (int i = fragments.size() - 1; i >= 0; i--) {
                    if (fragments.get(i) != null) {
                        if (!first){
                            ft.show(fragments.get(i));
                            first = true;
                        }else{
                            ft.hide(fragments.get(i));
                        }
                    }
                }
                ft.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open photo browser is closed first and consumes the press.
        if (MDModlueUtil.PHOTOBROWSER_VIEW != null) {//如果有图片浏览器打开
            MDWindow topFragment = getTopWindow();
            if (topFragment != null) {
                topFragment.removeViewFromCurWindow(MDModlueUtil.PHOTOBROWSER_VIEW);
            }
            MDModlueUtil.PHOTOBROWSER_VIEW = null;
            return;
        }
        MDFragment topFragment = getTopWindow();
        // The root window is never asked to handle the press itself.
        if (topFragment != null && !"root".equals(topFragment.getTag()) && topFragment.onBackPressedSupport()) {
            return;
        }
        // With more than one entry a window is popped; with one or none the root web view's
        // history is tried before leaving.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            mdFragmentManager.back();
        } else {
            MDWindow window = mdFragmentManager.findWindowFragment("root");
            if (window != null) {
                WebView mdWebview = window.getMainWebview();
                if (mdWebview != null) {
                    if (mdWebview.canGoBack()) {
                        mdWebview.goBack();
                    } else {
                        finishOrExitActivity();
                    }
                } else {
                    finishOrExitActivity();
                }
            } else {
                finishOrExitActivity();
            }
        }
    }

    /**
     * 判断整个应用退出的问题
     */
    private void finishOrExitActivity() {

        if (isShowSplashActivity) {

            // exitTime starts at 0, so the first press always toasts; a press at 10000 ms stores
            // it, a second at 11500 ms is within 2000 ms and finishes, while one at 12500 ms
            // toasts again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastHelper.showToastText("再按一次返回退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                exit = true;
            }

        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is reported to the top window as a "keymenu" event, and the key still
        // reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            String name = getMdFragmentManager().getTopWindowName();
            getMdFragmentManager().dispatchEvent("keymenu", name);
        }
        return super.onKeyDown(keyCode, event);
    }

    public MDFragmentManager getMdFragmentManager() {
        return mdFragmentManager;
    }

    /**
     * 获取回退栈顶部的window
     *
     * @return 顶部的window，可能为null
     */
    public MDWindow getTopWindow() {
        return mdFragmentManager.getTopWindowFragment();
    }

    /**
     * 通过window的name(tag)来查找到回退栈中的fragment
     *
     * @param windowName 在回退栈中的tag
     * @return 找到的window，找不到时为null
     */
    public MDWindow findWindow(String windowName) {
        return mdFragmentManager.findWindowFragment(windowName);
    }

    /**
     * 回退到上一个window，对外隐藏了操作回退栈的细节
     */
    public void pop() {
        mdFragmentManager.back();
    }


    /**
     * 开启一个新的Window
     *
     * @param windowParam window启动需要的参数的内部类
     */
    public void startWindow(WindowParam windowParam) {
        // Windows opened from the activity always use standard mode and pass RESULT_CANCELED,
        // which is 0, as the request code.
        mdFragmentManager.dispathcTranscation(windowParam, MDFragment.STANDARD, MDFragment.RESULT_CANCELED);
    }



    @Override
    protected void onDestroy() {
        // Caches are cleared before super.onDestroy so the root window's web views are still
        // reachable.
        if (isShowSplashActivity) {
            WebViewCacheUtil.clearAll();
            destroyRootWindow();
        }
        super.onDestroy();
        // The process exit comes after super.onDestroy so normal teardown runs first.
        if (exit) {
            System.exit(0);
        }
    }

    /**
     * Clears the root window's main web view, each of its frames, and each frame inside every
     * frame group.
     */
    public void destroyRootWindow() {
        MDWindow rootWindow = findWindow("root");
        if (rootWindow != null) {
            MDWebview webview = rootWindow.getMainWebview();
            if (webview != null) {
                WebViewCacheUtil.clearWebView(webview);
            }
            HashMap<String, MDBrowser> childFrames = rootWindow.getFrames();
            if (childFrames != null) {
                for (HashMap.Entry<String, MDBrowser> entry : childFrames.entrySet()) {
                    WebViewCacheUtil.clearWebView(entry.getValue().getMdWebview());
                }
            }
            HashMap<String, HashMap<String, MDBrowser>> groupFrames = rootWindow.getFrameGroups();
            if (groupFrames != null) {
                for (Map.Entry<String, HashMap<String, MDBrowser>> entry : groupFrames.entrySet()) {
                    HashMap<String, MDBrowser> group = entry.getValue();
                    for (Map.Entry<String, MDBrowser> item : group.entrySet()) {
                        WebViewCacheUtil.clearWebView(item.getValue().getMdWebview());
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //需要在onActivityResult中响应的模块在此回调，回调后清空
        if (onResultModuleLists != null) {
            // All registered modules see every result, whatever its request code, before the set
            // is emptied.
            for (MDModule module : onResultModuleLists) {
                module.onActivityResult(requestCode, resultCode, data);
            }
            onResultModuleLists.clear();
        }

        if (requestCode == REQUEST_CODE_ALBUM) {
            // A cancelled or failed pick answers null, which tells the chooser nothing was
            // selected.
            if (resultCode != Activity.RESULT_OK && filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            if (resultCode == Activity.RESULT_OK) {
                // On success the array always holds one element, which is null when the result
                // carries no data.
                Uri result = data == null ? null : data.getData();
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(new Uri[]{result});
                    filePathCallback = null;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void registerAcitvityForResult(MDModule module) {
        if (onResultModuleLists == null) {
            onResultModuleLists = new HashSet<MDModule>();
        }
        // A HashSet, so a module registered twice before one result is called back once.
        onResultModuleLists.add(module);
    }

    protected abstract int setContainerViewId();

    private String schemeData = null;

    public String getSchemeData(){
        // Null and empty are both returned as "".
        return TextUtils.isEmpty(schemeData) ? "" : schemeData;
    }

    /**
     * 收到schema之后将appParam分发给所有webview，并回调给对应的页面
     */
    public void setSchemeData(String data) {
        // Stored first so getSchemeData reflects the new value while the web views are notified.
        schemeData = data;
        getMdFragmentManager().dispatchAllWebView(data, new MDFragmentManager.IDispatchWebView() {
            @Override
            public void dispatch(Object data, MDWebview webView) {
                sendCallback((String) data, webView);
            }

            public void sendCallback(String data, MDWebview webView) {
                // Every web view dispatched here receives appParam.
                JsCallbackHelper.putParam(webView, "appParam", data);

                String callbackTag = AppManager.getHostTag();
                String wappname = AppManager.getHostName();

                // Only the web view named like the host, and only when a host tag exists, also has
                // its callback fired with the JSON {"appParam": data}.
                if (!TextUtils.isEmpty(callbackTag) && TextUtils.equals(wappname, webView.getName())) {

                    CallbackInfo info = new CallbackInfo();
                    info.callbackId = callbackTag;
                    Map map = new HashMap();
                    map.put("appParam", data);
                    info.data = MDGsonUtil.getInstance().toJson(map);
                    webView.excuteCallback(info);
                }

            }
        });
    }


}
