package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelronor.AppManager;
import com.pelronor.MessageDialog;
import com.pelronor.DeviceInfoUtil;
import com.pelronor.NotificationHelper;
import com.pelronor.PrefsManager;
import com.pelronor.JsCallbackHelper;
import com.pelronor.DialogHelper;
import com.pelronor.ToastHelper;
import com.pelronor.TaskParam;
import com.pelronor.TaskResult;
import com.pelronor.WidgetInstaller;
import com.pelronor.NativeDispatcher;
import com.pelronor.OrientationCallback;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.device.MDAudioManager;
import com.pelronor.hybird.md.engine.device.MDLoactionListener;
import com.pelronor.hybird.md.engine.device.NativeLoaction;
import com.pelronor.hybird.md.engine.entity.AddressComponent;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.EmailBodyParam;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlReq;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlRes;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.GetPrefsReq;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.UIToastParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.net.HttpControl;
import com.pelronor.hybird.md.engine.net.IHttpCallback;
import com.pelronor.hybird.md.engine.net.MDRequestError;
import com.pelronor.hybird.md.engine.net.RequestParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.BadgeUtil;
import com.pelronor.hybird.md.engine.util.MDBrightnessUtil;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDUriUtils;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.util.StatusBarUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.widget.ActionSheetFragment;
import com.pelronor.ModuleRegistry;
import com.pelronor.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi"})
public class JSBridge extends MDModule implements INativieMethod {
    public final static String EMPTY="";
    // Job types for MediaTask: doInBackground and onPostExecute switch on TASK_TAKE_PHOTO and
    // TASK_PICK_PHOTO. These values are separate from the CODE_* constants, which label activity
    // results rather than background jobs.
    private static final int TASK_TAKE_PHOTO = 101, TASK_PICK_PHOTO = 102, TASK_SAVE_MEDIA = 103;
    // Assigned by every constructor call, so it refers to the most recently created bridge rather
    // than to the bridge of any particular webview.
    private static MDModule INSTANCE;
    // Request codes given to startActivityForResult and matched again in onActivityResult; they
    // must stay distinct from each other, or a returning result would be routed to the wrong media
    // branch.
    private static final int CODE_TAKE_PHOTO = 201;
    private static final int CODE_PICK_PHOTO = 202;
    private static final int CODE_PICK_VIDEO = 203;
    private static final int CODE_CAPTURE_VIDEO = 204;
    private static final int CODE_RECORD_AUDIO = 205;

    // Remaining play count for startPlay. The completion listener reads and decrements it, and
    // each new startPlay overwrites it, so only one repeating playback is tracked at a time.
    private int repeatCount = 0;
    // Holds the parameters of the latest actionSheet call; each call replaces the previous value
    // before the sheet is built.
    private UIActionSheetParam actionSheetParam = null;

    private Uri imageUri;

    // The single progress dialog shared by showProgress and hideProgress; showProgress builds a
    // new one only when this is null or no longer showing.
    private ProgressDialog progressDialog;

    // Created on the first granted startLocation and reused afterwards, so options applied by an
    // earlier call stay in effect unless a later call sets them again.
    private NativeLoaction locationHelper;
    // Rewritten by every startLocation call. The location listener reads this field at each fix,
    // so fixes go to the callback of the latest caller even if an older helper run started them.
    private String locationCallbackId;
    // Options of the current getMedia request, read again by onActivityResult and sendPhotoResult
    // once the camera or picker has returned.
    private MDMedia mediaParam;
    // File the camera is told to write into by takePhoto; onActivityResult hands it to MediaTask
    // when CODE_TAKE_PHOTO comes back.
    private File takePhotoFile;
    // Callback that receives photo results, video results and cancellations from onActivityResult;
    // set by getMedia before any picker or camera starts.
    private String mediaCallbackId;
    private MediaRecorder recorder;
    // Target path of the current recording, set by startRecord. When CODE_RECORD_AUDIO returns,
    // the system recorder's file is copied here.
    private String audioPath;
    // Player created by startPlay; stopPlay stops, releases and nulls it, which is what lets the
    // next startPlay build a fresh one.
    private MediaPlayer mediaPlayer;
    // All database handlers (open, close, transaction, execute, select) delegate to this one
    // registry, which is created together with the bridge.
    private ModuleRegistry moduleRegistry;

    // The base class stores the context and webview that every handler later reads through
    // mContext and mdWebview; after that the new bridge becomes INSTANCE.
    public JSBridge(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
        setModuleName(EMPTY);
        moduleRegistry = new ModuleRegistry();
        INSTANCE = this;
    }

    //region physical
    public String locationServicesEnabled(String params, String callbackId) {
        // Answers with the strings "true" or "false" as a bridge return value. The result is
        // "true" when either the GPS or the network provider is enabled, and callbackId is not
        // used.
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        boolean isJumpSetting = false;
        try {
            // A missing or unparsable params string is only logged and leaves isJumpSetting false,
            // so the settings screen is not opened.
            JSONObject jsonObject = new JSONObject(params);
            isJumpSetting = jsonObject.optBoolean("isJumpSetting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off and isJumpSetting true, the system location settings screen is
        // started. The method still returns "false" at once, without waiting for the user to
        // change anything there.
        if (!isGPSEnabled && !isNetworkEnabled) {
            // no network provider is enabled
            if (isJumpSetting) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
            return "false";
        } else {
            return "true";
        }
    }

    //endregion

    //region window

    public void openWin(String jsonStr, String callbackId) {
        // 判断是否强制横竖屏
        if (MDConstants.ORIENTATION) {
            // 若不继承这个接口则说明暂时不需要屏幕方向,提前return
            if (!(mContext instanceof OrientationCallback))
                return;
            ((OrientationCallback) mContext).submit(MDConstants.orientationMap
                    .get("appOrientation"));
        }
        // Execution reaches this point only when forced orientation is off or the context
        // implements OrientationCallback; otherwise the method has already returned above, without
        // opening a window or sending any callback.
        DebugLogger.log(EMPTY, DebugLogger.TARGET_MD_LOGGER, "curent-----thread----:"
                + Thread.currentThread().getName(), DebugLogger.LEVEL_DEBUG);
        // Parsed separately from WindowParam only to learn whether the "bounces" key was present.
        // On a parse failure it stays null and the bounces value is ignored.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The typed copy supplies every window field used below; no path through this handler
        // sends a callback, whatever the outcome.
        WindowParam windowParam = MDGsonUtil.getInstance().fromJson(
                jsonStr, WindowParam.class);
        if (!MDTextUtil.isEmpty(windowParam.name)
                && !MDTextUtil.isEmpty(windowParam.url)) {
            // A window named "root" is never opened by this handler; the request is only logged.
            if (windowParam.name.equals("root")) {
                DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, EMPTY, DebugLogger.LEVEL_DEBUG);
            } else {
                // The new window starts with the app-wide orientation stored under
                // "appOrientation". It is recorded under the window's own name, so a later
                // setScreenOrientation called from that window can replace it.
                MDConstants.orientationMap.put(windowParam.name,
                        MDConstants.orientationMap
                                .get("appOrientation"));
                // pageParam is flattened to its string form in mdpageParams before the window
                // layer receives the parameters.
                if (windowParam.pageParam != null)
                    windowParam.mdpageParams = windowParam.pageParam.toString();
                // realUrl is derived from the requested url together with the calling webview's
                // current url, and it is what the window layer loads.
                windowParam.realUrl = MDWebPathUtil.getUrlNativePath(
                        windowParam.url, mdWebview.getUrl());
                // windowBounces is copied only when the key was given explicitly, so an absent key
                // leaves windowBounces at whatever value parsing gave it.
                if (jsonObject != null && jsonObject.has("bounces"))
                    windowParam.windowBounces = windowParam.bounces;
                mdWebview.getMDWindow().openWindow(windowParam);
            }
        } else {
            // A missing name or url ends the call here with a log entry; nothing is opened.
            DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, EMPTY, DebugLogger.LEVEL_DEBUG);
        }

    }

