/*
 * Holds a mutable, process-wide URL scheme that HttpUtil reads each time it rewrites a URL's
 * scheme.
 */
package com.calvatro.swift.comm.util.clt;

public class HttpConstant {
    public static String HTTP_PROT = "http";

    public static String getHttpProt() {
        return HTTP_PROT;
    }

    public static void setHttpProt(String httpProt) {
        HTTP_PROT = httpProt;
    }
}
