/*
 * Shows a full-screen splash and then walks a fixed startup chain before opening MDMainActivity.
 * The chain runs in this order: privacy consent, the runtime permission request, cache clearing on
 * a background task, an optional bundled widget install, and finally skip, which starts the main
 * screen and finishes the splash. Consent is asked only when the "notFirstPermission" flag in
 * SettingsStore is false and the build config supplies privacy text. The static handler and isSkip
 * live outside any instance. The local broadcast receiver lets another component close the splash
 * early.
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pelronor.BackgroundWatcher;
import com.pelronor.CacheCleaner;
import com.pelronor.DebugLogger;
import com.pelronor.DialogHelper;
import com.pelronor.MessageDialog;
import com.pelronor.PrefsManager;
import com.pelronor.SettingsStore;
import com.pelronor.UIAlertDialog;
import com.pelronor.WidgetInstaller;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDUpdateUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.GET_TASKS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * app启动第一个界面
 */
public class SplashActivity extends Activity {
    /**
     * Request code passed to PermissionUtils.requestPermissions in inspectPermission.
     */
    private static final int permissionRequestWaht = 1;
    public static final String SPLASH = "splash";
    /**
     * Within this class only skip writes it, setting it true once MDMainActivity has been started;
     * being static, it outlives this activity instance.
     */
    private static AtomicBoolean isSkip = new AtomicBoolean(false);
    /**
     * Static, so it outlives each activity. onCreate replaces it with a SplashHandler and
     * onDestroy sets it to null.
     */
    static Handler handler = new Handler();
    private PermissionUtils.OnPermissionListener permissionListener;
    /**
     * Another component can close the splash by sending the local broadcast
     * "com.pelronor.splashfinish". The same no-animation transition as skip is used.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.pelronor.splashfinish")){
                finish();
                int resAnimID = MDResourcesUtil.getResAnimID("loading_no_anim");
                overridePendingTransition(resAnimID, resAnimID);
            }
        }
    };

    /**
     * 进入主页面,使用无动画的过渡效果
     */
    private static void skip(final SplashActivity splashActivity) {
        // The transition override must follow startActivity so it applies to that switch. Passing
        // the same animation ID for enter and exit gives the no-animation handoff.
        Intent mainIntent = new Intent(splashActivity, MDMainActivity.class);
        splashActivity.startActivity(mainIntent);
        isSkip.set(true);
        int resAnimID = MDResourcesUtil.getResAnimID("loading_no_anim");
        splashActivity.overridePendingTransition(resAnimID, resAnimID);
        splashActivity.finish();
    }

