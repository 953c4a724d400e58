// Stand-in for the library class br.com.telein.androidframework.net.Connection, written for this project.
package br.com.telein.androidframework.net;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP requests. With the system property standin.server set (e.g. http://127.0.0.1:8080),
 * hosts ending in ".example" are sent to that server as /host/path?query.
 */
public class Connection {

    private static final int DEFAULT_TIMEOUT = 15000;

    private volatile HttpURLConnection mConnection;
    private volatile boolean mCancelled;

    /**
     * GET (params added to the query) or POST (params form-encoded); returns the body trimmed.
     * Null timeouts (ms) take a default. After cancel() it ends with a SocketException.
     */
    public String request(String url, Integer connectTimeoutMs, Integer readTimeoutMs,
                          @Nullable Map<String, String> params, boolean post) throws IOException {
        String form = encode(params);
        if (!post && !form.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection conn = (HttpURLConnection) target(new URL(url)).openConnection();
        mConnection = conn;
        try {
            if (mCancelled) {
                throw new SocketException("Request cancelled");
            }
            conn.setConnectTimeout(connectTimeoutMs != null ? connectTimeoutMs : DEFAULT_TIMEOUT);
            conn.setReadTimeout(readTimeoutMs != null ? readTimeoutMs : DEFAULT_TIMEOUT);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8").trim();
        } catch (IOException e) {
            if (mCancelled && !(e instanceof SocketException)) {
                throw (SocketException) new SocketException("Request cancelled").initCause(e);
            }
            throw e;
        } finally {
            mConnection = null;
            conn.disconnect();
        }
    }

    /** Ends the request in flight (and any later one on this Connection). */
    public void cancel() {
        mCancelled = true;
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private static URL target(URL url) throws IOException {
        String server = System.getProperty("standin.server");
        if (server == null || server.isEmpty() || !url.getHost().endsWith(".example")) {
            return url;
        }
        String query = url.getQuery() != null ? "?" + url.getQuery() : "";
        return new URL(server.replaceAll("/+$", "") + "/" + url.getHost() + url.getPath() + query);
    }

    private static String encode(@Nullable Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
            }
        }
        return form.toString();
    }
}
