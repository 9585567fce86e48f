/*
 * Posts an object serialized to JSON over HttpURLConnection and does one of three things with the
 * reply: reports whether it succeeded, hands back the raw connection and response stream, or reads
 * the body and parses it into a requested type. Each public overload fills in default timeouts, a
 * null header map or no scheme rewrite, then delegates to a fuller variant. The three working
 * methods, send, the Object[] sendAndReturn and sendJSONAndReturn, each build a connection through
 * getConnection or initHttps, chosen by isHttps from the URL prefix. asyncSend runs send on a
 * shared fixed pool, and checkUrlProt rewrites a URL's scheme to the one held in HttpConstant.
 */
package com.calvatro.swift.comm.util.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calvatro.swift.comm.closeable.SwiftCloseAble;
import com.calvatro.swift.comm.util.clt.HttpConstant;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description http(异步，同步)
 */
public class HttpUtil extends SwiftCloseAble {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);
    /**
     * Overwritten from HttpConstant at the start of every checkUrlProt call, so it carries no
     * state from one call to the next.
     */
    private static String HTTP_PROT_PREFIX = "";
    //内部维护一个线程池
    private static ExecutorService EXECUTOR = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors() * 2);

    /**
     * Returns at once, and the request runs later on the pool with send's one-minute timeouts. The
     * boolean result is dropped, so the caller learns nothing of the outcome, and thrown
     * exceptions are only logged with their message.
     */
    public static void asyncSend(final String url, final Object body) {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.send(url, body);
                } catch (IOException e) {
                    logger.error("Failed Request: url={},msg={}", url, e.getMessage());
                } catch (Exception e) {
                    logger.error("Failed Request: url={},msg={}", url, e.getMessage());
                }
            }
        });

    }


    /**
     * Both timeouts default to 60 * 1000 ms, one minute, and no extra headers are sent.
     */
    public static boolean send(String url, Object jsonObject) throws Exception {
        return send(url, jsonObject, 60 * 1000, 60 * 1000, null);
    }

    public static boolean send(String url, Object jsonObject, int connectTimeout, int readTimeout) throws Exception {
        return send(url, jsonObject, connectTimeout, readTimeout, null);
    }

    /**
     * Serializes the object with fastjson and writes it as the UTF-8 POST body. Returns true only
     * for status 200; any other status returns false, and the response body is never read.
     */
    public static boolean send(String url, Object jsonObject, int connectTimeout, int readTimeout, Map<String, String> header) throws Exception {
        String param = JSON.toJSONString(jsonObject);
        HttpURLConnection connection = null;
        if (isHttps(url)) {
            connection = initHttps(url, connectTimeout,readTimeout, header);
        } else {
            connection = getConnection(url, connectTimeout, readTimeout,header);
        }
        // For HTTPS, initHttps has already connected, and calling connect on an open URLConnection
        // is ignored, so this line matters only for the plain HTTP path.
        connection.connect();
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(connection.getOutputStream());
            out.write(param.getBytes("UTF-8"));
            out.flush();
            // Asking for the status code completes the exchange, so it must come after the body
            // has been written and flushed.
            boolean isOK = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
            if (logger.isDebugEnabled()) {
                logger.debug("send to {} is {},param:{}!", url, isOK ? "success" : "failed", param);
            }
            return isOK;
        } finally {
            // close is inherited from SwiftCloseAble and skips a null, which covers a failure
            // before out was assigned.
            close(out);
            connection.disconnect();
        }
    }


    /**
     * Never rewrites the scheme.
     */
    public static Object[] sendAndReturn(String url, Object body) throws Exception {
        return sendAndReturn(false, url, body);
    }

    public static Object[] sendAndReturn(boolean checkUrlProt, String url, Object body) throws Exception {
        // These defaults are 10 s to connect and 30 s to read, shorter than the one-minute
        // defaults of send and the typed overloads.
        return sendAndReturn(checkUrlProt, url, body, 10 * 1000, 30 * 1000);
    }

    public static Object[] sendAndReturn(String url, Object body, int connectTimeout, int readTimeout) throws Exception {
        return sendAndReturn(false, url, body, connectTimeout, readTimeout);
    }

    /**
     * Returns the reply unread as {connection, stream}: index 0 is the HttpURLConnection and index
     * 1 the InputStream. For a non-200 status this is the error stream, which is null when there
     * is no error body. The caller owns both and must close the stream and disconnect. No headers
     * can be passed, and no explicit connect is made because getOutputStream opens the connection.
     */
    public static Object[] sendAndReturn(boolean checkUrlProt, String url, Object body, int connectTimeout, int readTimeout) throws Exception {
        if (checkUrlProt) {
            url = checkUrlProt(url);
        }
        String param = JSON.toJSONString(body);
        HttpURLConnection connection = null;
        if (isHttps(url)) {
            connection = initHttps(url, connectTimeout,readTimeout, null);
        } else {
            connection = getConnection(url, connectTimeout, readTimeout,null);
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(connection.getOutputStream());
            out.write(param.getBytes("UTF-8"));
            out.flush();
            InputStream inputStream;
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            return new Object[]{connection, inputStream};
        } catch (Exception e) {
            // The caller never gets the connection, so it is disconnected here.
            connection.disconnect();
            throw e;
        } finally {
            // Only the request stream is closed here; the response stream must stay open for the
            // caller to read.
            close(out);
        }
    }

    /**
     * The typed overloads below default to one-minute timeouts, no headers and no scheme rewrite
     * where these are not given, and all of them end in sendJSONAndReturn.
     */
    public static <T> T sendAndReturn(String url, Object jsonObject, TypeReference<T> type) throws Exception {
        return sendAndReturn(false, url, jsonObject, 60 * 1000, 60 * 1000, null, type);
    }

    public static <T> T sendAndReturn(String url, Object jsonObject, int connectTimeout, int readTimeout,
                                      TypeReference<T> type) throws Exception {
        return sendAndReturn(false, url, jsonObject, connectTimeout, readTimeout, null, type);
    }

    public static <T> T sendAndReturn(String url, Object jsonObject, int connectTimeout, int readTimeout,
                                      Map<String, String> header, TypeReference<T> type) throws Exception {
        return sendAndReturn(false, url, jsonObject, connectTimeout, readTimeout, header, type);
    }

    public static <T> T sendAndReturn(boolean checkUrlProt, String url, Object jsonObject, TypeReference<T> type)
            throws Exception {
        return sendAndReturn(checkUrlProt, url, jsonObject, 60 * 1000, 60 * 1000, null, type);
    }

    public static <T> T sendAndReturn(boolean checkUrlProt, String url, Object jsonObject, int connectTimeout, int readTimeout,
                                      TypeReference<T> type) throws Exception {
        return sendAndReturn(checkUrlProt, url, jsonObject, connectTimeout, readTimeout, null, type);
    }

    public static <T> T sendAndReturn(boolean checkUrlProt, String url, Object jsonObject, int connectTimeout, int readTimeout,
                                      Map<String, String> header, TypeReference<T> type) throws Exception {
        // Serializes first, so the string variant does all the network work.
        String param = JSON.toJSONString(jsonObject);
        return sendJSONAndReturn(checkUrlProt, url, param, connectTimeout, readTimeout, header, type);
    }

    public static <T> T sendJSONAndReturn(String url, String json, int connectTimeout, int readTimeout,
                                          Map<String, String> header, TypeReference<T> type) throws Exception {
        return sendJSONAndReturn(false, url, json, connectTimeout, readTimeout, header, type);
    }

    /**
     * Posts an already serialized JSON string and reads the whole response body as UTF-8. A 200
     * body is returned as text when the target type is String and is otherwise parsed with
     * fastjson. Any other status throws an IOException whose message is the error body.
     */
    public static <T> T sendJSONAndReturn(boolean checkUrlProt, String url, String json, int connectTimeout, int readTimeout,
                                          Map<String, String> header, TypeReference<T> type) throws Exception {
        if (checkUrlProt) {
            url = checkUrlProt(url);
        }

        HttpURLConnection connection = null;
        if (isHttps(url)) {
            connection = initHttps(url, connectTimeout,readTimeout, header);
        } else {
            connection = getConnection(url, connectTimeout,readTimeout, header);
        }
        connection.connect();
        DataOutputStream out = null;

        BufferedReader br = null;
        InputStreamReader ir = null;
        try {
            out = new DataOutputStream(connection.getOutputStream());
            out.write(json.getBytes("UTF-8"));
            out.flush();
            boolean isOK = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
            if (logger.isDebugEnabled()) {
                logger.debug("send to {} is {},param:{}!", url, isOK ? "success" : "failed", json);
            }
            //取得Body
            StringBuilder result = new StringBuilder();
            InputStream inputStream;
            if (isOK) {
                inputStream = connection.getInputStream();
            } else {
                //Http错误响应码的响应体
                inputStream = connection.getErrorStream();
            }
            String line;
            // A reply without a body has no error stream, and then the body is empty.
            if (inputStream != null) {
                br = new BufferedReader(ir = new InputStreamReader(inputStream, "UTF-8"));
                // readLine strips line breaks, so a body "a\nb" is collected as "ab".
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
            }

            if (!isOK) {
                //抛出异常信息，上述while循环已经将出错返回内容结果读取出来
                throw new IOException(result.toString());
            }

            // The type is compared exactly with String.class, so a TypeReference<String> gets the
            // raw text with no JSON parsing.
            return type.getType() == String.class ? (T) result.toString() : (T) JSON.parseObject(result.toString(), type);
        } finally {
            // br wraps ir, so ir can be closed twice; closing an already closed reader has no
            // effect.
            close(out,br,ir);
            connection.disconnect();
        }
    }

    /**
     * http
     */
    private static HttpURLConnection getConnection(String url,
                                                   int connectTimeout, int readTimeout, Map<String, String> header) throws IOException {
        // Configures the connection but does not open it. A URL whose handler is not HTTP-based
        // makes the cast fail with ClassCastException.
        URL realUrl = new URL(url);
        //Http的Url连接
        HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod(getRequestMethod());
        connection.setUseCaches(false);
        //正常的重定向方式为true,表示允许重定向,false表示不允许重定向
        connection.setInstanceFollowRedirects(true);
        // Caller headers are applied after this, so a Content-Type entry in the map replaces this
        // value.
        connection.setRequestProperty("Content-Type",
                "application/json;charset=utf-8");
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return connection;
    }

    /**
     * https 处理
     */
    private static HttpsURLConnection initHttps(String url, int connectTimeout, int readTimeout, Map<String, String> headers) throws Exception {
        // Unlike getConnection, this leaves redirect following at its default, skips an empty
        // header map, and connects before returning.
        URL realUrl = new URL(url);
        HttpsURLConnection http = (HttpsURLConnection) realUrl
                .openConnection();
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        http.setUseCaches(false);
        http.setRequestMethod(getRequestMethod());
        http.setRequestProperty("Content-Type",
                "application/json;charset=utf-8");
        if (null != headers && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                http.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        http.setDoOutput(true);
        http.setDoInput(true);
        // After connecting, setRequestProperty throws IllegalStateException, so every header must
        // be set above this line.
        http.connect();
        return http;
    }

    /**
     * Both connection builders take their method from here. Each of them also enables output, and
     * every caller writes a body, so the method must be one that accepts a body.
     */
    protected static String getRequestMethod() {
        return "POST";
    }

    // Synchronized, because HTTP_PROT_PREFIX is shared and another thread could see the scheme
    // before "://" is appended.
    private static synchronized String checkUrlProt(String url) {
        // Reads the scheme again on each call, so a setHttpProt change takes effect on the next
        // rewritten request.
        HTTP_PROT_PREFIX = HttpConstant.getHttpProt();
        if (!HTTP_PROT_PREFIX.endsWith("://")) {
            HTTP_PROT_PREFIX = HTTP_PROT_PREFIX + "://";
        }
        if (url.toLowerCase().startsWith(HTTP_PROT_PREFIX)) {
            return url;
        }
        return url.replaceFirst("\\w+(://)", HTTP_PROT_PREFIX);
    }

    /**
     * 判断是否为https
     */
    public static boolean isHttps(String url) {
        return url.toLowerCase().startsWith("https");
    }
}
