/*
 * Builds an X509TrustManager whose trust anchors are only the given certificates, held in an
 * in-memory key store and passed to a TrustManagerFactory of the platform's default algorithm. The
 * system's own anchors play no part in its checks, and the manager is picked out of the factory by
 * DefaultTrustManagerFactory.firstX509.
 */
package com.pelronor;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager whose only anchors are the given certificates.
 */
final class PinnedTrustManagerFactory {
    private PinnedTrustManagerFactory() {
    }

    static X509TrustManager create(Set<Certificate> certificates) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, and setCertificateEntry throws
        // KeyStoreException on a store that was never loaded.
        keyStore.load(null, null);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Each certificate gets its own alias (pinned0, pinned1, ...) in the set's iteration
            // order, so no entry replaces another.
            keyStore.setCertificateEntry("pinned" + index++, certificate);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return DefaultTrustManagerFactory.firstX509(factory);
    }
}
