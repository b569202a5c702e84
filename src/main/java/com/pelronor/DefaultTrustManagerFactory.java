/*
 * Builds an X509TrustManager from the platform's default TrustManagerFactory algorithm. It is
 * initialised without a KeyStore, so it checks against the device's installed CA certificates.
 */
package com.pelronor;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The system's trust manager, trusting the device's CA store.
 */
final class DefaultTrustManagerFactory {
    private DefaultTrustManagerFactory() {
    }

    static X509TrustManager create() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore selects the system default trust store. Without init, getTrustManagers
        // throws IllegalStateException.
        factory.init((KeyStore) null);
        return firstX509(factory);
    }

    static X509TrustManager firstX509(TrustManagerFactory factory) {
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        // This is reached only when the factory offers no X509 manager, and callers get an
        // unchecked exception.
        throw new IllegalStateException("No X509TrustManager");
    }
}
