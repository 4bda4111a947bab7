/*
 * Builds one form-encoded HTTP request from name/value pairs and returns the body of a 2xx answer
 * as a JSONObject. Names and values are URL-encoded as UTF-8 and joined with '&'. A GET appends
 * them to the URL; a POST sends them as a fixed-length body. A thrown failure, a status outside
 * 2xx or a body that isn't a JSON object is logged and turned into null, so callers only need to
 * check for null.
 */
package com.ralravel.zalo.zalosdk.core.http;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One HTTP request whose answer is a JSON object. Blocking: call getJSON() off the main thread.
 */
public class HttpClientRequest {

    public enum Type {
        GET, POST
    }

    private final Type type;
    private final String url;
    /**
     * Pairs are kept in a list, not a map, so their order and any repeated names stay as added.
     */
    private final List<String[]> params = new ArrayList<String[]>();

    public HttpClientRequest(Type type, String url) {
        this.type = type;
        this.url = url;
    }

    /** A null value is sent as "". */
    public void addParams(String name, String value) {
        params.add(new String[]{name, value == null ? "" : value});
    }

    /** The answer parsed as JSON, or null when the request or the parsing fails. */
    public JSONObject getJSON() {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (String[] param : params) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(param[1], "UTF-8"));
            }
            String target = url;
            if (type == Type.GET && query.length() > 0) {
                // Example: url ".../a?x=1" with b=2 becomes ".../a?x=1&b=2"; a url without '?'
                // becomes ".../a?b=2".
                target += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            // Ten seconds each to connect and to read, so a stalled server blocks the calling
            // thread for a bounded time.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(type.name());
            if (type == Type.POST) {
                byte[] body = query.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends a Content-Length header without buffering the body
                // first; the length must match the bytes written just below.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any status outside 200-299 gives null without reading the body. Example: 404 / 100
            // is 4, so it fails this check.
            if (connection.getResponseCode() / 100 != 2) {
                Log.v("http " + type + " " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // This throws, and so gives null, when the body is not a JSON object, such as an empty
            // body or a JSON array.
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            Log.v("http " + type + " " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the connection is always
            // released.
            if (connection != null) connection.disconnect();
        }
    }
}
