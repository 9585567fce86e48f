/*
 * Checks the two hostname verifiers against HttpsURLConnection's default verifier, which is shared
 * by the whole JVM. NullHostNameVerifier refuses localhost, as the JDK default does.
 * TrustAnyHostnameVerifier returns whatever the current default says, except that it refuses when
 * it is itself the default.
 */
package com.calvatro.swift.comm.util.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

import static org.junit.Assert.*;

public class HostnameVerifierTest {
    @Test
    public void nullVerifierAnswersAsThePlatformDefault() {
        // the JDK's own default verifier accepts no host by itself
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", null));
        assertFalse(new NullHostNameVerifier().verify("localhost", null));
    }

    @Test
    public void trustAnyDefersToTheDefaultAndRefusesWhenTheDefaultIsItself() {
        // The default verifier is global to the JVM, so it is saved here and restored in finally;
        // later tests then see the JDK default again.
        HostnameVerifier old = HttpsURLConnection.getDefaultHostnameVerifier();
        TrustAnyHostnameVerifier verifier = new TrustAnyHostnameVerifier();
        try {
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "good".equals(host));
            assertTrue(verifier.verify("good", null));
            assertFalse(verifier.verify("bad", null));
            // With itself installed as the default, the verifier answers false even for "good",
            // the host the previous default accepted.
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
            assertFalse(verifier.verify("good", null));
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(old);
        }
    }
}
