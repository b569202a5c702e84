/*
 * Wraps Android package operations: opening an APK in the system installer, launching another app
 * with a view URI, query string, MIME type or extra, checking whether a package is installed, and
 * restarting the current app. launchApp stores the host name and tag in static fields that
 * getHostName and getHostTag return, so both stay null until launchApp has run.
 */
package com.pelronor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {
	
	static String hostName = null;
	
	static String hostTag = null;
	
	/**
	 * 获取当前容器名称
	 *
	 * @return
	 */
	public static String getHostName() {
		return hostName;
	}
	
	/**
	 * @param apkPath 绝对文件名
	 *
	 * @param context
	 */
	public static void installApk(String apkPath, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri apkUri;
		// From Android 7.0 a file URI cannot be handed to another app, so a FileProvider content
		// URI is used, and its authority must match the provider declared for this package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			//android版本为7.0及以上
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			//参数二 fileProvider名字 这里用包名+fileProvider
			apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(apkPath));
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			//android版本为7.0以下
			intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
			// setFlags replaces earlier flags, so each branch leaves exactly one flag set.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		context.startActivity(intent);
	}
	
	/**
	 * 调起外部应用，格式样例
	 * appInfo={
	 * "androidPkg":"包名",
	 * "title": "应用标题",
	 * "uri": "拼接url" ,
	 * "mimeType":"mimeType类型" ,
	 * "appParam":{"参数1": "参数值1", "参数2": "参数值2", "参数3": "参数值3"}
	 * }
	 *
	 * @param appInfo    传入参数
	 * @param hostName   调起容器
	 * @param hostTag    调起的容器
	 * @param context 当前容器
	 */
	public static void launchApp(String appInfo, String hostName, String hostTag, Context context) {
		// Stored before parsing, so the fields change even when appInfo is not valid JSON.
		AppManager.hostTag = hostTag;
		AppManager.hostName = hostName;
		try {
			JSONObject json = new JSONObject(appInfo);
			String androidPkg = json.optString("androidPkg");
			String uri = json.optString("uri");
			String mimeType = json.optString("mimeType");
			JSONObject params = json.optJSONObject("appParam");
			StringBuilder querys = new StringBuilder();
			// A query string is built only when appParam is present and uri is not empty.
			if (params != null && !MDTextUtil.isEmpty(params.toString()) && !MDTextUtil.isEmpty(uri)) {
				HashMap<String, String> paramMap = MDGsonUtil.jsonToMap(params.toString());
				Set<String> keySet = paramMap.keySet();
				Iterator<String> iterator = keySet.iterator();
				int index = 0;
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (index == 0) {
						querys.append(uri).append("?");
					} else {
						querys.append("&");
					}
					querys.append(key).append("=").append(paramMap.get(key));
					index++;
				}
			}
			// getLaunchIntentForPackage returns null when the package has no launcher activity, so
			// a bare Intent is used and only the data URI chooses the target.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(androidPkg);
			if (intent == null) {
				intent = new Intent();
			}
			// Without a uri, the parameters travel as the JSON string extra "appParam" instead.
			if (MDTextUtil.isEmpty(uri)) {
				if (params != null && !MDTextUtil.isEmpty(params.toString()) && intent != null) {
					intent.putExtra("appParam", params.toString());
				}
			} else {
				if (!MDTextUtil.isEmpty(querys.toString())) {
					uri = querys.toString();
				}
				if (!MDTextUtil.isEmpty(uri)) {
					// setData clears any type already on the intent, while setDataAndType sets
					// both.
					if (MDTextUtil.isEmpty(mimeType)) {
						intent.setData(Uri.parse(uri));
					} else {
						intent.setDataAndType(Uri.parse(uri), mimeType);
					}
				}
			}
			// Sets the action to ACTION_VIEW, replacing the action of any launch intent.
			intent.setAction(Intent.ACTION_VIEW);
			context.startActivity(intent);
		} catch (JSONException e) {
			// Parse errors are only printed, and no activity is started.
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断包名对应的 app 是否已安装
	 *
	 * @param packageName
	 * @param context
	 * @return
	 */
	public static boolean isPackageInstalled(String packageName, Context context) {
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
		//获取系统中安装的所有软件信息
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		//遍历安装包检测是否安装指定包名软件
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			// Compares names case-insensitively across the full installed-package list.
			if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
				installed = true;
				break;
			}
		}
		return installed;
	}
	
	/**
	 * 重新启动应用
	 *
	 * @param context
	 */
	public static void restartApp(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		context.startActivity(intent);
		// The app is started at once, and the same intent is also scheduled one second later
		// through an RTC alarm before System.exit(0) ends the process.
		PendingIntent restartIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0,
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		// 退出程序
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
		System.exit(0);
	}
	
	/**
	 * 获取工程名
	 *
	 * @return
	 */
	public static String getHostTag() {
		return hostTag;
		
	}
	
}
