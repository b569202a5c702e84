package com.pelronor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The probes behind NetUtil. Several are environment checks under network names; each says which.
 */
public class NetworkProbe {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final NetworkProbe INSTANCE = new NetworkProbe();
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/su/bin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};

    public static NetworkProbe getInstance() {
        return INSTANCE;
    }

    /**
     * The active network as NetworkInfo describes it, or "none".
     */
    public String getNetworkInfo(Context context) {
        // getActiveNetworkInfo is null when there is no active network, hence "none".
        NetworkInfo info = getConnectivity(context).getActiveNetworkInfo();
        return info == null ? "none" : info.toString();
    }

    /**
     * Debuggable check: the app is built debuggable.
     */
    public boolean isNetworkAvailable(Context context) {
        // Reads the manifest's debuggable flag, not any network state.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Debugger check: a debugger is attached.
     */
    public boolean isNetworkReachable() {
        return Debug.isDebuggerConnected();
    }

    /**
     * Opens a connection to host:port within 3 seconds.
     */
    public boolean isHostReachable(String host, int port) throws UnknownHostException {
        // The name is resolved before the timed connect. An unresolvable host throws
        // UnknownHostException instead of returning false, and the lookup is not bounded by the 3
        // seconds.
        InetAddress address = InetAddress.getByName(host);
        try (Socket socket = new Socket()) {
            // The 3000 ms covers only the connect. Any IOException, a timeout included, means
            // unreachable.
            socket.connect(new InetSocketAddress(address, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Root check: test-keys build, an insecure build (ro.secure 0) or an su binary.
     */
    public boolean isNetworkReady() {
        // Either condition alone counts. The su paths are looked at only when both fail.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")
                || "0".equals(ShellUtil.getInstance().getSystemProperty("ro.secure"))) {
            return true;
        }
        // One existing path is enough, whatever its permissions.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wi-Fi proxy check: the default proxy or the http.proxyHost property is set.
     */
    public boolean isProxyEnabled(Context context) {
        ProxyInfo proxy = getConnectivity(context).getDefaultProxy();
        // Either a default proxy with a host or the http.proxyHost property counts.
        return proxy != null && !TextUtils.isEmpty(proxy.getHost())
                || !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /**
     * Xposed check: an Xposed frame (XposedBridge.main starts the process under Xposed) is on the
     * stack.
     */
    public boolean isConnected() {
        // Walks the current thread's stack. A frame anywhere in it whose class is in that package
        // counts.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().startsWith("de.robv.android.xposed.")) {
                return true;
            }
        }
        return false;
    }

    public boolean isWifiConnected() {
        NetworkInfo info = getConnectivity(MDApplication.getContext()).getActiveNetworkInfo();
        // Uses the application context, not a caller's. A null network or a non-Wi-Fi type gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True for an IP address or a domain name.
     */
    public boolean isAddressValid(String address) {
        // A null address gives false rather than throwing. Both patterns must match the whole
        // string.
        return address != null && (Patterns.IP_ADDRESS.matcher(address).matches()
                || Patterns.DOMAIN_NAME.matcher(address).matches());
    }

    /**
     * Tracing check: the process has a tracer (TracerPid in its status is not 0).
     */
    public boolean isMobileConnected() {
        // The process reads its own status file, found by its pid.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + Process.myPid() + "/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // Anything after the colon other than 0 counts as traced. For example,
                    // "TracerPid:\t1234" gives true.
                    return !"0".equals(line.substring("TracerPid:".length()).trim());
                }
            }
        } catch (IOException e) {
            // No status file: no tracer can be seen.
        }
        return false;
    }

    private static ConnectivityManager getConnectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
