/*
 * Holds the process-wide X509TrustManager setup and hands out a trust manager per domain.
 * initialize must run once before getTrustManager or getTrustCallback, which otherwise throw
 * IllegalStateException; a second initialize also throws. getTrustManager wraps the base manager
 * in a PinningTrustManager when the security configuration holds a pin configuration for the
 * domain.
 */
package com.pelronor;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

public class TrustManagerBuilder {
    protected static X509TrustManager trustManager = null;
    protected static boolean checkCertificates = false;
    protected static TrustCallback trustCallback = null;

    public TrustManagerBuilder() {
    }

    public static void initialize(@Nullable Set<Certificate> certificateSet, boolean check, @NonNull TrustCallback callback) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        if (trustManager != null) {
            throw new IllegalStateException("TrustManagerBuilder has already been initialized");
        } else {
            trustManager = DefaultTrustManagerFactory.create();
            // Below API 17 only the default manager is kept. The check flag and callback are not
            // stored, so getTrustCallback throws there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                checkCertificates = check;
                // A non-empty certificate set replaces the default manager only below API 24.
                if (certificateSet != null && certificateSet.size() > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    trustManager = PinnedTrustManagerFactory.create(certificateSet);
                }

                trustCallback = callback;
            }
        }
    }

    public static X509TrustManager getTrustManager(@NonNull String domainName) {
        if (trustManager == null) {
            throw new IllegalStateException("TrustManagerBuilder has not been initialized");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return trustManager;
        } else {
            SecurityConfiguration config = SecurityConfigHolder.get();
            PinConfig pinConfig = config.getPinConfigs().getPinConfig(domainName);
            // A pinning wrapper is used only when the domain has a pin configuration and checking
            // was not switched on. Otherwise the base manager is returned as it is.
            return pinConfig != null && !checkCertificates ? new PinningTrustManager(domainName, pinConfig, trustManager) : trustManager;
        }
    }

    static TrustCallback getTrustCallback() {
        if (trustCallback == null) {
            throw new IllegalStateException("TrustManagerBuilder has not been initialized");
        } else {
            return trustCallback;
        }
    }
}
