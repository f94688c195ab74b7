/*
 * Host name verifier that hands every check to the HttpsURLConnection default captured when the
 * class loads, so installing it as the new default keeps the earlier checks.
 */
package com.melriria.merchant.api;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class myHostnameVerifier implements HostnameVerifier {

        // transact 会把本类设为默认校验器，先保存原有的默认校验
        private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // 使用默认的主机名校验
            return DEFAULT_VERIFIER.verify(hostname, session);
        }
}
