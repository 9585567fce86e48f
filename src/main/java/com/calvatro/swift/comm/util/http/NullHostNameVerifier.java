package com.calvatro.swift.comm.util.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {
    /**
     * Captured once at class load, so later changes to the default verifier are not seen here.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    // Checks the host name against the certificate using the platform's default verifier.
    @Override
    public boolean verify(String host, SSLSession sslSession) {
        return PLATFORM_VERIFIER.verify(host, sslSession);
    }
}
