/*
 * Runs HttpUtil against an in-process echo server on a loopback port picked by the OS, started
 * once for the whole class. The echo handler records each request in a shared queue, and the queue
 * is emptied before every test so each test reads only its own requests, in arrival order. Each
 * test covers one entry point: the boolean send variants, the background send, the raw
 * connection-and-stream result, the parsed reply, the throwing error path, scheme rewriting
 * through HttpConstant, and the HTTPS branch on a second server built from a PKCS12 keystore in
 * the test resources.
 */
package com.calvatro.swift.comm.util.http;

import com.alibaba.fastjson.TypeReference;
import com.calvatro.swift.comm.util.clt.HttpConstant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class HttpUtilTest {
    private static final String BODY = "{\"name\":\"swift\"}";
    private static final Map<String, Object> OBJECT = Collections.<String, Object>singletonMap("name", "swift");
    private static final TypeReference<String> TEXT = new TypeReference<String>() {
    };
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {
    };
    // each request the server got, as "<X-Test header> <body>"
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, and backlog 0 takes the system default; the real
        // port is read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", HttpUtilTest::echo);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // Delay 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Before
    public void clearRequests() {
        requests.clear();
    }

    // answers 200 with the body it got, or 500 on a path under /fail
    private static void echo(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        requests.add(exchange.getRequestHeaders().getFirst("X-Test") + " " + new String(body, "UTF-8"));
        // A response length of -1 tells the server that no body follows, so an empty request gets
        // a reply without a body; otherwise the exact length is sent.
        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/fail") ? 500 : 200,
                body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop; each pass copies only the n bytes
        // actually read.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The stream is closed here, so the sendAndReturn tests drain and close the body stream
        // that HttpUtil handed back.
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void sendIsTrueOnlyFor200AndPassesHeaders() throws Exception {
        assertTrue(HttpUtil.send(base + "/echo", OBJECT));
        assertTrue(HttpUtil.send(base + "/echo", OBJECT, 5000, 5000));
        assertTrue(HttpUtil.send(base + "/echo", OBJECT, 5000, 5000, Collections.singletonMap("X-Test", "yes")));
        // send returns false for the 500 from /fail, but the request still reached the handler;
        // only the first three queue entries are checked below.
        assertFalse(HttpUtil.send(base + "/fail", OBJECT));
        // getFirst gives null when X-Test is absent, so the first two requests read "null" plus
        // the body, and the third reads "yes" plus the body.
        assertEquals("null " + BODY, requests.poll());
        assertEquals("null " + BODY, requests.poll());
        assertEquals("yes " + BODY, requests.poll());
    }

    @Test
    public void asyncSendPostsInTheBackground() throws Exception {
        HttpUtil.asyncSend(base + "/echo", OBJECT);
        // asyncSend may return before the post is made, so poll waits up to ten seconds for the
        // handler to record it.
        assertEquals("null " + BODY, requests.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sendAndReturnHandsBackTheConnectionAndTheBodyOrErrorBody() throws Exception {
        for (String path : new String[]{"/echo", "/fail"}) {
            // result[0] is the connection and result[1] its body stream; for /fail the stream
            // holds the 500 error body, which is again the echoed request.
            Object[] result = HttpUtil.sendAndReturn(base + path, OBJECT);
            HttpURLConnection connection = (HttpURLConnection) result[0];
            assertEquals("/echo".equals(path) ? 200 : 500, connection.getResponseCode());
            assertEquals(BODY, new String(readAll((InputStream) result[1]), "UTF-8"));
            // Disconnecting is left to the caller, so each loop pass closes its own connection.
            connection.disconnect();
        }
    }

    @Test
    public void sendAndReturnParsesTheReply() throws Exception {
        assertEquals(OBJECT, HttpUtil.sendAndReturn(base + "/echo", OBJECT, MAP));
    }

    @Test
    public void sendJSONAndReturnGivesTheBodyOrParsesItAndThrowsOnError() throws Exception {
        String json = "{\"list\":[1,2]}";
        assertEquals(json, HttpUtil.sendJSONAndReturn(base + "/echo", json, 5000, 5000, null, TEXT));
        // fastjson reads the JSON array as a list of Integers, so the map compares equal to one
        // holding Arrays.asList(1, 2).
        assertEquals(Collections.singletonMap("list", java.util.Arrays.asList(1, 2)),
                HttpUtil.sendJSONAndReturn(base + "/echo", json, 5000, 5000, null, MAP));
        // an empty request is echoed as a reply without a body
        for (String body : new String[]{json, ""}) {
            try {
                HttpUtil.sendJSONAndReturn(base + "/fail", body, 5000, 5000, null, TEXT);
                fail("a 500 must throw");
            } catch (IOException e) {
                // The exception message is the error body: the echoed JSON on the first pass, and
                // an empty string for the empty request.
                assertEquals(body, e.getMessage());
            }
        }
    }

    @Test
    public void checkedCallsForceTheConfiguredScheme() throws Exception {
        // The configured scheme is global state, so it is saved and put back in finally.
        String old = HttpConstant.getHttpProt();
        try {
            HttpConstant.setHttpProt("http");
            String url = base.replace("http://", "xyz://") + "/echo";
            assertEquals(OBJECT, HttpUtil.sendAndReturn(true, url, OBJECT, MAP));
        } finally {
            HttpConstant.setHttpProt(old);
        }
    }

    @Test
    public void httpsUrlsGoThroughTheHttpsBranch() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = HttpUtilTest.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the SSL context accepts the server's own
        // certificate.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", HttpUtilTest::echo);
        https.start();
        SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default SSL socket factory is shared by the whole JVM; swapping it in lets
        // connections that use the default trust the test certificate, and finally restores the
        // old one.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try {
            String url = "https://localhost:" + https.getAddress().getPort() + "/echo";
            // isHttps ignores case, so the upper-cased URL still counts as https, while the plain
            // http base does not.
            assertTrue(HttpUtil.isHttps(url.toUpperCase()));
            assertFalse(HttpUtil.isHttps(base));
            assertTrue(HttpUtil.send(url, OBJECT));
            Object[] result = HttpUtil.sendAndReturn(url, OBJECT);
            // For an https URL, sendAndReturn returns an HttpsURLConnection as its connection.
            assertTrue(result[0] instanceof HttpsURLConnection);
            assertEquals(BODY, new String(readAll((InputStream) result[1]), "UTF-8"));
            assertEquals(BODY, HttpUtil.sendJSONAndReturn(url, BODY, 5000, 5000, null, TEXT));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            https.stop(0);
        }
    }
}
