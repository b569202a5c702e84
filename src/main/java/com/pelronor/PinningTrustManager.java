/*
 * Wraps a base X509TrustManager for one domain. Client checks and accepted issuers pass straight
 * to the base manager. A server chain must pass three checks in order: the base manager's trust,
 * the leaf certificate's host name, and a pin match on some certificate's public-key hash. The
 * first check to fail goes through fail, which logs the reason, reports it to the TrustCallback
 * from TrustManagerBuilder and throws, so the later checks are never reached.
 */
package com.pelronor;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server of one domain when the base manager trusts its chain, its leaf certificate
 * names the domain and one certificate of the chain carries a pinned public key.
 */
class PinningTrustManager implements X509TrustManager {
    private final String domain;
    private final PinConfig pinConfig;
    private final X509TrustManager baseTrustManager;

    PinningTrustManager(String domain, PinConfig pinConfig, X509TrustManager baseTrustManager) {
        this.domain = domain;
        this.pinConfig = pinConfig;
        this.baseTrustManager = baseTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        baseTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // A failure here is rethrown by fail as a new CertificateException carrying the base
            // manager's message, so no untrusted chain reaches the host-name or pin checks.
            baseTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            fail(chain, "chain not trusted: " + e.getMessage());
        }
        // chain[0] is the leaf, and its names are checked only once the base manager has accepted
        // the chain.
        if (!CertificateHostnameVerifier.INSTANCE.verifyHostname(domain, chain[0])) {
            fail(chain, "certificate does not match " + domain);
        }
        // The leaf, an intermediate or the root may carry the pin, and the first match accepts the
        // chain. For example, a leaf whose hash is not pinned under an intermediate whose hash is
        // pinned passes.
        for (X509Certificate certificate : chain) {
            if (pinConfig.getPins().contains(spkiPin(certificate))) {
                TrustKitLog.debug("Pin matched for " + domain);
                return;
            }
        }
        // Reached only when no certificate matched, which includes an empty pin set.
        fail(chain, "no pinned key in the chain of " + domain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return baseTrustManager.getAcceptedIssuers();
    }

    /**
     * Always throws, so no code after a call to fail runs.
     */
    private void fail(X509Certificate[] chain, String reason) throws CertificateException {
        TrustKitLog.info("Validation failed: " + reason);
        TrustManagerBuilder.getTrustCallback().onValidationFailed(domain, chain, reason);
        throw new CertificateException(reason);
    }

    /**
     * Base64 of the SHA-256 digest of the certificate's SubjectPublicKeyInfo.
     */
    static String spkiPin(X509Certificate certificate) throws CertificateException {
        try {
            // getEncoded on a public key gives its X.509 SubjectPublicKeyInfo DER form, which is
            // what the pins hash.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            // NO_WRAP keeps the 44-character result of the 32-byte digest on one line, so it
            // compares equal to the stored pin strings.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as a CertificateException so the method fits the checked exception of
            // checkServerTrusted.
            throw new CertificateException(e);
        }
    }
}