    // Sets the global ORIENTATION flag and leaves it set, so every later openWin applies the
    // stored app orientation. For a recognised value the orientation is recorded under the current
    // window's name and submitted to the activity. For example, {"orientation":"landscape"} stores
    // and submits SCREEN_ORIENTATION_SENSOR_LANDSCAPE. Empty input, an unknown value, invalid JSON
    // or a context without OrientationCallback change nothing except that flag.
    public void setScreenOrientation(String jsonParams, String callbackId) {
        MDConstants.ORIENTATION = true;
        // 当前窗口名称
        String curWindowName = mdWebview.getName();
        if (MDTextUtil.isEmpty(jsonParams)) {
            MDModlueUtil.log("屏幕方向不能为空！");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonParams);
                String orientation = jsonObject.optString("orientation");
                if (mContext instanceof OrientationCallback) {
                    // Each case pairs a page-side name with an ActivityInfo constant. portrait and
                    // portraitUpsideDown fix the two portrait directions, landscapeLeft and
                    // landscapeRight fix the two landscape ones, and landscape lets the sensor
                    // choose between the two landscape directions.
                    switch (orientation) {
                        case "portrait"://竖屏
                            MDConstants.orientationMap.put(curWindowName,
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            ((OrientationCallback) mContext)
                                    .submit(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                            break;
                        case "portraitUpsideDown"://反向竖屏
                            MDConstants.orientationMap.put(curWindowName,
                                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            ((OrientationCallback) mContext)
                                    .submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                            break;
                        case "landscapeLeft": //左转横屏
                            MDConstants.orientationMap.put(curWindowName,
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            ((OrientationCallback) mContext)
                                    .submit(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                            break;
                        case "landscapeRight": //右转横屏
                            MDConstants.orientationMap.put(curWindowName,
                                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            ((OrientationCallback) mContext)
                                    .submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                        case "landscape"://横屏
                            MDConstants.orientationMap.put(curWindowName,
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            ((OrientationCallback) mContext)
                                    .submit(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;
                        // "unknown" maps to FULL_SENSOR, which follows the device through all four
                        // rotations.
                        case "unknown"://未知
                            MDConstants.orientationMap.put(curWindowName,
                                    ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            ((OrientationCallback) mContext)
                                    .submit(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                            break;

                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // The raw JSON string goes to popToWindow unparsed, and empty input is passed through as well.
    public void closeToWin(String jsonStr, String callbackId) {
        mdWebview.getMDWindow().popToWindow(jsonStr);
    }

    // An empty argument leaves windowParam null, and closeWindow then receives that null instead
    // of a parsed window description.
    public void closeWin(String jsonStr, String callbackId) {
        WindowParam windowParam = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            windowParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    WindowParam.class);
        }
        mdWebview.getMDWindow().closeWindow(windowParam);
    }

    // Empty input is ignored and unparsable JSON is only logged. The window layer gets the raw
    // JSONObject, so it sees exactly the attribute keys the page sent.
    public void setWinAttr(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            try {
                mdWebview.getMDWindow().setWinAttr(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //endregion

    //region frame

    public void openFrame(String jsonStr, String callbackId) {
        // Name and url are required. A frame without a bgColor gets
        // MDConstants.FRAME_BACKGROUNDCOLOR before it is opened, and no callback is sent.
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance()
                    .fromJson(jsonStr, WindowParam.class);
            if (!MDTextUtil.isEmpty(windowParam.name)
                    && !MDTextUtil.isEmpty(windowParam.url)) {
                if (MDTextUtil.isEmpty(windowParam.bgColor)) {
                    windowParam.bgColor = MDConstants.FRAME_BACKGROUNDCOLOR;
                }

                if (windowParam.pageParam != null)
                    windowParam.mdpageParams = windowParam.pageParam.toString();
                windowParam.realUrl = MDWebPathUtil.getUrlNativePath(
                        windowParam.url, mdWebview.getUrl());
                mdWebview.getMDWindow().openFrame(windowParam);
            } else
                DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, EMPTY, DebugLogger.LEVEL_DEBUG);
        }
    }

    // The window layer receives both the typed WindowParam and a raw JSONObject parsed from the
    // same string. If the second parse fails, the error is logged and setFrameAttr is not called.
    public void setFrameAttr(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance()
                    .fromJson(jsonStr, WindowParam.class);
            if (windowParam.pageParam != null)
                windowParam.mdpageParams = windowParam.pageParam.toString();
            try {
                mdWebview.getMDWindow().setFrameAttr(windowParam,
                        new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // The callbackId is handed to doFrameAnimation together with the parsed animation; this
    // handler sends no callback itself.
    public void doFrameAnimation(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            FrameAnimation frameAnimation = MDGsonUtil
                    .getInstance().fromJson(jsonStr, FrameAnimation.class);
            mdWebview.getMDWindow().doFrameAnimation(frameAnimation, callbackId);
        }
    }

    // "from" is required. The frame name read from the same map may be null, and both values go to
    // bringFrameToFront unchanged.
    public void bringFrameToFront(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
            String from = map.get("from");
            if (!MDTextUtil.isEmpty(from)) {
                String frameName = map.get(EMPTY);
                mdWebview.getMDWindow().bringFrameToFront(from, frameName);
            }
        }
    }

    // Argument handling matches bringFrameToFront, ending in sendFrameToBack instead.
    public void sendFrameToBack(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
            String from = map.get("from");
            if (!MDTextUtil.isEmpty(from)) {
                String frameName = map.get(EMPTY);
                mdWebview.getMDWindow().sendFrameToBack(from, frameName);
            }

        }
    }

    // With no argument, the frame hosting this webview closes itself; an argument without a "name"
    // closes nothing.
    public void closeFrame(String jsonStr, String callbackId) {
        String frameName;
        if (MDTextUtil.isEmpty(jsonStr))
            frameName = mdWebview.getName();
        else {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
            frameName = map.get("name");
            if (MDTextUtil.isEmpty(frameName)) {
                return;
            }
        }
        mdWebview.getMDWindow().closeFrame(frameName);
    }

    // Each child frame's url is resolved and its pageParam flattened before the whole group goes
    // to openFrameGroup, together with the caller's webview name and the callbackId.
    public void openFrameGroup(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance().fromJson(
                    jsonStr, WindowParam.class);
            if (windowParam.pageParam != null)
                windowParam.mdpageParams = windowParam.pageParam.toString();
            if (windowParam != null && windowParam.frames != null) {
                for (WindowParam wp : windowParam.frames) {
                    wp.realUrl = MDWebPathUtil.getUrlNativePath(
                            wp.url, mdWebview.getUrl());
                    if (wp.pageParam != null)
                        wp.mdpageParams = wp.pageParam.toString();
                }
            }
            mdWebview.getMDWindow().openFrameGroup(windowParam,
                    mdWebview.getName(), callbackId);
        }
    }

    // Only a non-empty "name" closes a group; anything else is ignored silently.
    public void closeFrameGroup(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
            String groupName = map.get("name");
            if (!MDTextUtil.isEmpty(groupName)) {
                mdWebview.getMDWindow().closeFrameGroup(groupName);
            }
        }

    }

    // The whole parsed object is passed on, so setFrameGroupIndex decides which fields identify
    // the group and the index.
    public void setFrameGroupIndex(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance().fromJson(
                    jsonStr, WindowParam.class);
            mdWebview.getMDWindow().setFrameGroupIndex(windowParam);
        }
    }

    // As with setFrameGroupIndex, the parsed object goes to setFrameGroupAttr unchanged, and empty
    // input does nothing.
    public void setFrameGroupAttr(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            WindowParam windowParam = MDGsonUtil.getInstance().fromJson(
                    jsonStr, WindowParam.class);
            mdWebview.getMDWindow().setFrameGroupAttr(windowParam);
        }
    }

    // Sent through LocalBroadcastManager, so only receivers registered in this process for that
    // action see it.
    public void removeLaunchView(String jsonStr, String callbackId) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(mContext);
        localBroadcastManager.sendBroadcast(new Intent(EMPTY));
    }

    //endregion

    //region debug

    public void startMethodTracing(String jsonStr, String callbackId) {
        // Debug.startMethodTracing appends ".trace" to a path without that extension, so the trace
        // is written to /mnt/sdcard/test.trace. stopMethodTracing must be called to finish writing
        // it.
        Debug.startMethodTracing("/mnt/sdcard/test");
    }

    // Ends the trace started by startMethodTracing and flushes it to the trace file.
    public void stopMethodTracing(String jsonStr, String callbackId) {
        Debug.stopMethodTracing();
    }

    //endregion

    //region event

    public void execScript(String jsonStr, String callbackId) {
        // The script runs only when it is non-empty and at least a window name or a frame name is
        // given; the window layer picks the target webview from that pair.
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
            String script = map.get("script");
            if (!MDTextUtil.isEmpty(script)) {
                String winName = map.get("name");
                String frameName = map.get("frameName");
                if (!MDTextUtil.isEmpty(winName)
                        || !MDTextUtil.isEmpty(frameName)) {
                    mdWebview.getMDWindow().execScript(winName, frameName,
                            script);
                }
            }
        }
    }

    // Every named event is registered on this webview with the caller's callbackId. For
    // scrolltotop and scrolltobottom, the optional "extra" JSON sets a global threshold in
    // MDConstants: extra {"threshold":50} sets 50, no extra resets it to 0, and unparsable extra
    // keeps the old value. Because the thresholds are static, the last registration from any
    // webview decides them for all.
    public void addEventListener(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
            String eventService = map.get("name");
            if (!MDTextUtil.isEmpty(eventService)) {
                if (eventService.equals("scrolltotop")) {
                    String extra = map.get("extra");
                    if (MDTextUtil.isEmpty(extra)) {
                        MDConstants.THRESHOLDTOP = 0;
                    } else {
                        try {
                            MDConstants.THRESHOLDTOP = new JSONObject(extra)
                                    .optInt("threshold");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else if (eventService.equals("scrolltobottom")) {
                    String extra = map.get("extra");
                    if (MDTextUtil.isEmpty(extra)) {
                        MDConstants.THRESHOLDBOTTOM = 0;
                    } else {
                        try {
                            MDConstants.THRESHOLDBOTTOM = new JSONObject(extra)
                                    .optInt("threshold");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                mdWebview.addEvent(eventService, callbackId);
            }
        }
    }

    // Names listed in MDConstants.SYSTEMEVENTES are refused, so a page cannot fire a system event
    // itself. Other events go to dispatchEvnets with "extra" as a raw string.
    @Override
    public void sendEvent(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
            String event = map.get("name");
            if (!MDTextUtil.isEmpty(event)
                    && !MDConstants.SYSTEMEVENTES.contains(event)) {
                String extra = map.get("extra");
                mdWebview.getMDWindow().dispatchEvnets(event, extra);
            }
        }
    }

    // Removes this webview's registration for the event name; no callback is sent.
    public void removeEventListener(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
            String eventService = map.get("name");
            if (!MDTextUtil.isEmpty(eventService)) {
                mdWebview.removeEvent(eventService);
            }
        }
    }

    // Without a window name, the listeners of this webview are listed; with one, the window layer
    // lists those of that window and its optional frame.
    public String getEventList(String jsonStr, String callbackId) {
        String result = EMPTY;
        HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
        String winName = map.get("name");
        if (MDTextUtil.isEmpty(winName)) {
            result = mdWebview.getEventListeners();
        } else {
            String frameName = map.get("frameName");
            result = mdWebview.getMDWindow().getEventsLisener(winName, frameName);
        }
        // The answer goes either to the callback, with null returned, or back as the return value.
        // The database handlers below use the same either-or pattern.
        if (!TextUtils.isEmpty(callbackId)) {
            excuteCallback(callbackId, result, null);
            return null;
        }
        return result;
    }

    //endregion

    //region net

    public void ajax(String jsonStr, String callbackId) {
        // Requires a url. The request is built from MDRequest by MDHttpUtil and sent through the
        // shared HttpControl, and every progress, success or failure reply for it goes to the same
        // callback id.
        if (!MDTextUtil.isEmpty(jsonStr)) {
            final MDRequest mdRequest = MDJsonUtil.fromJson(jsonStr,
                    MDRequest.class);
            if (!MDTextUtil.isEmpty(mdRequest.url)) {
                RequestParam param = MDHttpUtil.createRequestParam(mdRequest,
                        mContext);
                final CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                if (mdRequest.method.equals("instance"))
                    mdRequest.url = Uri.encode(mdRequest.url, EMPTY);
                // One CallbackInfo is shared by progress and final replies; each reply overwrites
                // info.data or info.error before excuteCallback sends it.
                IHttpCallback iCallback = new IHttpCallback() {

                    @Override
                    public void callbackSuccess(Map<String, Object> headers,
                                                String responseData) {
                        // Success replies use the envelope
                        // {"status":1,"body":...,"headers":{...}}. A body starting with "{" or "["
                        // is inserted as raw JSON, any other text is escaped and quoted, and an
                        // empty body becomes {}. For example, a plain "ok" reply without returnAll
                        // yields {"status":1,"body":"ok","headers":{}}.
                        StringBuilder sb = new StringBuilder();
                        sb.append("{");
                        try {
                            sb.append("\"status\":").append(1)
                                    .append(",");
                            sb.append("\"body\":");
                            if (!TextUtils.isEmpty(responseData)) {
                                if ((!responseData.startsWith("{"))
                                        && (!responseData.startsWith("["))) {
                                    sb.append("\"");
                                    String str = JsCallbackHelper
                                            .escape(responseData);
                                    sb.append(str).append("\"");
                                } else {
                                    sb.append(responseData);
                                }
                            } else {
                                sb.append("{}");
                            }
                            sb.append(",");
                            com.alibaba.fastjson.JSONObject heanderObject =
                                    new com.alibaba.fastjson.JSONObject();
                            // Response headers are copied into the fastjson object only when
                            // returnAll was requested; otherwise an empty headers object is sent.
                            if ((mdRequest.returnAll) && (headers != null))
                                for (Map.Entry<String, Object> entry : headers
                                        .entrySet()) {
                                    heanderObject.put(entry.getKey(),
                                            entry.getValue());
                                }
                            sb.append("\"headers\":").append(
                                    heanderObject.toString());
                        } catch (com.alibaba.fastjson.JSONException e) {
                            e.printStackTrace();
                        }
                        sb.append("}");
                        info.data = sb.toString();
                        excuteCallback(info);
                    }

                    // The failure reply carries no data, only the error built from the status code
                    // and the response text.
                    @Override
                    public void callbackFaild(int statusCode,
                                              String responseStr) {
                        info.error = MDRequestError.decodeErrorInfo(
                                statusCode, responseStr);
                        excuteCallback(info);
                    }

                    // Progress is reported only when the request asked for report and the total
                    // size is known; the total check also keeps the division below from dividing
                    // by zero.
                    @Override
                    public void callProcess(long current, long total) {
                        if ((total == 0L) || (!mdRequest.report)) {
                            return;
                        }
                        com.alibaba.fastjson.JSONObject object =
                                new com.alibaba.fastjson.JSONObject();
                        // Computed in long before the cast, so current*100 does not overflow for
                        // large bodies. For example, 512 of 2048 bytes gives
                        // {"status":0,"progress":25}, where status 0 marks progress and 1 marks
                        // the final reply.
                        long percent = current * 100L / total;
                        int i = (int) percent;
                        try {
                            object.put("status", 0);
                            object.put("progress", i);
                        } catch (com.alibaba.fastjson.JSONException e) {
                            e.printStackTrace();
                        }
                        info.data = object.toString();
                        excuteCallback(info);
                    }
                };

                // An empty method or "get" sends a GET; otherwise the name picks post, put, delete
                // or head. Only post carries file parameters and a raw body string; the others
                // send value parameters and headers.
                if (!MDTextUtil.isEmpty(mdRequest.method)
                        && (!mdRequest.method.equals("get"))) {
                    if (mdRequest.method.equals("post")) {
                        HttpControl.getHttpControl().post(
                                mdRequest.url,
                                param == null ? null : param
                                        .getReqValueParams(),
                                param == null ? null : param.getReqHeaders(),
                                param.getReqFileParams(),
                                param == null ? null : param.getBodyStr(),
                                mdRequest.tag, mdRequest.timeout,
                                mdRequest.cache, iCallback);
                    } else if (mdRequest.method.equals("put")) {
                        HttpControl.getHttpControl().put(
                                mdRequest.url, param == null ? null : param.getReqValueParams(),
                                param == null ? null : param.getReqHeaders(),
                                mdRequest.tag, mdRequest.timeout,
                                mdRequest.cache, iCallback);
                    } else if (mdRequest.method.equals("delete")) {
                        HttpControl.getHttpControl().delete(
                                mdRequest.url, param == null ? null : param.getReqValueParams(),
                                param == null ? null : param.getReqHeaders(),
                                mdRequest.tag, mdRequest.timeout,
                                mdRequest.cache, iCallback);
                    } else if (mdRequest.method.equals("head")) {
                        HttpControl.getHttpControl().head(
                                mdRequest.url, param == null ? null : param.getReqValueParams(),
                                param == null ? null : param.getReqHeaders(),
                                mdRequest.tag, mdRequest.timeout,
                                mdRequest.cache, iCallback);
                    }

                } else {
                    HttpControl.getHttpControl().get(
                            mdRequest.url, param == null ? null : param.getReqValueParams(),
                            param == null ? null : param.getReqHeaders(),
                            mdRequest.tag, mdRequest.timeout,
                            mdRequest.cache, iCallback);
                }

            }

        }

    }

    // The "tag" must equal the tag given to the ajax call, since HttpControl cancels the task
    // registered under that tag.
    public void cancelAjax(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDJsonUtil.jsonToMap(jsonStr);
            String requestTag = map.get("tag");
            if (!MDTextUtil.isEmpty(requestTag)) {
                HttpControl.getHttpControl().cannelTask(requestTag);
            }
        }
    }

    // Needs both url and savePath. savePath is resolved to a real file, and its parent directories
    // are created before the transfer starts.
    public void download(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            final MDDownload mdDownload = MDJsonUtil.fromJson(jsonStr,
                    MDDownload.class);
            if ((!MDTextUtil.isEmpty(mdDownload.url))
                    && (!MDTextUtil.isEmpty(mdDownload.savePath))) {
                String realFilePath = MDModlueUtil.getRealFilePath(
                        mdDownload.savePath, mContext.getApplicationContext());
                final File saveFile = new File(realFilePath);
                File parent = saveFile.getParentFile();
                if (!parent.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                final CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                // One JSON object accumulates state across callbacks, so the final reply still
                // carries the fileSize of the last progress report. state 0 means in progress, 1
                // done and 2 failed; a failure reply keeps the last percent and savePath it had.
                final com.alibaba.fastjson.JSONObject jsonObject =
                        new com.alibaba.fastjson.JSONObject();
                // The encoded url is also given to HttpControl as the task tag, which is why
                // cancelDownload encodes its url the same way before cancelling.
                mdDownload.url = Uri.encode(mdDownload.url, EMPTY);
                IHttpCallback iCallback = new IHttpCallback() {
                    @Override
                    public void callbackSuccess(
                            Map<String, Object> headers,
                            String responseStr) {
                        jsonObject.put("percent", 100);
                        jsonObject.put("savePath", saveFile.toString());
                        jsonObject.put("state", 1);
                        info.data = jsonObject.toString();
                        excuteCallback(info);
                    }

                    @Override
                    public void callbackFaild(int statusCode,
                                              String responseStr) {
                        jsonObject.put("state", 2);
                        info.data = jsonObject.toString();
                        excuteCallback(info);
                    }

                    @Override
                    public void callProcess(long current, long total) {
                        // Same guards as in ajax: without report, or with an unknown total, no
                        // progress replies are sent.
                        if ((total == 0L) || (!mdDownload.report)) {
                            return;
                        }
                        long percent = current * 100L / total;
                        int i = (int) percent;
                        // A computed 100 is skipped, so only callbackSuccess reports completion.
                        // For example, 1000 of 1000 bytes sends nothing here, and the success
                        // reply then sends percent 100 with state 1.
                        if (i != 100) {
                            try {
                                jsonObject.put("fileSize", total);
                                jsonObject.put("percent", i);
                                jsonObject.put("state", 0);
                                jsonObject.put("savePath",
                                        saveFile.toString());
                            } catch (com.alibaba.fastjson.JSONException e) {
                            }
                            info.data = jsonObject.toString();
                            excuteCallback(info);
                        }
                    }
                };
                // The resolved path is split into directory and file name for HttpControl, and the
                // encoded url serves as both source and tag.
                HttpControl.getHttpControl().download(
                        mdDownload.url,
                        saveFile.getParentFile().getAbsolutePath(),
                        saveFile.getName(),
                        mdDownload.url, iCallback);
            }
        }
    }

    // The url is encoded exactly as download encoded it, so the tag matches the running task.
    public void cancelDownload(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            HashMap<String, String> map = MDJsonUtil.jsonToMap(jsonStr);
            String url = map.get("url");
            if (!MDTextUtil.isEmpty(url)) {
                HttpControl.getHttpControl().cannelTask(Uri.encode(url, EMPTY));
            }
        }
    }

    //endregion
    //region notification
    public String sendLocalNotification(String jsonStr, String callbackId) {
        // Returns the new notification's id as a string, or "0" when no options are given.
        if (MDTextUtil.isEmpty(jsonStr)) {
            return "0";
        }
        NotificationHelper localNotifcationHelper = NotificationHelper.getInstance(mContext);
        int noti_id = localNotifcationHelper.showNotification(jsonStr, mContext);
        return String.valueOf(noti_id);
    }

    // No argument cancels notification id 0. Otherwise the id is read with getInt, and a missing
    // or non-numeric id is only logged.
    public void cancelLocalNotification(String jsonStr, String callbackId) {
        NotificationHelper localNotifcationHelper = NotificationHelper.getInstance(mContext);
        if (MDTextUtil.isEmpty(jsonStr)) {
            localNotifcationHelper.cancelNotification(0);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                localNotifcationHelper.cancelNotification(jsonObject.getInt(EMPTY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //endregion

    //region ui
    public void toast(String jsonStr, String callbackId) {
        // Empty or unparsable options leave params null, and ToastHelper is still called with that
        // null.
        UIToastParam params = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            try {
                params = MDGsonUtil.getInstance().fromJson(jsonStr,
                        UIToastParam.class);
            } catch (Exception e) {
                MDModlueUtil.log(EMPTY);
            }
        }
        ToastHelper.showToast(params);
    }

    // Shows a single-button notice. The message arrives Base64-encoded and is decoded before
    // display; without a msg, the Base64 PRIVACY_CONTENT build config value is used instead, and
    // if that is missing too, no dialog appears. The button only dismisses the dialog; no callback
    // reaches the page.
    public void permissionAlert(String jsonStr, String callbackId) {
        UIAlertParam uiAlertParam = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            uiAlertParam = MDGsonUtil.getInstance().fromJson(jsonStr, UIAlertParam.class);
        }
        MessageDialog messageDialog = new MessageDialog(mContext);
        final List<String> buttons = uiAlertParam.buttons;
        String buttonName = EMPTY;
        // A custom button label is used only when exactly one button is given; any other count
        // keeps the default label value.
        if (buttons != null && buttons.size() == 1) {
            buttonName = buttons.get(0);
        }
        String content = EMPTY;
        if (!MDTextUtil.isEmpty(uiAlertParam.msg)) {
            content = new String(Base64.decode(uiAlertParam.msg.getBytes(), Base64.DEFAULT));
        } else {
            String content64 = (String) MDBuildConfigUtil.getBuildConfigValue(mContext, "PRIVACY_CONTENT");
            if (!MDTextUtil.isEmpty(content64)) {
                content = new String(Base64.decode(content64.getBytes(), Base64.DEFAULT));
            } else {
                return;
            }
        }

        messageDialog.withTitle(uiAlertParam.title).withSingleButton(true).withCancelable(uiAlertParam.cancelAble)
                .withButtonText(buttonName).withMessage(content).withListener(new MessageDialog.OnButtonListener() {
            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {

            }

            @Override
            public void onSingleClick() {
                messageDialog.dismiss();
            }
        }).show();


    }

    // Display and button handling are left to the window layer; this handler sends no callback.
    public void alert(String jsonStr, String callbackId) {
        UIAlertParam uiAlertParam = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            uiAlertParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    UIAlertParam.class);
        }
        mdWebview.getMDWindow().alert(uiAlertParam, mContext);
    }

    // The index of the pressed button comes back to the page as {"buttonIndex":index}.
    public void confirm(String jsonStr, String callbackId) {
        UIAlertParam uiAlertParam = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            uiAlertParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    UIAlertParam.class);
        }
        mdWebview.getMDWindow().confirm(uiAlertParam, mContext,
                new DialogHelper.ButtonCallback() {
                    @Override
                    public void onButtonClick(int index) {
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("buttonIndex", index);
                        info.data = MDGsonUtil.getInstance().toJson(map);
                        mdWebview.excuteCallback(info);
                    }
                });

    }

    // The TextWatcher keeps a copy of the input field's text in str, so the button callback can
    // report it as {"buttonIndex":index,"text":...}.
    public void prompt(String jsonStr, String callbackId) {
        final StringBuffer str = new StringBuffer();
        UIPromptParam uiPromptParam = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            uiPromptParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    UIPromptParam.class);
        }
        mdWebview.getMDWindow().prompt(uiPromptParam, mContext,
                new DialogHelper.ButtonCallback() {
                    @Override
                    public void onButtonClick(int index) {
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("buttonIndex", index);
                        map.put("text", str.toString());
                        info.data = MDGsonUtil.getInstance().toJson(map);
                        mdWebview.excuteCallback(info);
                    }
                }, new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Replaces the whole buffer on every edit, so it holds the full current
                        // text rather than accumulated changes.
                        str.delete(0, str.length());
                        str.append(s.toString());
                    }
                });

    }

    // The sheet is shown only when at least one of buttons, cancelTitle, destructiveTitle or title
    // is set. mContext must be a FragmentActivity to supply the fragment manager, and the fragment
    // is tagged with the context's simple class name.
    public void actionSheet(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            actionSheetParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    UIActionSheetParam.class);
            if (actionSheetParam.buttons != null
                    || actionSheetParam.cancelTitle != null
                    || actionSheetParam.destructiveTitle != null
                    || actionSheetParam.title != null) {
                ActionSheetFragment
                        .createBuilder(((FragmentActivity) mContext)
                                .getSupportFragmentManager())
                        .setContext(mContext)
                        .setTitle(actionSheetParam.title)
                        .setDestructiveTitle(actionSheetParam.destructiveTitle)
                        .setCancelTitle(actionSheetParam.cancelTitle)
                        .setTag(mContext.getClass().getSimpleName())
                        .setOtherButtons(actionSheetParam.buttons)
                        .setOnCancelListener(new ActionSheetFragment.OnCancelListener() {
                            @Override
                            public void onCancelClick() {
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("cancelClicked", true);
                                map.put("destructiveClicked", false);
                                // Cancel and destructive replies both use buttonIndex 0, and the
                                // page tells them apart by the two boolean flags.
                                map.put("buttonIndex", 0);
                                info.data = MDGsonUtil.getInstance().toJson(
                                        map);
                                excuteCallback(info);

                            }
                        })
                        .setOnDestructiveListener(new ActionSheetFragment.OnDestructiveListener() {
                            @Override
                            public void onDestructiveClick() {
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("cancelClicked", false);
                                map.put("destructiveClicked", true);
                                map.put("buttonIndex", 0);
                                info.data = MDGsonUtil.getInstance().toJson(
                                        map);
                                excuteCallback(info);
                            }
                        })
                        .setOnItemClickListener(new ActionSheetFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(int index) {
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("cancelClicked", false);
                                map.put("destructiveClicked", false);
                                // Other buttons are numbered from 1, so the first one reports
                                // buttonIndex 1 and 0 stays reserved for cancel and destructive.
                                map.put("buttonIndex", index + 1);
                                info.data = MDGsonUtil.getInstance().toJson(
                                        map);
                                excuteCallback(info);
                            }
                        }).show();

            }
        }
    }

    // modal defaults to true, which makes the dialog neither cancelable nor dismissible by
    // touching outside; "modal":false allows both. Null or invalid JSON is logged and no dialog
    // appears.
    public void showProgress(String jsonStr, String callbackId) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String content = json.optString("content", EMPTY);
            boolean modal = json.optBoolean("modal", true);
            // While a dialog is showing, further calls change nothing, not even the message. A new
            // dialog is shown only if the activity is not finishing.
            if ((progressDialog == null) || (!progressDialog.isShowing())) {
                progressDialog = DialogHelper.createProgressDialog(mContext);
                progressDialog.setCanceledOnTouchOutside(!modal);
                progressDialog.setMessage(content);
                progressDialog.setCancelable(!modal);
                if (!((Activity) mContext).isFinishing())
                    progressDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Dismisses only a dialog that is currently showing; the reference is kept, and showProgress
    // replaces it next time.
    public void hideProgress(String jsonStr, String callbackId) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    // The three listeners cover date-only, time-only and combined pickers. All share dateMap, and
    // each sets the fields it does not fill to null, so values from an earlier choice are not sent
    // again.
    public void openPicker(String jsonStr, String callbackId) {
        UIDatePickerParam uiDatePickerParam = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            uiDatePickerParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    UIDatePickerParam.class);
        }
        final Map<String, Object> dateMap = new HashMap<String, Object>();
        DialogHelper.showDatePicker(uiDatePickerParam, mContext,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        dateMap.put("year", year);
                        // DatePicker months count from 0, so March arrives as 2 and is sent as 3;
                        // the combined callback below adds 1 the same way.
                        dateMap.put("month", monthOfYear + 1);
                        dateMap.put("day", dayOfMonth);
                        dateMap.put("hour", null);
                        dateMap.put("minute", null);
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        info.data = MDGsonUtil.getInstance().toJson(dateMap);
                        mdWebview.excuteCallback(info);
                    }
                }, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        dateMap.put("year", null);
                        dateMap.put("month", null);
                        dateMap.put("day", null);
                        dateMap.put("hour", hourOfDay);
                        dateMap.put("minute", minute);
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        info.data = MDGsonUtil.getInstance().toJson(dateMap);
                        mdWebview.excuteCallback(info);
                    }
                }, new DialogHelper.DateTimeCallback() {
                    @Override
                    public void onDateTimeSet(int year, int month, int day,
                                              int hour, int minute) {
                        dateMap.put("year", year);
                        dateMap.put("month", month + 1);
                        dateMap.put("day", day);
                        dateMap.put("hour", hour);
                        dateMap.put("minute", minute);
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        info.data = MDGsonUtil.getInstance().toJson(dateMap);
                        mdWebview.excuteCallback(info);
                    }
                });

    }

    //endregion

    //region prefs
    public String setPrefs(String jsonStr, String callbackId) {
        // Empty input returns EMPTY without storing anything.
        if (MDTextUtil.isEmpty(jsonStr))
            return EMPTY;
        JSONObject json;
        String key = null, value = null;
        try {
            json = new JSONObject(jsonStr);
            key = json.optString("key");
            // A JSON object value is stored as its JSON text, any other value as a string. For
            // example, {"key":"k","value":{"a":1}} stores the text {"a":1} under k.
            JSONObject tempObject = json.optJSONObject("value");
            if (tempObject != null) {
                value = tempObject.toString();
            } else {
                value = json.optString("value");
            }
            PrefsManager.getInstance(mContext).put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the stored value, or null when the JSON could not be parsed.
        return value;
    }

    // The stored string for the key goes straight back as the return value; no callback is used.
    public String getPrefs(String jsonStr, String callbackId) {
        GetPrefsReq req = MDJsonUtil.fromJson(jsonStr, GetPrefsReq.class);
        return PrefsManager.getInstance(mContext).get(req.getKey());
    }

    // Empty input or an empty object clears every stored preference; otherwise only the entry
    // named by "key" is removed.
    public void removePrefs(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr))
            PrefsManager.getInstance(mContext).clear();
        else {
            HashMap<String, String> removeMap = MDJsonUtil.jsonToMap(jsonStr);
            if (removeMap.size() == 0)
                PrefsManager.getInstance(mContext).clear();
            else {
                String key = removeMap.get("key");
                PrefsManager.getInstance(mContext).remove(key);
            }
        }
    }

    //endregion
    //region data
    public String openDatabase(String jsonStr, String callbackId) {
        // The reply is {"status":true} or {"status":false}, and a JSONException from the registry
        // counts as false.
        boolean state = false;
        String result = null;
        try {
            state = moduleRegistry.openDatabase(mContext, jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("status", state);
        result = MDGsonUtil.getInstance().toJson(resultMap);
        if (!TextUtils.isEmpty(callbackId)) {
            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = callbackId;
            callbackInfo.data = result;
            mdWebview.excuteCallback(callbackInfo);
            return null;
        }
        return result;
    }


    // The database is identified by "name" and "path". The reply {"status":...} goes to the
    // callback or back as the return value.
    public String closeDatabase(String jsonStr, String callbackId) {
        HashMap<String, String> resultMap = MDGsonUtil.jsonToMap(jsonStr);
        String databaseName = resultMap.get("name");
        String databasePath = resultMap.get("path");
        boolean state = moduleRegistry.closeDatabase(databaseName, databasePath, mContext
                .getApplicationContext());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", state);
        String returnValue = MDGsonUtil.getInstance().toJson(result);
        if (!TextUtils.isEmpty(callbackId)) {
            excuteCallback(callbackId, returnValue, null);
            return null;
        }
        return returnValue;
    }

    // The SQL comes from "operation", and the registry reports the transaction's success as a
    // boolean.
    public String transaction(String jsonStr, String callbackId) {
        HashMap<String, String> resultMap = MDGsonUtil.jsonToMap(jsonStr);
        String databaseName = resultMap.get("name");
        String databasePath = resultMap.get("path");
        String sql = resultMap.get("operation");
        boolean state = moduleRegistry.transaction(databaseName, databasePath, sql,
                mContext.getApplicationContext());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", state);
        String returnValue = MDGsonUtil.getInstance().toJson(result);
        if (!TextUtils.isEmpty(callbackId)) {
            excuteCallback(callbackId, returnValue, null);
            return null;
        }
        return returnValue;
    }

    // Any exception from the registry becomes status false with its message in the reply, instead
    // of reaching the dispatcher.
    public String executeSql(String jsonStr, String callbackId) {
        ExecuteSqlReq executeSqlReq = MDJsonUtil.fromJson(jsonStr,
                ExecuteSqlReq.class);
        ExecuteSqlRes executeSqlRes = new ExecuteSqlRes();
        try {
            boolean status = moduleRegistry.executeSql(executeSqlReq.getName(), executeSqlReq
                    .getPath(), executeSqlReq.getSql(), mContext.getApplicationContext());
            executeSqlRes.setStatus(status);
        } catch (Exception e) {
            executeSqlRes.setStatus(false);
            executeSqlRes.setMsg(e.getMessage());
            e.printStackTrace();
        }
        String returnValue = executeSqlRes.toString();
        if (!TextUtils.isEmpty(callbackId)) {
            excuteCallback(callbackId, returnValue, null);
            return null;
        }
        return returnValue;
    }

    // Rows come back as a list of column maps serialised into data; an exception gives status
    // false with its message.
    public String selectSql(String jsonStr, String callbackId) {
        ExecuteSqlReq executeSqlReq = MDJsonUtil.fromJson(jsonStr,
                ExecuteSqlReq.class);
        ExecuteSqlRes executeSqlRes = new ExecuteSqlRes();
        try {
            List<Map<String, Object>> list = moduleRegistry.selectSql(
                    executeSqlReq.getName(), executeSqlReq.getPath(), executeSqlReq
                            .getSql(), mContext.getApplicationContext());
            executeSqlRes.setStatus(true);
            executeSqlRes.setData(MDJsonUtil.toJson(list));
        } catch (Exception e) {
            executeSqlRes.setStatus(false);
            executeSqlRes.setMsg(e.getMessage());
            e.printStackTrace();
        }
        String returnValue = executeSqlRes.toString();
        if (TextUtils.isEmpty(callbackId)) {
            return returnValue;
        } else {
            excuteCallback(callbackId, returnValue, null);
            return null;
        }
    }

    //endregion
    //region location

    @SuppressLint("MissingPermission")
    public void startLocation(final String jsonStr, String callbackId) {
        // Stored before the permission request, so the listener can read it whenever fixes arrive.
        locationCallbackId = callbackId;
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                        // The helper and its listener are created once. Each fix is sent as
                        // {"latitude":...,"longitude":...,"timestamp":...}, where timestamp is the
                        // delivery time from System.currentTimeMillis, not the time of the fix.
                        if (locationHelper == null) {
                            locationHelper = new NativeLoaction(new MDLoactionListener() {

                                @Override
                                public void onLocationChanged(Location location) {
                                    if (location != null) {
                                        double latitude = location.getLatitude();
                                        double longitude = location.getLongitude();
                                        JSONObject json = new JSONObject();
                                        try {
                                            json.put("latitude",
                                                    latitude);
                                            json.put("longitude", longitude);
                                            json.put("timestamp",
                                                    System.currentTimeMillis());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        excuteCallback(
                                                locationCallbackId,
                                                json.toString(), null);
                                    }
                                }
                            });
                        }
                        if (!MDTextUtil.isEmpty(jsonStr)) {
                            JSONObject json;
                            try {
                                json = new JSONObject(jsonStr);
                                // optBoolean returns false for a missing key, so auto stop is
                                // switched off unless "autoStop":true is sent explicitly; {}
                                // disables it, for example. Nothing here switches it back on for
                                // the reused helper.
                                if (!json.optBoolean("autoStop")) {
                                    locationHelper.setAudoStop(false);
                                }
                                // optDouble gives NaN for a missing key, and NaN > 1 is false, so
                                // only filters above 1 are applied.
                                if (json.optDouble("filter") > 1) {
                                    locationHelper.setFilter(Float.valueOf(json
                                            .optString("filter")));
                                }
                                String accuracy = json.optString("accuracy");
                                if (!MDTextUtil.isEmpty(accuracy)) {
                                    // 10m and 100m select accuracy level 1, and 1km and 3km select
                                    // level 2; other values leave the helper's level as it was.
                                    switch (accuracy) {
                                        case "10m":
                                        case "100m":
                                            locationHelper
                                                    .setAccuracy(1);
                                            break;
                                        case "1km":
                                        case "3km":
                                            locationHelper
                                                    .setAccuracy(2);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Started with the application context, this bridge and the stored
                        // callback id.
                        locationHelper.startLocation(
                                mContext.getApplicationContext(), JSBridge.this, locationCallbackId);
                    }

                    // Denial shows the permission dialog, and the page receives no callback.
                    @Override
                    public void onPermissionDenied(String[] deniedPermissions) {
                        showPermissionDialog(EMPTY, EMPTY);
                    }
                }
        );
    }

    // Does nothing if location was never started, because the helper is created only in
    // startLocation.
    public void stopLocation(String jsonStr, String callbackId) {
        if (locationHelper != null)
            locationHelper.stopLocation();
    }

    /**
     * 逆地址解析
     */
    public void getAddress(final String jsonStr, final String callbackId) {
        // Reverse-geocodes a coordinate with a form POST that uses a 6000 timeout and no caching.
        // The "location" parameter is "latitude,longitude", so {"latitude":30.5,"longitude":114.3}
        // becomes "30.5,114.3", and a missing coordinate is sent as NaN.
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        String url = EMPTY;
                        RequestParam param = new RequestParam();

                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            param.addValueParam("location", json
                                    .optDouble("latitude")
                                    + ","
                                    + json.optDouble("longitude"));
                            param.addValueParam(EMPTY, EMPTY);
                            param.addValueParam("output", "json");
                            param.addValueParam("pois", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        IHttpCallback iCallback = new IHttpCallback() {

                            @Override
                            public void callbackSuccess(
                                    Map<String, Object> headers,
                                    String responseStr) {
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            responseStr);
                                    Map<String, Object> data = new HashMap<String, Object>();
                                    // The reply is
                                    // {"address":...,"component":{country,province,city,district,street}},
                                    // read from the "result" object of the response.
                                    data.put("address",
                                            jsonObject.getJSONObject("result")
                                                    .getString(
                                                            "formatted_address"));
                                    AddressComponent addressComponent = new AddressComponent();
                                    JSONObject addressObject = jsonObject
                                            .getJSONObject("result")
                                            .getJSONObject(
                                                    "addressComponent");
                                    addressComponent.country = addressObject
                                            .getString("country");
                                    addressComponent.province = addressObject
                                            .getString("province");
                                    addressComponent.city = addressObject
                                            .getString("city");
                                    addressComponent.district = addressObject
                                            .getString("district");
                                    // Street and street_number are joined with no separator, so
                                    // "Main St" and "12" become "Main St12".
                                    addressComponent.street = addressObject
                                            .getString("street")
                                            + addressObject
                                            .getString("street_number");

                                    data.put("component", addressComponent);
                                    CallbackInfo info = new CallbackInfo();
                                    info.callbackId = callbackId;
                                    info.data = MDGsonUtil.getInstance().toJson(
                                            data);
                                    mdWebview.excuteCallback(info);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // An answer without the expected fields fails the call.
                                    callbackFaild(0, responseStr);
                                }
                            }

                            @Override
                            public void callbackFaild(int statusCode,
                                                      String responseStr) {
                                // Errors reach the page as {"msg":responseText} in the error
                                // field; a response missing the expected fields comes here too,
                                // with status 0.
                                Map<String, Object> data = new HashMap<String, Object>();
                                data.put("msg", responseStr);
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                info.error = MDJsonUtil.toJson(data);
                                excuteCallback(info);
                            }

                            @Override
                            public void callProcess(long current, long total) {

                            }
                        };
                        HttpControl.getHttpControl().post(
                                url,
                                param.getReqValueParams(),
                                param.getReqHeaders(),
                                null,
                                param.getBodyStr(),
                                url,
                                6000, false, iCallback);

                    }

                    @Override
                    public void onPermissionDenied(String[] deniedPermissions) {
                        showPermissionDialog(EMPTY, EMPTY);
                    }
                });
    }

    //endregion

    //region sys  no app
    public void call(String jsonStr, String callbackId) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed. FLAG_ACTIVITY_NEW_TASK lets the dialer start from a
        // non-activity context.
        Intent intent;
        String number;
        if (MDTextUtil.isEmpty(jsonStr)) {
            MDModlueUtil.log("参数不能为空！");
        } else {
            Map<String, String> resultMap = MDGsonUtil.jsonToMap(jsonStr);
            number = resultMap.get("number");
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(""
                    + number));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    // With silent set, the text is sent directly once the SEND_SMS permission is granted.
    // Otherwise the messaging app opens for the first number with the text prefilled through
    // "sms_body", and the user sends it there.
    public void sms(String jsonStr, String callbackId) {
        Uri uri;
        Intent intent;
        SmsParam smsParam = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            smsParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    SmsParam.class);
        }

        if (smsParam.silent) {

            PermissionUtils.requestPermissions(mContext, 1,
                    new String[]{Manifest.permission.SEND_SMS}, new SmsPermissionListener(mdWebview, callbackId, smsParam), null);

        } else {
            uri = Uri.parse("smsto:" + smsParam.numbers.get(0));
            intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", smsParam.text);
            mContext.startActivity(intent);
        }
    }

    // Static, and holding the webview only through a WeakReference, so a pending permission
    // request keeps neither the bridge nor the webview alive.
    static class SmsPermissionListener implements PermissionUtils.OnPermissionListener {
        WeakReference<MDWebview> webviewRef;
        String callbackId;
        SmsParam smsParam;

        public SmsPermissionListener(MDWebview mdWebview, String callbackId, SmsParam smsParam) {
            this.webviewRef = new WeakReference<>(mdWebview);
            this.callbackId = callbackId;
            this.smsParam = smsParam;
        }

        @Override
        public void onPermissionGranted() {
            sendSms(webviewRef.get(), callbackId, smsParam);
        }


        /**
         * Denial sends nothing back to the page.
         */
        @Override
        public void onPermissionDenied(String[] deniedPermissions) {

        }

        /**
         * Each number gets its own sendTextMessage call with the full text. An empty text sends
         * nothing, yet the reply is still {"status":true}.
         */
        private void sendSms(MDWebview webview, String callbackId, SmsParam smsParam)    {
            if (!TextUtils.isEmpty(smsParam.text)) {
                SmsManager smsManager = SmsManager.getDefault();
                for (int index = 0; index < smsParam.numbers.size(); index++) {
                    smsManager.sendTextMessage(smsParam.numbers.get(index),
                            null, smsParam.text, null, null);
                }
            }
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("status", true);
            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = callbackId;
            callbackInfo.data = MDGsonUtil
                    .getInstance().toJson(resultMap);
            webview.excuteCallback(callbackInfo);
        }

    }

    // Returns result as it stands when setPermiss returns. The fields are filled in the granted
    // branch, which also sends them to the callback. A context that is not an Activity gets "{}"
    // and no callback.
    public String devices(String parm, final String callbackId) {
        final JSONObject result = new JSONObject();
        if (mContext instanceof Activity) {
            setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onPermissionGranted() {
                    TelephonyManager telephonyManager = (TelephonyManager) mContext
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        // imei needs API 23 and meid needs API 26; on older devices those keys are
                        // left out of the reply.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String imei = telephonyManager.getImei();
                            result.put("imei", imei);
                        }
                        DeviceInfoUtil.init(mContext);
                        String serial = Build.SERIAL;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            String meid = telephonyManager.getMeid();
                            result.put("meid", meid);
                        }
                        String androidIdNew = Settings.System.getString(mContext.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        result.put("imsi", DeviceInfoUtil.getImsi());
                        result.put("mac", getMacAddress(mContext));
                        result.put("serial", serial);
                        result.put("androidId", androidIdNew);

                    } catch (Exception e) {
                        try {
                            // Any failure adds an "error" entry while keeping the fields already
                            // gathered, and the callback below still goes out.
                            result.put("error", "手机权限未授权！");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // The return value is already gone when the user allows the request later, so
                    // the data also goes to the callback.
                    excuteCallback(callbackId, result.toString(), null);
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    showPermissionDialog(EMPTY, EMPTY);
                }
            });

        }
        return result.toString();
    }

    // The permission request only prompts the user: the granted branch is empty, and the id is
    // read from TelephonyManager right away, whatever the user answers later.
    @SuppressLint("MissingPermission")
    public String deviceId(String parm, String callbackId) {
        final TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (mContext instanceof Activity) {
            setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {

                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    showPermissionDialog(EMPTY, EMPTY);
                }
            });
        }
        return telephonyManager.getDeviceId();
    }

    // Colons are removed, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff; a null or empty address is
    // returned unchanged.
    private static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        if (mac != null && mac.length() > 0) {
            mac = mac.replace(":", "");
        }
        return mac;
    }

    // Opens a mail chooser with recipients, subject, body and attachments. A failure to start it
    // is only logged.
    public void mail(String jsonStr, String callbackId) {
        EmailBodyParam emailBodyParam = null;
        if (!MDTextUtil.isEmpty(jsonStr)) {
            emailBodyParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    EmailBodyParam.class);
        }
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        String to[] = new String[emailBodyParam.recipients.size()];
        for (int index = 0; index < to.length; index++) {
            to[index] = emailBodyParam.recipients.get(index);
        }
        i.putExtra(Intent.EXTRA_EMAIL, to);
        i.putExtra(Intent.EXTRA_TEXT, emailBodyParam.body);
        i.putExtra(Intent.EXTRA_SUBJECT, emailBodyParam.subject);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int fileindex = 0; fileindex < emailBodyParam.attachments.size(); fileindex++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uris.add(FileProvider.getUriForFile(
                        mContext, mContext.getPackageName() + ".fileProvider",
                        new File(MDFileUtil.getAppSdcardPath()
                                + "/"
                                + MDWebPathUtil
                                .getFsPath(emailBodyParam.attachments
                                        .get(fileindex)))));
            }else {
                uris.add(Uri.parse("file://" + MDFileUtil.getAppSdcardPath() + "/"
                        + MDWebPathUtil.getFsPath(emailBodyParam.attachments.get(fileindex))));
            }
        }
        try {
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The second setType replaces the first, so the intent goes out typed message/rfc822.
            i.setType("*/*");
            i.setType("message/rfc822");
            mContext.startActivity(Intent.createChooser(i, "Choose Email Client"));
        } catch (Exception e) {
            MDModlueUtil.log("mail--------------->"
                    + e.getLocalizedMessage());
        }
    }

    //endregion

    //region app

    public String getSchemeURLRealPath(String jsonStr, String callbackId) {
        // Returns the local file path for "url" directly as the return value; no callback is used.
        HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
        String fsPath = map.get("url");
        return MDModlueUtil.getRealFilePath(fsPath,
                mContext.getApplicationContext());
    }

    // "appUri" is resolved to a local path before AppManager installs the package.
    public void installApp(String jsonStr, String callbackId) {
        HashMap<String, String> map = MDGsonUtil.jsonToMap(jsonStr);
        String appUrl = map.get("appUri");
        String appUri = MDModlueUtil.getRealFilePath(appUrl,
                mContext.getApplicationContext());
        AppManager.installApk(appUri, mContext);
    }

    // The raw JSON goes to AppManager together with this webview's name and the callback id.
    public void openApp(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {
            MDModlueUtil.log("参数不能为空！");
        } else {
            AppManager.launchApp(jsonStr, mdWebview.getName(), callbackId, mContext);
        }
    }

    // Copies the stream for "filePath" into <external storage>/<package>/file/<fileName> on a new
    // thread. The reply {"path":...} goes out on the main thread through
    // excuteCallbackOnMainThread. Any failure is logged and no reply is sent.
    public void getSystemFilePath(
            final String jsonStr, final String callbackId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                InputStream input = null;
                HashMap<String, String> pathMap = MDGsonUtil.jsonToMap(jsonStr);
                String fileName = pathMap.get("fileName");
                try {
                    String filePath = pathMap.get("filePath");
                    input = MDModlueUtil.getPathStream(filePath, mContext);
                    String path = Environment.getExternalStorageDirectory()
                            .getAbsolutePath();
                    if (path != null) {
                        path += File.separator + mContext.getPackageName()
                                + File.separator + "file/";
                        File dir = new File(path);
                        if (!dir.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            dir.mkdirs();
                        }

                        File file = new File(dir, fileName);
                        // Canonical paths are compared, so a fileName such as "../x" that resolves
                        // outside the directory is refused with an IOException before any file is
                        // touched.
                        String dirCanonicalPath = dir.getCanonicalPath() + File.separator;
                        if (!file.getCanonicalPath().startsWith(dirCanonicalPath)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        // An existing file is deleted first; the FileOutputStream below then
                        // creates it afresh.
                        if (file.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        } else {
                            //noinspection ResultOfMethodCallIgnored
                            file.createNewFile();
                        }
                        out = new FileOutputStream(file);
                        byte[] b = new byte[1024];
                        int n = 0;
                        while ((n = input.read(b)) > 0) {
                            out.write(b, 0, n);
                        }
                        out.close();
                        input.close();
                        JSONObject json = new JSONObject();
                        // path already ends with "/", so the reply is the directory followed
                        // directly by the file name.
                        json.put("path", path + fileName);
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        info.data = json.toString();
                        info.error = null;
                        excuteCallbackOnMainThread(info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closes the streams on the failure path; after a successful copy they are closed
                // a second time, which has no further effect.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // The answer is "true" or "false" as a string return value.
    public String appIsInstalled(String jsonStr, String callbackId) {
        HashMap<String, String> pathMap = MDGsonUtil.jsonToMap(jsonStr);
        String packageName = pathMap.get("appBundle");
        boolean state = AppManager.isPackageInstalled(packageName,
                mContext);
        return state + EMPTY;
    }

    // Restarting is left to AppManager, and no reply is sent.
    public void rebootApp(String jsonStr, String callbackId) {
        AppManager.restartApp(mContext);
    }

    //endregion

    //region media
    class MediaTask extends AsyncTask<TaskParam, Integer, TaskResult> {
        /**
         * Compresses camera and album photos on a background thread, then hands the outcome to
         * sendPhotoResult on the main thread in onPostExecute. context is the application context
         * supplied by onActivityResult.
         */
        private Context context;

        public MediaTask(Context context) {
            this.context = context;
        }

        /**
         * Only the first parameter is read; a null parameter gives a null result, which
         * onPostExecute ignores.
         */
        @Override
        protected TaskResult doInBackground(TaskParam... arg0) {
            TaskResult result = null;
            TaskParam param = arg0[0];
            if (param == null)
                return result;
            result = new TaskResult();
            switch (param.type) {
                case TASK_TAKE_PHOTO:
                    File takePhotoPath = (File) param.data.get("takePhotoPath");
                    MDMedia mdMedia = (MDMedia) param.data.get("mdMedia");
                    result.type = TASK_TAKE_PHOTO;
                    // 压缩并保存图片
                    String photoPath = savePhotoToFile(takePhotoPath, mdMedia);
                    // After a successful compression, the camera original may first be copied to
                    // the album; it is then deleted, leaving only the compressed file. A failed
                    // compression keeps the original and reports an error.
                    if (photoPath != null) {
                        if (mdMedia.saveToPhotoAlbum) {
                            // 保存到相册
                            MDImageUtil.saveImageToAlbum(takePhotoPath, context);
                        }
                        // 保存后把拍照的原图删除
                        takePhotoPath.delete();
                        result.success = true;
                        result.put(
                                "savePhotoPath", photoPath);
                    } else {
                        result.put("error", "操作出错,请重试");
                    }
                    break;
                // The album source file is only read, never deleted; the compressed copy is what
                // gets reported.
                case TASK_PICK_PHOTO:
                    String sourcePath = param.data.get("").toString();
                    MDMedia pickPhotoMDMedia = (MDMedia) param.data.get("mdMedia");
                    result.type = TASK_PICK_PHOTO;
                    // 压缩并保存图片
                    String photoPathString = savePhotoToFile(new File(sourcePath),
                            pickPhotoMDMedia);
                    if (photoPathString != null) {
                        result.success = true;
                        result.put(
                                "savePhotoPath", photoPathString);
                    } else {
                        result.put("error", "操作出错,请重试");
                    }
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Runs on the main thread, so replies to the page start from there.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            if (result != null)
                switch (result.type) {
                    case TASK_TAKE_PHOTO:
                        notifyWebview(result);
                        break;
                    case TASK_PICK_PHOTO:
                        notifyWebview(result);
                        break;

                    default:
                        break;
                }

        }

        /**
         * Turns the task's data map into the arguments of sendPhotoResult, which also reads the
         * outer mediaParam field.
         */
        private void notifyWebview(TaskResult result) {
            Object photoPathObj = result.data.get("savePhotoPath");
            String photoPath = photoPathObj == null ? null : photoPathObj
                    .toString();
            Object error = result.data.get("error");
            String errorString = error == null ? null : error.toString();
            sendPhotoResult(result.success, photoPath, null, errorString);
        }

        /**
         * 保存图片到指定目录，并且返回保存图片的地址
         */
        private String savePhotoToFile(File sourceFile, MDMedia mediaParam) {
            // The compressed file goes into the photo compression directory under a timestamp
            // name, and quality and target size come from the request.
            File destDir = MDFileUtil.getPhotoCompressBaseFile(context);
            String suffix = "";
            // encodingType "jpg" gives a .jpg file, and any other value gives .png.
            if (mediaParam
                    .encodingType
                    .equals("jpg")) {
                suffix = "jpg";
            } else {
                suffix = "png";
            }
            File destFile = new File(destDir, createTimestampName() + "."
                    + suffix);
            if (MDImageUtil.savePhotoImage(sourceFile, destFile,
                    mediaParam.quality, mediaParam.targetWidth,
                    mediaParam.targetHeight)) {
                // 保存压缩文件成功
                return destFile.getPath();
            } else {
                return null;
            }
        }

    }

    // Creates the "audio" directory under the app's sdcard path if needed and returns a
    // timestamp-named path inside it.
    private String createAudioFilePath() {
        File dir = new File(MDFileUtil.getAppSdcardPath(), "audio");
        if (!dir.exists())
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        return dir.getPath() + File.separator + createTimestampName()
                + "";
    }

    private void openVideoFile(String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (path.startsWith("http://") || path.startsWith("https://")) {
            String extensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(path);
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extensionFromUrl);
            intent.setDataAndType(Uri.parse(path), type);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(
                        FileProvider.getUriForFile(
                                mContext,
                                mContext.getPackageName() + ".fileProvider",
                                new File(path)),
                        "video/*");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
            }
        }
        mContext.startActivity(intent);
    }

    // The chosen video comes back as CODE_PICK_VIDEO.
    private void pickVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, CODE_PICK_VIDEO);
    }

    // Output file of captureVideo, read again when CODE_CAPTURE_VIDEO returns.
    private File videoFile;

    private void captureVideo() {
        videoFile = new File(MDFileUtil.getVideoBaseFile(mContext),
                createTimestampName() + "");
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_VIDEO_QUALITY 1 asks the recorder for high quality, while 0 would mean low.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider",
                    videoFile);
        } else {
            uri = Uri.fromFile(videoFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent,
                CODE_CAPTURE_VIDEO);
    }

    // Starts the camera writing into takePhotoFile. Failures are logged, and no reply is sent to
    // the page.
    private void takePhoto(String encodingType) {

        try {//打开相机
            File baseFile = MDFileUtil.getPhotoBaseFile(mContext.getApplicationContext());
            String filename = createTimestampName() + "." + encodingType;
            takePhotoFile = new File(baseFile, filename);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, takePhotoFile.getAbsolutePath());
                uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                uri = Uri.fromFile(takePhotoFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CODE_TAKE_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLogger.log("JSBridge", DebugLogger.TARGET_MD_LOGGER, "打开相机失败", DebugLogger.LEVEL_DEBUG);
        }


    }

    // The chosen image comes back as CODE_PICK_PHOTO.
    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, CODE_PICK_PHOTO);
    }

    @SuppressLint("SimpleDateFormat")
    private String createTimestampName() {
        return new SimpleDateFormat("", Locale.getDefault()).format(new Date());
    }

    // With destinationType "base64", the saved file is also read and encoded. The success reply
    // holds the saved path in "data" when one exists, and a failure sends only the error message.
    private void sendPhotoResult(boolean isSuccess, String data,
                                 String targetPath, String msg) {
        JSONObject json = new JSONObject();
        String targetString = null;
        if (mediaParam
                .destinationType
                .equals("base64")) {
            if (data != null) {
                File sourcePhotoFile = new File(data);
                if (sourcePhotoFile.exists()) {
                    targetString = MDImageUtil
                            .encodeImageTo64(sourcePhotoFile);
                }
            }
        }
        if (isSuccess) {
            try {
                if (!TextUtils.isEmpty(data))
                    json.put("data", data);
                if (!TextUtils.isEmpty(data))
                    json.put("", targetString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(mediaCallbackId, json.toString(), null);
        } else {
            excuteCallback(mediaCallbackId, null, "获取照片出错");
        }
    }

    // duration is the MediaPlayer length in milliseconds. Both keys are added only for a non-empty
    // path, so an empty path gives "{}".
    private void sendVideoResult(boolean isSuccess, String data, int duration,
                                 String msg) {
        JSONObject json = new JSONObject();
        if (isSuccess) {
            try {
                if (!TextUtils.isEmpty(data))
                    json.put("data", data);
                if (!TextUtils.isEmpty(data))
                    json.put("duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(mediaCallbackId, json.toString(), null);
        } else {
            excuteCallback(mediaCallbackId, null, "获取照片出错");
        }
    }

    // Only RESULT_OK results are dispatched by request code. RESULT_CANCELED sends an error object
    // to mediaCallbackId, if one is set, whatever the request code was. Other result codes are
    // only passed on to the base class.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            MediaPlayer mediaPlayer;
            String videoUri;
            TaskParam param;
            switch (requestCode) {
                // Photos are processed in MediaTask, so compression stays off the main thread.
                case CODE_TAKE_PHOTO:
                    param = new TaskParam();
                    param.type = TASK_TAKE_PHOTO;
                    param.put("mdMedia", mediaParam);
                    param.put("takePhotoPath", takePhotoFile);
                    new MediaTask(mContext.getApplicationContext()).execute(param);
                    break;
                case CODE_PICK_PHOTO:
                    String path = MDUriUtils.getPath(
                            mContext, data.getData());
                    param = new TaskParam();
                    param.type = TASK_PICK_PHOTO;
                    param.put("mdMedia", mediaParam);
                    param.put("", path);
                    new MediaTask(mContext.getApplicationContext()).execute(param);
                    break;
                // Duration is measured by preparing a throwaway MediaPlayer on the file. Any
                // failure sends a failed video result, and the player is released either way.
                case CODE_PICK_VIDEO:
                    mediaPlayer = new MediaPlayer();
                    videoUri = MDUriUtils.getPath(
                            mContext, data.getData());
                    try {
                        mediaPlayer.setDataSource(videoUri);
                        mediaPlayer.prepare();
                        int duration = mediaPlayer.getDuration();
                        sendVideoResult(true, videoUri, duration, null);
                    } catch (Exception e) {
                        sendVideoResult(false, null, 0, null);
                    }
                    mediaPlayer.release();
                    break;
                case CODE_CAPTURE_VIDEO:
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(videoFile.getPath());
                        mediaPlayer.prepare();
                        int duration = mediaPlayer.getDuration();
                        sendVideoResult(true, videoFile.getPath(),
                                duration, null);
                    } catch (Exception e) {
                        sendVideoResult(false, null, 0, null);
                    }
                    mediaPlayer.release();
                    break;
                // The system recorder's file is copied into audioPath, and no reply is sent for
                // this case.
                case CODE_RECORD_AUDIO:
                    videoUri = MDUriUtils.getPath(mContext,
                            data.getData());
                    copyFile(new File(videoUri), new File(audioPath));
                    break;
                default:
                    break;
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (!TextUtils.isEmpty(mediaCallbackId)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                excuteCallback(mediaCallbackId, null, json.toString());
            }

        }

        // Passed on in every case, so the base module sees each result as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Entry point for every bridge call; dispatch by method name happens in NativeDispatcher, with
    // this bridge as the target.
    @Override
    public String callNative(String methodName, String jsonStr, String callbackId) {
        return NativeDispatcher.invoke(this, methodName, jsonStr, callbackId);
    }

    // The dispatcher's answer decides which thread runs the named method.
    @Override
    public int threadModel(String methodName) {
        return NativeDispatcher.getThreadModel(methodName);
    }

    // Stores the callback and options before asking for CAMERA, which is requested even for album
    // picks. mediaType "video" picks or captures a video, and the other recognised mediaType picks
    // or takes a photo. An unknown type or source is only logged, and no reply is sent.
    public void getMedia(String jsonStr, String callbackId) {
        if (!MDTextUtil.isEmpty(jsonStr)) {
            this.mediaCallbackId = callbackId;
            mediaParam = MDGsonUtil.getInstance().fromJson(jsonStr,
                    MDMedia.class);
            setPermiss(new String[]{Manifest.permission.CAMERA}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    if (mediaParam.mediaType.equals("video")) {
                        if (mediaParam.sourceType.equals("album")) {
                            pickVideo();
                        } else if (mediaParam.sourceType.equals("camera")) {
                            captureVideo();
                        } else {
                            DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, ""
                                    + mediaParam.sourceType, DebugLogger.LEVEL_DEBUG);
                        }
                    } else if (mediaParam.mediaType.equals("")) {
                        if (mediaParam.sourceType.equals("album")) {
                            pickPhoto();
                        } else if (mediaParam.sourceType.equals("camera")) {
                            takePhoto(mediaParam.encodingType);
                        } else {
                            DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, ""
                                    + mediaParam.sourceType, DebugLogger.LEVEL_DEBUG);
                        }
                    } else {
                        DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, ""
                                + mediaParam.mediaType, DebugLogger.LEVEL_DEBUG);
                    }
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    showPermissionDialog(EMPTY, EMPTY);
                }
            });
        }
    }

    // resolveRealPath already reports a missing path. Otherwise the file is saved to the album and
    // {"status":true} is sent without checking whether the save worked.
    public void saveMediaToAlbum(String jsonStr, String callbackId) {
        String photopath = resolveRealPath(callbackId, jsonStr);
        if (photopath != null) {
            MDImageUtil.saveImageToAlbum(new File(photopath), mContext);
            JSONObject json = new JSONObject();
            try {
                json.put("status", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, json.toString(), null);

        }
    }

    // An explicit "path" is resolved; otherwise a new file in the audio directory is used.
    // "usesystem":true records with the system recorder app, with no permission request here.
    // Unparsable JSON keeps the previous audioPath.
    public void startRecord(String jsonStr, String callbackId) {
        boolean usesystem = false;
        if (jsonStr != null) {
            try {
                JSONObject data = new JSONObject(jsonStr);
                if (!TextUtils.isEmpty(data.optString("path"))) {
                    audioPath = MDModlueUtil.getRealFilePath(data.optString("path"), mContext);
                } else {
                    audioPath = createAudioFilePath();
                }
                usesystem = data.optBoolean("usesystem");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            audioPath = createAudioFilePath();
        }

        if (usesystem) {
            startSystemRecorder(audioPath);
        } else {
            setPermiss(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    MDAudioManager.getInstance().startRecord(
                            audioPath);
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    showPermissionDialog(EMPTY, EMPTY);
                }
            });
        }
        // {"status":true} is sent at once, before any permission answer or recording result.
        JSONObject json = new JSONObject();
        try {
            json.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, json.toString(), null);

    }

    // As in takePhoto, a MediaStore audio row is inserted from Android N on and its URI given as
    // the output; the result arrives as CODE_RECORD_AUDIO.
    private void startSystemRecorder(String path) {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Audio.Media.DATA, new File(path).getAbsolutePath());
            uri = mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, CODE_RECORD_AUDIO);
    }

    // The reply is {"path":...,"duration":seconds}. A failure leaves keys out, but the reply is
    // still sent.
    public void stopRecord(String jsonStr, String callbackId) {
        JSONObject result = new JSONObject();
        try {
            long duration = MDAudioManager.getInstance().stopReord();
            result.put("path", MDAudioManager.getInstance().getCurrentFilePath());
            // Integer division drops the fraction, so 2500 ms becomes 2.
            result.put("duration", duration / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, result.toString(), null);
    }

    // Plays a file or url with a repeat count: repeats 0 or 1 plays once, n above 1 plays n times,
    // and -1 loops until stopPlay. For example, repeats 3 restarts at the first two completions (3
    // to 2, then 2 to 1) and sends {"status":true} at the third.
    public void startPlay(final String jsonStr, final String callbackId) {
        String path = resolveRealPath(callbackId, jsonStr);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        HashMap<String, String> resultMap = MDGsonUtil.jsonToMap(jsonStr);
        try {
            repeatCount = new JSONObject(jsonStr).optInt("repeats", 0);
            // Opens the same key that resolveRealPath preferred ("url" over "path") only to check
            // that the source exists. The stream is closed straight away, and the player reads the
            // resolved path itself.
            InputStream stream = MDModlueUtil.getPathStream(resultMap.get(TextUtils.isEmpty(resultMap.get("url")) ? "path" : "url"), mContext);
            if (stream == null) {
                excuteCallback(callbackId, null, "参数不能为空 ");
            } else {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //播放之前先停止录音
                stopRecord(null, null);
                // and the sound a previous startPlay is still playing
                stopPlay(null, null);
                // If preparing fails, the player is released and nulled, and the page gets an
                // error instead of a completion.
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, "播放文件出错", DebugLogger.LEVEL_DEBUG);
                    mediaPlayer.release();
                    mediaPlayer = null;
                    excuteCallback(callbackId, null, "播放文件出错");
                    return;
                }
                // repeats -1 plays on until stopPlay, with no completion callback.
                mediaPlayer.setLooping(repeatCount == -1);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        JSONObject resultJson = new JSONObject();
                        if (repeatCount == 0) {
                            try {
                                resultJson.put("status", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            excuteCallback(callbackId, resultJson.toString(), null);

                        } else if (repeatCount == -1) {
                            mediaPlayer.setLooping(true);
                        } else if (repeatCount == 1) {
                            try {
                                resultJson.put("status", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            excuteCallback(callbackId, resultJson.toString(), null);
                        } else {
                            mediaPlayer.start();
                            repeatCount = repeatCount - 1;
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // mode 1 routes sound to the earpiece. Any other mode, including a missing one (optInt gives
    // 0), routes it to the speaker with the microphone unmuted.
    public void setPlayMode(String jsonStr, String callbackId) {
        if (jsonStr == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, "参数不能为空", DebugLogger.LEVEL_DEBUG);
            return;
        } else {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            try {
                JSONObject data = new JSONObject(jsonStr);
                int mode = data.optInt("mode");
                // From Lollipop on, this uses communication mode with the speaker off and ties the
                // volume keys to the voice-call stream; before that, in-call mode is used.
                if (mode == 1) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    } else {
                        audioManager.setMode(AudioManager.MODE_IN_CALL);

                    }
                } else {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setMicrophoneMute(false);
                    audioManager.setSpeakerphoneOn(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // moveTaskToBack(true) sends the whole task to the background without finishing it.
    public void moveTaskToBack(String jsonStr, String callbackId) {
        if (mContext instanceof MDMainActivity) {
            ((MDMainActivity) mContext).moveTaskToBack(true);
        }
    }

    // Finishes every activity held on the application's stack.
    public void closeApp(String jsonStr, String callbackId) {
        MDApplication
                .getStack().finishAll();
    }

    // Afterwards mediaPlayer is null, which startPlay relies on to start a fresh player.
    public void stopPlay(String jsonStr, String callbackId) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // A resolved path is handed to openVideoFile, and no success reply is sent.
    public void openVideo(String jsonStr, String callbackId) {
        String path = resolveRealPath(callbackId, jsonStr);
        if (path == null) {
            excuteCallback(callbackId, null, EMPTY);
            return;
        } else {
            openVideoFile(path);
        }
    }

    // "url" wins over "path" when both are given, so {"path":"a","url":"b"} resolves b. Missing
    // input or an empty path sends an error to the callback and returns null; otherwise
    // getRealFilePath maps the path to a local one.
    private String resolveRealPath(String callbackId, String jsonStr) {
        String path = null;
        if (jsonStr != null) {
            HashMap<String, String> pathMap = MDGsonUtil.jsonToMap(jsonStr);
            path = pathMap.get("path");
            if (!TextUtils.isEmpty(pathMap.get("url"))) {
                path = pathMap.get("url");
            }
            if (MDTextUtil.isEmpty(path)) {
                excuteCallback(callbackId, null, "参数不能为空 ");
                DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, "参数不能为空", DebugLogger.LEVEL_DEBUG);
                return null;
            }
            path = MDModlueUtil.getRealFilePath(path, mContext);
        } else {
            excuteCallback(callbackId, null, "参数不能为空 ");
            DebugLogger.log(EMPTY, DebugLogger.TARGET_SECONDARY, "参数不能为空", DebugLogger.LEVEL_DEBUG);
            return null;
        }
        return path;
    }

    //endregion

    //region window

    public void canGoBack(String jsonStr, String callbackId) {
        // No argument checks this webview's history; with "name", the named window is asked. The
        // answer goes to the callback as {"status":...}, never as a return value.
        boolean result = false;
        if (MDTextUtil.isEmpty(jsonStr)) {
            result = mdWebview.canGoBack();
        } else {
            try {
                JSONObject json = new JSONObject(jsonStr);
                String name = json.optString("name");

                result = mdWebview.getMDWindow().canGoBack(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("status", result);
            excuteCallback(callbackId, json.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Without an argument this webview goes back; otherwise the window layer handles the named
    // window and is given this webview too.
    public void goBack(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {
            mdWebview.goBack();
        } else {
            try {
                JSONObject json = new JSONObject(jsonStr);
                String name = json.optString("name");
                mdWebview.getMDWindow().goBack(name, mdWebview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Same shape as canGoBack, checking forward history instead.
    public void canGoForward(String jsonStr, String callbackId) {
        boolean result = false;
        if (MDTextUtil.isEmpty(jsonStr)) {
            result = mdWebview.canGoForward();
        } else {
            try {
                JSONObject json = new JSONObject(jsonStr);
                String name = json.optString("name");
                result = mdWebview.getMDWindow()
                        .canGoForward(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("status", result);
            excuteCallback(callbackId, json.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Without an argument this webview goes forward; otherwise the named window does.
    public void goForward(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {
            mdWebview.goForward();
        } else {
            try {
                JSONObject json = new JSONObject(jsonStr);
                String name = json.optString("name");
                mdWebview.getMDWindow().goForward(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // The icon is written once to appIcon.png under the app's sdcard path at quality 80. Later
    // calls reuse that file, and the reply {"url":path} is sent whether or not writing it
    // succeeded.
    public void getAppIcon(String jsonStr, String callbackId) {

        String filePath = MDFileUtil.getAppSdcardPath() + File.separator + "appIcon.png";
        File saveFile = new File(filePath);
        if (!saveFile.exists()) {
            PackageManager pm = mContext.getPackageManager();
            try {
                MDImageUtil.saveCompressBitmap(((BitmapDrawable) pm.getApplicationInfo(mContext.getPackageName(), 0).loadIcon(mContext.getPackageManager())).getBitmap(), saveFile, 80);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("url", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, json.toString(), null);

    }

    // "number" may arrive as a number or a string, because optString turns 5 into "5"; parseInt
    // then gives the badge count.
    public void setAppIconBadge(String jsonStr, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String number = jsonObject.optString("number");
            if (number != null) {
                int count = Integer.parseInt(number);
                BadgeUtil.setBadgeCount(mContext, count);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Replies with the brightness from before the change, scaled from the 0-255 system range to
    // 0-1, so 128 gives about 0.502. The requested "value" is then applied through
    // MDBrightnessUtil.
    public void setBrightness(String jsonStr, String callbackId) {
        Map<String, Object> value = new ArrayMap<String, Object>();
        float brightness = MDBrightnessUtil.getScreenBrightness(mContext) / (float) 255;
        value.put("value", brightness);
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
            double value1 = json.optDouble("value");
            MDBrightnessUtil.setScreenBrightness(((Activity) mContext), (float) value1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, MDJsonUtil.toJson(value), null);
    }

    public void setStatusBarStyle(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {

        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            String style = json.optString("style","light");
            // The int from this first StatusBarLightMode call is passed on to the chosen dark or
            // light call; the style defaults to light.
            int ret = StatusBarUtils.StatusBarLightMode(((Activity) mContext));
            if ("dark".equals(style)) {
                StatusBarUtils.StatusBarDarkMode(((Activity) mContext), ret);
            } else {
                StatusBarUtils.StatusBarLightMode(((Activity) mContext), ret);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The JSON is attached as the "result" extra with RESULT_OK, and this activity's caller
    // receives it when the activity finishes. Only MDMainActivity contexts are handled.
    public void setAppResult(String jsonStr, String callbackId) {
        if (MDTextUtil.isEmpty(jsonStr)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", jsonStr);
            if (mContext instanceof MDMainActivity) {
                ((MDMainActivity) mContext).setResult(MDMainActivity.RESULT_OK, intent);
            }
        }

    }
    //endregion

    //region keyboard

    public void closeKeyboard(String jsonStr, String callbackId) {
        // Hides the keyboard using the focused view's window token; with no focused view, nothing
        // happens.
        if (mContext == null || ((MDMainActivity) mContext).getCurrentFocus() == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    ((MDMainActivity) mContext).getCurrentFocus()
                            .getWindowToken(), 0);
        }
    }

    //endregion

    //region zip


    public void unZip(String jsonStr, String callbackId) {
        // Extraction runs in UnzipTask off the main thread, and mContext must be an
        // MDMainActivity.
        HashMap<String, String> params = MDGsonUtil.jsonToMap(jsonStr);
        String sourcePath = params.get("sourcePath");
        String targetPath = params.get("");
        String fileName = params.get("fileName");
        new UnzipTask((MDMainActivity) mContext, sourcePath, targetPath, callbackId, fileName).execute();
    }

    // Runs WidgetInstaller extraction in the background and replies from onPostExecute on the main
    // thread.
    class UnzipTask extends AsyncTask<Void, Void, Boolean> {
        private MDMainActivity activity;
        private String sourcePath;
        private String targetPath;
        private String callbackId;
        private String fileName;

        public UnzipTask(MDMainActivity activity, String sourcePath, String targetPath, String callbackId, String fileName) {
            this.activity = activity;
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
            this.callbackId = callbackId;
            this.fileName = fileName;

        }


        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = WidgetInstaller.extractWidgetFile(activity, sourcePath, targetPath, fileName);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            onUnzipFinished(isSuccess);
        }

        protected void onUnzipFinished(Boolean isSuccess) {//接收返回值执行操作
            int code = 0;
            String message = "";
            // Success stores the current app version name in preferences and replies with code 0;
            // failure replies with -1.
            if (isSuccess) {
                code = 0;
                message = "";
                //解压成功存储版本号
                PrefsManager.getInstance(activity).setAppVersion(MDNativeUtils.getAppVersionName(activity));

            } else {
                code = -1;
                message = "";
            }
            JSONObject result = new JSONObject();
            try {
                result.put("code", code);
                result.put("msg", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, result.toString(), null);
        }

    }

    //endregion

    private void copyFile(File source, File target) {
        // Copies in 4 KB chunks and overwrites the target. A missing source does nothing, errors
        // are only logged, and both streams are closed in finally.
        if (source != null && source.exists()) {
            FileInputStream fills = null;
            FileOutputStream flout = null;
            try {
                fills = new FileInputStream(source);
                flout = new FileOutputStream(target);
                byte[] buf = new byte[4096];
                int i;
                while ((i = fills.read(buf)) != -1) {
                    flout.write(buf, 0, i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fills != null)
                        fills.close();
                    if (flout != null)
                        flout.close();
                } catch (Exception e) {
                }
            }
        }

    }
}
