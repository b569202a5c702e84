package com.pelronor;

import java.security.cert.X509Certificate;

/**
 * Told about each server chain that a PinningTrustManager refuses.
 */
public interface TrustCallback {
    /**
     * Called once per refused chain, before the exception, with the exception's reason text.
     */
    void onValidationFailed(String domain, X509Certificate[] chain, String reason);
}
