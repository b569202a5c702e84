/*
 * Base class for native modules that the web view bridge calls. Each module holds the Context and
 * MDWebview it acts on, and forwards callbacks, events, view insertion and activity results to
 * that web view's current window. A ModuleMethodHandler built from the module in the constructor
 * answers execute-info lookups by method name. Permissions are requested through PermissionUtils.
 * A denied permission can be explained by one cached alert that can open the app's system settings
 * page. Context and web view can be replaced through setters, and the forwarding methods read the
 * fields at call time, so they use the latest values.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.pelronor.DialogHelper;
import com.pelronor.ModuleExecuteInfo;
import com.pelronor.ModuleMethodHandler;
import com.pelronor.UIAlertDialog;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class MDModule {

    protected Context mContext;
    protected MDWebview mdWebview;
    ModuleMethodHandler moduleMethodHandler;
    private String moduleName;
    /**
     * Built on the first showPermissionDialog call and reused afterwards, so later calls keep the
     * first call's title, message and buttons even when labelName or msg differ.
     */
    Dialog permissDialog;

    public MDModule(Context context, MDWebview mdWebview) {
        this.mContext = context;
        this.mdWebview = mdWebview;
        // Built from this instance; getModuleExecuteInfo returns null instead of delegating if
        // this field is ever null.
        this.moduleMethodHandler = new ModuleMethodHandler(this);
    }

    public void setPermiss(String[] label, PermissionUtils.OnPermissionListener listener) {
        // Every request from this method uses request code 1, whichever module or permissions it
        // is for.
        PermissionUtils.requestPermissions(this.mContext, 1, label, listener);
    }

    public void showPermissionDialog(String labelName, String msg) {
        if (this.permissDialog == null) {
            UIAlertParam param = new UIAlertParam();
            param.title = "\u6743\u9650\u7533\u8bf7";
            ConfigInfo info = MDConfigLoad.loadConfigInfo(this.mContext);
            // An empty msg falls back to a text built from the app name in the loaded config and
            // the given labelName. A non-empty msg is used unchanged.
            param.msg = MDTextUtil.isEmpty(msg) ? "由于" + info.appInfo.appName + "无法获取" + labelName + ", 不能正常运行, 请开启权限后再使用。设置路径: 应用管理->" + info.appInfo.appName + "->权限" : msg;
            param.buttons = new ArrayList<>();
            param.buttons.add("取消");
            param.buttons.add("申请");
            // The button indexes are 1-based in the order of the buttons list: index 1 is the first
            // entry added ("取消"), index 2 the second ("申请"), which opens the settings.
            this.permissDialog = new UIAlertDialog(param, this.mContext, new DialogHelper.ButtonCallback() {
                @Override
                public void onButtonClick(int index) {
                    if (index != 1) {
                        // A failing startActivity is only printed, and both branches reach
                        // dismiss, so the dialog closes either way.
                        try {
                            Uri packageURI = Uri.parse("package:" + MDModule.this.mContext.getPackageName());
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
                            MDModule.this.mContext.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    MDModule.this.permissDialog.dismiss();
                }
            }).create();
        }
        // Guards against calling show on a dialog already visible when the method is called again.
        if (!this.permissDialog.isShowing()) {
            this.permissDialog.show();
        }
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setMDWebview(MDWebview mdWebview) {
        this.mdWebview = mdWebview;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void excuteCallback(CallbackInfo callbackInfo) {
        this.mdWebview.excuteCallback(callbackInfo);
    }

    /**
     * Packs the three strings into a CallbackInfo and delivers it through the web view on the
     * calling thread. excuteCallbackOnMainThread passes to the web view's own main-thread method
     * instead.
     */
    public void excuteCallback(String callbackId, String data, String error) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = data;
        callbackInfo.error = error;
        excuteCallback(callbackInfo);
    }

    public void excuteCallbackOnMainThread(CallbackInfo callbackInfo) {
        this.mdWebview.excuteCallbackOnMainThread(callbackInfo);
    }

    /**
     * Goes to the web view's current window at the time of the call, so after a window change
     * events reach the new window.
     */
    public void sendEvent(String eventName, String arg) {
        this.mdWebview.getCurWindow().dispatchEvnets(eventName, arg);
    }

    public void insertViewToCurWindow(View view, FrameLayout.LayoutParams lp) {
        this.mdWebview.getCurWindow().insertViewToCurWindow(view, lp);
    }

    public void insertViewToCurWebview(View view, FrameLayout.LayoutParams lp, String index) {
        this.mdWebview.getCurWindow().insertViewToWebview(view, lp, index);
    }

    public void removeViewFromCurWindow(View view) {
        this.mdWebview.getCurWindow().removeViewFromCurWindow(view);
    }

    public void clean() {
    }

    public final void onDestroy() {
    }

    /**
     * Registers this module with the current window first, then starts the activity from that same
     * window with the given request code. onActivityResult below is the empty hook subclasses
     * override to receive results.
     */
    protected void startActivityForResult(Intent intent, int requestCode) {
        this.mdWebview.getCurWindow().registerFragmetForResult(this);
        this.mdWebview.getCurWindow().startActivityForResult(intent, requestCode);
    }

    protected void registerAcitvityForResult(MDModule request) {
        this.mdWebview.getCurWindow().registerAcitvityForResult(request);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public MDBrowser getMdBrowser() {
        return this.mdWebview.getMdBrowser();
    }

    /**
     * Callers must handle null, returned when no handler exists.
     */
    public ModuleExecuteInfo getModuleExecuteInfo(String methodName) {
        if (this.moduleMethodHandler != null) {
            return this.moduleMethodHandler.getExecuteInfo(methodName);
        }
        return null;
    }

    /**
     * Holds the web view through a WeakReference so a pending permission request does not keep it
     * reachable. Both callbacks are empty here.
     */
    public static class PermissionRequestListener implements PermissionUtils.OnPermissionListener {
        String permission;
        WeakReference<MDWebview> webviewRef;

        public PermissionRequestListener(MDWebview view, String permission) {
            this.webviewRef = new WeakReference<>(view);
            this.permission = permission;
        }

        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(String[] permissions) {
        }
    }
}
