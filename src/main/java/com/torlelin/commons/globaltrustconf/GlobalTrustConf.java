package com.torlelin.commons.globaltrustconf;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Process-wide trust configuration: what the JVM's default trust store
 * ({@code javax.net.ssl.trustStore}) trusts.
 */
public final class GlobalTrustConf {

    private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();

    private GlobalTrustConf() {
    }

    /**
     * @return the process-wide instance
     */
    public static GlobalTrustConf instance() {
        return INSTANCE;
    }

    /**
     * @return the trust managers of the default {@link TrustManagerFactory}, initialised with the
     * default trust store
     */
    public TrustManager[] getTrustManagers() {
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Cannot load the default trust store", e);
        }
    }
}
