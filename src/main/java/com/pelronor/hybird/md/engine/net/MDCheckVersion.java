package com.pelronor.hybird.md.engine.net;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.pelronor.AppManager;
import com.pelronor.DialogHelper;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.net.okhttp.fastjsonparserfactroy.FaskjsonParserFactory;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;

import java.util.Map;

/**
 * Update check of the loader app. The update server's base address (e.g. http://127.0.0.1:8080)
 * is the system property {@value #SERVER_PROPERTY}; without it no check is made. The server
 * answers {"version":"1.2.0","url":"http://.../app.apk","msg":"..."}; a version above the
 * current one is offered in a dialog, and on confirm the APK is downloaded and installed.
 */
public class MDCheckVersion {
    /**
     * Read through System.getProperty at every check, so it must be set beforehand.
     */
    public static final String SERVER_PROPERTY = "md.update.server";

    protected final Activity activity;
    /** The version the offered one is compared with. */
    protected String currentVersion;
    private String url;

    public MDCheckVersion(Activity activity) {
        this.activity = activity;
        // The comparison base unless a subclass replaces it.
        this.currentVersion = MDNativeUtils.getAppVersionName(activity);
    }

    /**
     * Null when no update server is set.
     */
    public String getLoaderUpdateUrl() {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? null : server + "/loader/version";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void checkVersion() {
        // No URL set: no request, no callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The URL doubles as the tag, so cannelTask(url) stops the check; false forces the
        // network, 0 keeps the client's timeout.
        HttpControl.getHttpControl().get(url, null, null, url, 0, false, new IHttpCallback() {
            @Override
            public void callbackSuccess(Map<String, Object> headers, String body) {
                UpdateInfo info = (UpdateInfo) new FaskjsonParserFactory().getObject(body, UpdateInfo.class);
                // The answer arrives later, and a dialog needs an activity that is not finishing.
                if (info != null && info.version != null && !TextUtils.isEmpty(info.url)
                        && isNewer(info.version, currentVersion) && !activity.isFinishing()) {
                    offer(info);
                }
            }

            // Failures stay silent; nothing is retried.
            @Override
            public void callbackFaild(int statusCode, String body) {
            }

            @Override
            public void callProcess(long current, long total) {
            }
        });
    }

    private void offer(final UpdateInfo info) {
        UIAlertParam param = new UIAlertParam();
        param.title = "发现新版本 " + info.version;
        param.msg = info.msg;
        DialogHelper.createAlertWithCallback(param, activity, new DialogHelper.ButtonCallback() {
            @Override
            public void onButtonClick(int index) {
                // Index 2 is the confirm button of the default two.
                if (index == 2) {
                    download(info.url);
                }
            }
        }).show();
    }

    private void download(String apkUrl) {
        // Encoded whole because download decodes it; always saved as update.apk, replacing an
        // earlier one.
        HttpControl.getHttpControl().download(Uri.encode(apkUrl), MDFileUtil.getAppSdcardPath(),
                "update.apk", apkUrl, new IHttpCallback() {
                    @Override
                    public void callbackSuccess(Map<String, Object> headers, String path) {
                        // path is the saved file's absolute path.
                        AppManager.installApk(path, activity);
                    }

                    @Override
                    public void callbackFaild(int statusCode, String body) {
                    }

                    @Override
                    public void callProcess(long current, long total) {
                    }
                });
    }

    /**
     * Compares dotted versions number by number; a missing part counts as 0.
     */
    static boolean isNewer(String offered, String current) {
        // Compared as numbers: 1.10 is newer than 1.9, and 1.2 equals 1.2.0.
        String[] a = offered.split("\\.");
        // A null current counts as all zeros, so any offer with a nonzero part is newer.
        String[] b = current == null ? new String[0] : current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Equal versions are not newer.
        return false;
    }

    private static long number(String part) {
        // Non-digits are dropped within a part, so "v2" counts as 2.
        String digits = part.replaceAll("\\D", "");
        // A part past the range of long makes parseLong throw NumberFormatException.
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * The server's answer.
     */
    public static class UpdateInfo {
        public String version;
        public String url;
        public String msg;
    }
}
