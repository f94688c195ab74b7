/*
 * Wraps the JVM's default X.509 trust manager and hands every client check, server check and
 * accepted-issuer request to it unchanged, so a chain passes or fails exactly as the default trust
 * store decides.
 */
package com.melriria.merchant.api;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class myX509TrustManager implements X509TrustManager {

        // 默认的证书校验（信任库可由 javax.net.ssl.trustStore 指定）
        private final X509TrustManager defaultTrustManager;

        myX509TrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back on the JVM's default trust store rather
            // than a store supplied here.
            tmf.init((KeyStore) null);
            // The first manager of the default-algorithm factory is cast to X509TrustManager; each
            // check below throws CertificateException when this delegate rejects the chain.
            defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
}
