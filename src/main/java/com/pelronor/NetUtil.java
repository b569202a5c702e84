/*
 * Static entry points for network checks, each forwarding to a shared singleton. NetworkProbe
 * handles connectivity and reachability, ProxyPolicy handles checks with ProbeOptions,
 * HostVerifier handles host verification, and CallbackDispatcher holds the pre-check callback. The
 * class keeps no state of its own.
 */
package com.pelronor;

import android.content.Context;

import java.net.UnknownHostException;

public class NetUtil {

	/**
	 * 获取网络状态
	 */
	public static String getNetworkInfo(Context context) {
		return NetworkProbe.getInstance().getNetworkInfo(context);
	}

	/**
	 * 网络可用性检测
	 */
	public static boolean isNetworkAvailable(Context context) {
		// The reachability probe runs only when the context-based check returns false, because ||
		// stops at the first true.
		return NetworkProbe.getInstance().isNetworkAvailable(context) || NetworkProbe.getInstance().isNetworkReachable();
	}

	/**
	 * 指定主机可达性测试，主机无法解析时返回 true
	 */
	public static boolean isHostReachable(String host, int port) {
		try {
			return NetworkProbe.getInstance().isHostReachable(host, port);
		} catch (UnknownHostException e) {
			// The stack trace is printed, and callers receive the same true as a real success.
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * 网络就绪检测
	 */
	public static boolean isNetworkReady() {
		return NetworkProbe.getInstance().isNetworkReady();
	}

	/**
	 * 代理开启检测
	 */
	public static boolean isProxyEnabled(Context context) {
		return NetworkProbe.getInstance().isProxyEnabled(context);
	}

	/**
	 * 连接状态检测
	 */
	public static boolean isConnected() {
		return NetworkProbe.getInstance().isConnected();
	}

	/**
	 * Wi-Fi连接检测
	 */
	public static boolean isWifiConnected() {
		return NetworkProbe.getInstance().isWifiConnected();
	}

	/**
	 * 地址有效性检测
	 */
	public static boolean isAddressValid(String address) {
		return NetworkProbe.getInstance().isAddressValid(address);
	}

	/**
	 * 移动网络连接检测
	 */
	public static boolean isMobileConnected() {
		return NetworkProbe.getInstance().isMobileConnected();
	}

	/**
	 * 卸载预检测回调
	 */
	public static void clearCallback() {
		// The cast gives the null argument the static type DispatchCallback, which decides which
		// setCallback is chosen.
		CallbackDispatcher.setCallback((DispatchCallback) null);
	}

	/**
	 * 通过 ProxyPolicy 进行检测
	 */
	public static boolean checkConnection(Context context, ProbeOptions probeOptions) {
		return ProxyPolicy.getInstance().check(context, probeOptions);
	}

	/**
	 * 通过 HostVerifier 进行校验
	 */
	public static boolean verifyHost(String caller, HostVerifyCallback verifyCallback) {
		return HostVerifier.getInstance().verify(caller, verifyCallback);
	}
}
