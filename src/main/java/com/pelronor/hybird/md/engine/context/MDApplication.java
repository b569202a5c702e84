/*
 * Runs app start-up: it installs an uncaught-exception handler and reads APP_TYPE from build
 * config. It then registers with AppMonitor, runs six environment checks and finally calls init.
 * Each check is enabled by a Boolean build-config field of the same name and also needs its own
 * NetUtil condition. When both hold, an APP_TYPE of 1 only logs and shows a toast. Any other
 * APP_TYPE switches on the DebugLogger flags, logs, toasts and exits the process. init tracks
 * activities, forwards resume and pause of MDActivity instances as events, and runs each
 * configured module's launch method. The static instance and stack are null until onCreate runs.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelronor.ActivityLifecycleHandler;
import com.pelronor.ActivityLifecycleHandler.ActivityLifecycleListener2;
import com.pelronor.ActivityStack;
import com.pelronor.AppMonitor;
import com.pelronor.DebugLogger;
import com.pelronor.EmulatorInfoListener;
import com.pelronor.NetUtil;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDUncatchExHandler;
import com.pelronor.hybird.md.engine.window.MDActivity;

public class MDApplication extends MultiDexApplication {
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Set in onCreate; getContext dereferences it, so calling that before onCreate throws
     * NullPointerException.
     */
    private static MDApplication instance;
    public static ActivityStack stack;
    ActivityLifecycleHandler activityLifecycleHandler;
    /**
     * Read once from the APP_TYPE build-config value. It is null when the field is absent, which
     * isShowDebug treats as not 1.
     */
    private Integer mAppType;

    @Override
    public void onCreate() {
        super.onCreate();
        MDUncatchExHandler.getAppExceptionHandler().init(getApplicationContext());
        // Must be set before the checks, because checkIsRunningInEmulator's exit path calls
        // getInstance().
        instance = this;
        // A non-Integer APP_TYPE value would throw ClassCastException here.
        this.mAppType = (Integer) MDBuildConfigUtil.getBuildConfigValue(this, "APP_TYPE");
        AppMonitor.getInstance().register(this);
        // The checks run in this order, and any of them may call System.exit. In that case the
        // later checks and init never run.
        checkRootAPP();
        checkIsRunningInEmulator();
        checkIsBeingTracedByJava();
        checkIsDebug();
        checkIsWifiProxy();
        checkIsXposedExist();
        init();
    }

    /**
     * Returns false when the field is missing; a present field that is not a Boolean throws
     * ClassCastException. Example: checkRootAPP defined as true gives true, absent gives false.
     */
    private boolean getChecked(String key) {
        if (MDBuildConfigUtil.getBuildConfigValue(this, key) == null) {
            return false;
        }
        return ((Boolean) MDBuildConfigUtil.getBuildConfigValue(this, key)).booleanValue();
    }

    private void checkRootAPP() {
        boolean isRooted = getChecked("checkRootAPP");
        // Example: flag true, the NetUtil condition true and APP_TYPE 1 gives a log, a warning
        // toast and a return. The same with APP_TYPE 2 or null sets both DebugLogger flags, logs,
        // toasts and exits with status 0.
        if (isRooted && NetUtil.isNetworkReady()) {
            if (isShowDebug()) {
                MDModlueUtil.log("-------checkRootAPP------" + "app处于root环境，请注意！");
                Toast.makeText(this, "app处于root环境，请注意！", Toast.LENGTH_SHORT).show();
                return;
            }
            DebugLogger.showDebug = true;
            DebugLogger.saveToFile = true;
            MDModlueUtil.log("-------checkRootAPP------" + "app处于root环境，正在退出！");
            Toast.makeText(this, "app处于root环境，正在退出！", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    private void checkIsRunningInEmulator() {
        boolean isRunningInEmulator = getChecked("checkIsRunningInEmulator");
        // Here the gate is checkConnection, given a listener that logs whatever emulator info it
        // reports; the check proceeds only if the call returns true.
        if (isRunningInEmulator && NetUtil.checkConnection(this, new EmulatorInfoListener() {
            @Override
            public void onEmulatorInfo(String info) {
                MDModlueUtil.log("模拟器信息为：-------->" + info);
            }
        })) {
            if (isShowDebug()) {
                MDModlueUtil.log("-------checkIsRunningInEmulator------" + "app处于模拟器环境，请注意！");
                Toast.makeText(this, "app处于模拟器环境，请注意！", Toast.LENGTH_SHORT).show();
                return;
            }
            DebugLogger.showDebug = true;
            DebugLogger.saveToFile = true;
            MDModlueUtil.log("-------checkIsRunningInEmulator------" + "app处于模拟器环境，正在退出！");
            // Uses the application context from getInstance(), which is why instance is assigned
            // before the checks run.
            Toast.makeText(getInstance().getApplicationContext(), "app处于模拟器环境，正在退出！", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    private void checkIsBeingTracedByJava() {
        boolean isDubuging = getChecked("checkIsBeingTracedByJava");
        // Same pattern as checkRootAPP, gated on isMobileConnected instead.
        if (isDubuging && NetUtil.isMobileConnected()) {
            if (isShowDebug()) {
                MDModlueUtil.log("-------checkIsBeingTracedByJava------" + "app处于动态调试，请注意！");
                Toast.makeText(this, "app处于动态调试，请注意！", Toast.LENGTH_SHORT).show();
                return;
            }
            DebugLogger.showDebug = true;
            DebugLogger.saveToFile = true;
            MDModlueUtil.log("-------checkIsBeingTracedByJava------" + "app处于动态调试，正在退出！");
            Toast.makeText(this, "app处于动态调试，正在退出！", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    private void checkIsDebug() {
        boolean isDubug = getChecked("checkIsDebug");
        // Same pattern, gated on isNetworkAvailable.
        if (isDubug && NetUtil.isNetworkAvailable(this)) {
            if (isShowDebug()) {
                MDModlueUtil.log("-------checkIsDebug------" + "app处于dubug状态，请注意！");
                Toast.makeText(this, "app处于dubug状态，请注意！", Toast.LENGTH_SHORT).show();
                return;
            }
            DebugLogger.showDebug = true;
            DebugLogger.saveToFile = true;
            MDModlueUtil.log("-------checkIsDebug------" + "app处于dubug状态，正在退出！");
            Toast.makeText(this, "app处于dubug状态，正在退出！", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    private void checkIsWifiProxy() {
        boolean proxyEnabled = getChecked("checkIsWifiProxy");
        // Same pattern, gated on isProxyEnabled.
        if (proxyEnabled && NetUtil.isProxyEnabled(this)) {
            if (isShowDebug()) {
                MDModlueUtil.log("-------checkIsWifiProxy------" + "app处于wifi代理模式，请注意！");
                Toast.makeText(this, "app处于wifi代理模式，请注意！", Toast.LENGTH_SHORT).show();
                return;
            }
            DebugLogger.showDebug = true;
            DebugLogger.saveToFile = true;
            MDModlueUtil.log("-------checkIsWifiProxy------" + "app处于wifi代理模式，正在退出！");
            Toast.makeText(this, "app处于wifi代理模式，正在退出！", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    private void checkIsXposedExist() {
        boolean existence = getChecked("checkIsXposedExist");
        // Same pattern, gated on isConnected.
        if (existence && NetUtil.isConnected()) {
            if (isShowDebug()) {
                MDModlueUtil.log("-------checkIsXposedExist------" + "app处于exposed框架，请注意！");
                Toast.makeText(this, "app处于exposed框架，请注意！", Toast.LENGTH_SHORT).show();
                return;
            }
            DebugLogger.showDebug = true;
            DebugLogger.saveToFile = true;
            MDModlueUtil.log("-------checkIsWifiProxy------" + "app处于exposed框架，正在退出！");
            Toast.makeText(this, "app处于exposed框架，正在退出！", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    /**
     * True only for APP_TYPE 1. Null or any other value gives false, which makes every enabled
     * check that fires exit rather than warn.
     */
    public boolean isShowDebug() {
        return this.mAppType != null && this.mAppType.intValue() == 1;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is installed before any of the
        // start-up code above executes.
        MultiDex.install(this);
    }

    private void init() {
        // A new stack is created here, so getStack returns null until onCreate has reached init.
        stack = new ActivityStack();
        registerActivityLifecycleCallbacks(stack);
        MDConfigLoad.checkVersion();
        this.activityLifecycleHandler = new ActivityLifecycleHandler();
        registerActivityLifecycleCallbacks(this.activityLifecycleHandler);
        this.activityLifecycleHandler.addListener(new ActivityLifecycleListener2() {
            @Override
            public void onResume(Activity activity) {
                // Only MDActivity instances receive the event, named "resume" here and "pause"
                // below, always with an empty argument.
                if (activity != null && (activity instanceof MDActivity)) {
                    ((MDActivity) activity).getMdFragmentManager().dispatchEvent("resume", "");
                }
            }

            @Override
            public void onPause(Activity activity) {
                if (activity != null && (activity instanceof MDActivity)) {
                    ((MDActivity) activity).getMdFragmentManager().dispatchEvent("pause", "");
                }
            }
        });
        // Each listed module's launchClassMethod, a public static method(Context), runs once here.
        for (ModuleInfo info : MDConfigLoad.getModuleInfo(this)) {
            // Modules with an empty launchClassMethod are skipped.
            if (!TextUtils.isEmpty(info.launchClassMethod)) {
                try {
                    // invoke with a null receiver works only for a static method. A missing class
                    // or method, or an exception it throws, is logged, and the loop moves on to
                    // the next module.
                    Class.forName(info.className).getMethod(info.launchClassMethod, Context.class).invoke(null, this);
                } catch (Exception e) {
                    MDModlueUtil.log("module " + info.name + " launch method not run: " + e);
                }
            }
        }
    }

    /**
     * Resolves the label resource of the app's package info. Any failure, such as a labelRes of 0
     * when the label is not a resource, is printed and returns null.
     */
    public static synchronized String getAppName(Context context) {
        String applicationName;
        try {
            applicationName = context.getResources().getString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            applicationName = null;
        }
        return applicationName;
    }

    public static MDApplication getInstance() {
        return instance;
    }

    public static ActivityStack getStack() {
        return stack;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * Before onCreate the handler is null, so a listener passed then is silently dropped.
     */
    public void setActivityLifecycleListener(ActivityLifecycleListener lifecycleListener) {
        if (this.activityLifecycleHandler != null) {
            this.activityLifecycleHandler.addActivityLifecycleListener(lifecycleListener);
        }
    }
}
