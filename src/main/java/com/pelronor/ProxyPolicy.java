package com.pelronor;

import android.content.Context;
import android.os.Build;

/**
 * Emulator check: build fields and the qemu property.
 */
public class ProxyPolicy {
    private static final ProxyPolicy INSTANCE = new ProxyPolicy();

    public static ProxyPolicy getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true on an emulator. The details always go to the options when they are an
     * EmulatorInfoListener, and to the pre-check callback.
     */
    public boolean check(Context context, ProbeOptions options) {
        // Read once, so the reported details and the test use the same value.
        String qemu = ShellUtil.getInstance().getSystemProperty("ro.kernel.qemu");
        String info = "hardware=" + Build.HARDWARE + ", fingerprint=" + Build.FINGERPRINT + ", model="
                + Build.MODEL + ", product=" + Build.PRODUCT + ", qemu=" + qemu;
        if (options instanceof EmulatorInfoListener) {
            ((EmulatorInfoListener) options).onEmulatorInfo(info);
        }
        // Reporting comes before the decision, so listeners hear the details on real devices too.
        CallbackDispatcher.dispatch(info);
        // Any one sign is enough. The lower-cased details are searched, so a model containing
        // "Emulator" matches.
        return "1".equals(qemu) || Build.FINGERPRINT.startsWith("generic")
                || info.toLowerCase().matches(".*(goldfish|ranchu|vbox|emulator|google_sdk|sdk_gphone).*");
    }
}