    /**
     * 启动闪屏
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the splash view is inflated under it.
        setTheme(MDResourcesUtil.getResStyleID("splashTheme"));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Root view fills the window and carries the drawable named "splash" as its whole content.
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        if (MDResourcesUtil.getResDrawableID(SPLASH) > 0) {
            linearLayout.setBackgroundResource(MDResourcesUtil.getResDrawableID(SPLASH));
        } else {
            linearLayout.setBackgroundResource(MDResourcesUtil.getResDrawableID(SPLASH));
        }
        setContentView(linearLayout);

        // SplashHandler holds the activity only weakly, so the static field does not keep a
        // destroyed splash alive.
        handler = new SplashHandler(this);

        // Granted continues the chain with loadAppFile. Denied continues too unless a denied
        // permission is in the must list, in which case the permission dialog is shown.
        permissionListener = new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                DebugLogger.log("", DebugLogger.TARGET_MD_LOGGER, "onPermissionGranted", DebugLogger.LEVEL_DEBUG);
                loadAppFile();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                StringBuilder denied = new StringBuilder();
                for (String permission : deniedPermissions) {
                    denied = denied.append(permission);
                }
                // For example, a denial of [READ_PHONE_STATE] shows the dialog, while a denial
                // containing none of the four must permissions goes on to loadAppFile.
                if (hasMustPermiss(deniedPermissions)) {
                    showPermissionDialog();
                } else {
                    loadAppFile();
                }
            }
        };
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver,new IntentFilter("com.pelronor.splashfinish"));
        // Base64-encoded text, decoded in initDiolog; a null or empty value skips the consent
        // dialog.
        final String privacyContent = (String) MDBuildConfigUtil.getBuildConfigValue(this, "PRIVACY_CONTENT");
        try {
            //已同意过隐私协议则直接检查权限
            SettingsStore store = new SettingsStore(this);
            // Defaults to false on first launch and becomes true only in onAgree.
            Boolean isAgeement  = store.getBoolean("notFirstPermission",false);
            if (isAgeement) {
                inspectPermission();

            } else {
                if (!MDTextUtil.isEmpty(privacyContent)) {
                    initDiolog(privacyContent);
                }else{
                    inspectPermission();
                }
            }
        } catch (Exception e) {
            // Any failure while reading the stored flag still moves on to the permission check, so
            // startup does not stall.
            inspectPermission();
        }
    }

    /**
     * Builds a set from the denied array and returns true at the first of the four must
     * permissions it contains; an empty denied array returns false.
     */
    private boolean hasMustPermiss(String[] deniedPermissions) {
        Set<String> shouldPermiss = new HashSet<>();
        for (String permiss : deniedPermissions) {
            shouldPermiss.add(permiss);
        }
        String[] mustPermissions = new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_FINE_LOCATION, GET_TASKS};
        for (String string : mustPermissions) {
            if (shouldPermiss.contains(string)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Created once on first use and reused, so repeated denials reshow one dialog instead of
     * stacking new ones.
     */
    Dialog permissDialog;

    private void showPermissionDialog() {
        if (permissDialog == null) {
            UIAlertParam param = new UIAlertParam();
            param.title = "权限申请";
            param.cancelAble = false;
            param.msg = "电话权限、存储权限为必备权限，请全部开通才能正常使用APP";
            param.buttons = new ArrayList<>();
            param.buttons.add("取消");
            param.buttons.add("申请");
            permissDialog = new UIAlertDialog(param, SplashActivity.this, new DialogHelper.ButtonCallback() {
                @Override
                public void onButtonClick(int index) {
                    // Index is 1-based in the order the buttons were added: 1 is "取消", which
                    // continues loading without the permissions; 2 is "申请", which asks again.
                    if (index == 1) {
                        loadAppFile();
                    } else {
                        inspectPermission();
                    }
                    permissDialog.dismiss();
                }
            }).create();
        }
        // Guards against calling show on a dialog that is already visible.
        if (!permissDialog.isShowing()) {
            permissDialog.show();
        }
    }

    public void initDiolog(String privacyContent) {
        // Decodes the build-config text from Base64 with the default flags before display.
        String privacyText = new String(android.util.Base64.decode(privacyContent.getBytes(), Base64.DEFAULT));
        final MessageDialog dialog = new MessageDialog(this);
        dialog.cancelable(false).cancelOnTouchOutside(false).setPositiveText("同意")
                .setNegativeText("不同意").setMessage(privacyText).setListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onAgree() {
                SettingsStore store = new SettingsStore(SplashActivity.this);
                store.putBoolean("notFirstPermission",true);
                dialog.dismiss();
                inspectPermission();
            }

            @Override
            public void onRefuse(){
                // Refusing shows a second, non-cancelable prompt. "退出" finishes the splash, while
                // "返回" closes only this prompt and leaves the privacy dialog open.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
                alertDialog.setMessage(getString(MDResourcesUtil.getResStringID("permission_refuse")));
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton("退出",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // This still refers to the privacy MessageDialog. The local AlertDialog
                        // named dialog declared below shadows it only from its declaration onward.
                        dialog.dismiss();
                        finish();
                    }
                });
                alertDialog.setPositiveButton("返回",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }

            @Override
            public void onClose() {
                dialog.dismiss();
            }

        }).show();
    }

    private void inspectPermission() {
        // 判断sdk版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            loadAppFile();
        } else {
            String[] requestPermissions = {WRITE_EXTERNAL_STORAGE,
                    READ_PHONE_STATE, GET_TASKS};
            if (requestPermissions != null) {
                List<String> permissions = new ArrayList<>();
                Collections.addAll(permissions, requestPermissions);
                requestPermissions = new String[permissions.size()];
                permissions.toArray(requestPermissions);
            }
            // When the intent extras carry "isTem" true, no request is made; loadAppFile applies
            // the same test. Results come back through onRequestPermissionsResult into
            // permissionListener.
            if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("isTem", false)) {
                PermissionUtils.requestPermissions(this, permissionRequestWaht, requestPermissions, permissionListener, null);
            }

        }

    }

    /**
     * 清理缓存后检查widget更新
     */
    private void loadAppFile() {
        try {
            // An exception while reading the extras is only logged, and the chain stops there.
            if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("isTem", false)) {
                new ClearCacheTask(this).execute(new Void[0]);
            }
        } catch (Exception e) {
            MDModlueUtil.log("SplashActivity接收intent字段异常!!!!");
        }
    }

    /**
     * 检查widget是否需要更新
     */
    private static void checkApkWidgetUpdate(final SplashActivity activity) {
        //检查更新
        if (MDConstants.PATH_REALSE && (MDUpdateUtil.isNeedUpdateWidget(activity))) {
            new WidgetUpdateTask(activity).execute(new Void[0]);

        } else {
            skip(activity);
        }

    }

    /**
     * On any message, runs the widget-update step for the activity if it is still referenced.
     */
    static class SplashHandler extends Handler {

        private WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null) {
                checkApkWidgetUpdate(activityRef.get());
            }
        }
    }

    /**
     * Calls WidgetInstaller.installBundled off the UI thread and handles the Boolean result back
     * on the UI thread.
     */
    static class WidgetUpdateTask extends AsyncTask {
        private SplashActivity activity;

        public WidgetUpdateTask(SplashActivity splashActivity) {
            activity = splashActivity;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return checkWidgetUpdate((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleUpdateResult((Boolean) o);
        }

        /**
         * 安装更新资源
         */
        protected Boolean checkWidgetUpdate(Void... params) {
            return WidgetInstaller.installBundled(activity);
        }


        /**
         * 处理更新资源的结果
         */
        protected void handleUpdateResult(Boolean result) {
            // On success, the current app version name is recorded before moving to the main
            // screen. On failure, the splash finishes without opening it.
            if (result) {
                PrefsManager.getInstance(activity).setAppVersion(MDNativeUtils.getAppVersionName(activity));
                skip(activity);
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Clears the cache directory in the background, then hands control to checkApkWidgetUpdate on
     * the UI thread.
     */
    static class ClearCacheTask extends AsyncTask {
        private WeakReference<SplashActivity> activityRef;

        public ClearCacheTask(SplashActivity splashActivity) {
            activityRef = new WeakReference<>(splashActivity);

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return clearCache((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCacheCleaned((Boolean) o);
        }


        /**
         * 清理缓存
         */
        protected Boolean clearCache(Void... params) {
            // Uses the application context's cache directory, so the activity is not needed while
            // the task runs in the background.
            return CacheCleaner.clearDir(MDApplication.getContext().getCacheDir().getPath());
        }


        /**
         * 缓存清理完成后检查更新
         */
        protected void onCacheCleaned(Boolean result) {
            super.onPostExecute(result);
            SplashActivity activity = activityRef.get();
            // The weak reference may have been cleared by now; a splash already gone has nothing
            // left to check or skip.
            if (activity != null) {
                checkApkWidgetUpdate(activity);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so PermissionUtils can call back permissionListener with the granted
        // or denied outcome.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the field is set to null, since unregistering needs
        // the same instance that was registered.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
        permissionListener = null;
        broadcastReceiver = null;
        handler = null;
        // Drops the listener handed to PermissionUtils so it no longer points at this destroyed
        // activity.
        PermissionUtils.setmOnPermissionListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back so the user cannot leave the splash in the middle of the startup chain.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause registers this activity with BackgroundWatcher; onResume cancels the most
        // recent registration.
        BackgroundWatcher.getInstance().watch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundWatcher.getInstance().cancelLast();
    }
}
