/*
 * Hands hostname checks to the platform's default HttpsURLConnection verifier. It refuses the host
 * when there is no default, or when the default is itself this class, since calling it would
 * recurse without end.
 */
package com.calvatro.swift.comm.util.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustAnyHostnameVerifier implements HostnameVerifier {
    public boolean verify(String hostname, SSLSession session) {
        // 交由平台默认的主机名校验处理
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        if (defaultVerifier == null || defaultVerifier instanceof TrustAnyHostnameVerifier) {
            return false;
        }
        return defaultVerifier.verify(hostname, session);
    }
}
