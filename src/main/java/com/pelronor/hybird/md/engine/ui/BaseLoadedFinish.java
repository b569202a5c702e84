/*
 * Base activity that relays local broadcasts and network changes as events to the fragment
 * manager. On the first page-finished broadcast it runs the splash-finish step with its whitelist
 * and signature checks. onCreate registers two receivers and may launch SplashActivity, and
 * onDestroy unregisters both, so those two methods must stay paired. A failed check shows a dialog
 * that cannot be dismissed and whose only button finishes the activity.
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.pelronor.PrimaryLogger;
import com.pelronor.SecondaryLogger;
import com.pelronor.hybird.md.engine.entity.AppInfo;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.window.MDActivity;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class BaseLoadedFinish extends MDActivity {
    /**
     * Starts false and is set by the receiver before it calls handleSplashFinish, so later
     * loadingfinish broadcasts are ignored. It is a plain field, so a recreated activity starts at
     * false again.
     */
    private boolean isFirst;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These four actions reach broadcastReceiver only when sent through LocalBroadcastManager,
        // not through ordinary system broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelronor.html.loadingfinish");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.pelronor.manualclose");
        intentFilter.addAction("com.pelronor.gloable.event");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
        // A second, system-wide registration for connectivity changes; connectionReceiver
        // dispatches the same online/offline events as the local receiver.
        IntentFilter connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, connectionIntentFilter);
        // isShowSplashActivity is inherited; when it is set the splash screen opens on top of this
        // activity at creation.
        if (isShowSplashActivity) {
            startActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setDebug() {
        // Only release builds switch the loggers off; otherwise their current state is left
        // untouched.
        if (MDConstants.PATH_REALSE) {
            PrimaryLogger.enabled = false;
            SecondaryLogger.enabled = false;
            SecondaryLogger.enabled = false;
        }

    }

    private void startActivity() {
        // Opens SplashActivity with the boolean extra "isTem" set to true.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("isTem", true);
        startActivity(intent);
        // The same animation resource is used for both enter and exit, so both sides of the
        // transition look alike.
        int resIntID = MDResourcesUtil.getResAnimID("loading_no_anim");
        overridePendingTransition(resIntID, resIntID);
    }

    /**
     * Runs once per activity instance, from the first loadingfinish broadcast. The splash
     * broadcast is sent only when autoLaunch is on (a config without appSetting has it off), but
     * both checks always run.
     */
    protected void handleSplashFinish() {
        AppSetting appSetting = MDConfigLoad.loadConfigInfo(getApplicationContext()).appSetting;
        boolean isAutoNotifyFinish = appSetting != null && appSetting.autoLaunch;
        if (isAutoNotifyFinish) {
            Intent intent = new Intent();
            // The package is set to this app's own name, resolved through MDNativeUtils.
            intent.setPackage(MDNativeUtils.getPackageName(getApplicationContext()));
            intent.setAction("com.pelronor.splashfinish");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        checkWhileList();
        checkSignInfo();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // getAction is not null-checked; every action registered in the filter is non-null.
            if (action.equals("com.pelronor.html.loadingfinish")) {
                if (!isFirst) {
                    isFirst = true;
                    handleSplashFinish();
                }

            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A type of "none" becomes an "offline" event and any other type an "online"
                // event. Both carry a payload such as {"connectionType":"none"}.
                String netWorkType = MDNativeUtils.getConnectionType(getApplicationContext());
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("connectionType", netWorkType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (netWorkType.equals("none")) {
                    getMdFragmentManager().dispatchEvent("offline",jsonObject.toString());
                } else {
                    getMdFragmentManager().dispatchEvent("online",jsonObject.toString());
                }
            } else if (action.equals("com.pelronor.manualclose")) {
                // A manual close sends splashfinish at once, whatever autoLaunch is set to, and
                // without the package set in handleSplashFinish.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.pelronor.splashfinish"));
            } else if(action.equals("com.pelronor.gloable.event")){
                String event=intent.getStringExtra("event");
                String eventData=intent.getStringExtra("eventData");
                // The event is forwarded only when both the name and the data extras are
                // non-empty; otherwise it is dropped silently.
                if(!TextUtils.isEmpty(event)&&!TextUtils.isEmpty(eventData)){
                    getMdFragmentManager().dispatchEvent(event,eventData);
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Both receivers are unregistered before super.onDestroy. Android's unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered, so this relies on
        // onCreate having registered it.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                String netWorkType = MDNativeUtils.getConnectionType(getApplicationContext());
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("connectionType", netWorkType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (netWorkType.equals("none")) {
                    getMdFragmentManager().dispatchEvent("offline",jsonObject.toString());
                } else {
                    getMdFragmentManager().dispatchEvent("online",jsonObject.toString());
                }
            }
        }
    };

    /**
     * Linear scan comparing the device UUID string to each element's string. For example,
     * ["a","b"] with UUID "b" matches at index 1 and stops; an empty array gives false.
     */
    protected boolean isInWhiteList(JsonArray whiteLsit) {
        boolean result = false;
        String uuid = MDNativeUtils.getUUIDString(this);
        int size = whiteLsit.size();
        for (int i = 0; i < size; i++) {
            // Gson's getAsString throws for elements that are not single primitives, so the list
            // is expected to hold only strings.
            String white = whiteLsit.get(i).getAsString();
            if (uuid.equals(white)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A missing appSetting, or a whitelist that is null or empty, means no restriction; otherwise
     * the device must be listed or the blocking dialog appears.
     */
    private void checkWhileList() {
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(getApplicationContext());
        AppSetting appSetting = configInfo.appSetting;
        if (appSetting == null || appSetting.whitelist == null || appSetting.whitelist.size() == 0) {
            return;
        }
        JsonArray whiteList = appSetting.whitelist;
        if (whiteList == null || whiteList.size() <= 0 || !isInWhiteList(whiteList)) {
            showCancelDialog("提示", "本手机没有该APP的使用权限");
        }
    }

    private void checkSignInfo() {
        // Only release builds check the signature. They pass only when appInfo.signInfo is
        // non-empty and equals the MD5 that AppInfoUtil computes for this app; a missing signInfo
        // fails.
        if (MDConstants.PATH_REALSE) {
            ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(getApplicationContext());
            AppInfo appInfo = configInfo.appInfo;
            if (appInfo != null && !TextUtils.isEmpty(appInfo.signInfo) && appInfo.signInfo.equals(AppInfoUtil.getSignMD5(getApplicationContext()))) {
                return;
            } else
                showCancelDialog("提示", "应用验证签名失败");
        }
    }

    /**
     * Builds the blocking alert used by both checks.
     */
    private void showCancelDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        // With both outside touch and back disabled, the button is the only way out, and it closes
        // the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
}
