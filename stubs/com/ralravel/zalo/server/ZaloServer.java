// Stands in for the Zalo servers the code calls: device tracking (device-tracking.example and
// dev.device-tracking.example), install tracking (tracking.example) and accounts (account.example).
// The JVM's http.proxyHost/http.proxyPort send those placeholder hosts here, to 127.0.0.1; for
// https, https.proxyHost/https.proxyPort reach a tunnel here that hands each CONNECT to a TLS server
// whose certificate (for the .example hosts) is the JVM's javax.net.ssl.trustStore.
// Every answer is {"error":N,"errorMsg":"...","data":{...}}; error 0 = ok.
package com.ralravel.zalo.server;

import android.util.Log;

import com.ralravel.zalo.devicetrackingsdk.Constant;
import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaloServer {

    private static final String TAG = "ZaloServer";
    private static final String SIGNATURE_SECRET = "YOUR_SIGNATURE_SECRET";
    private static final long ID_LIFETIME = 7L * 24 * 3600 * 1000;
    private static final long TRACKING_LIFETIME = 24L * 3600 * 1000;

    private static HttpServer server;
    private static HttpsServer tlsServer;
    private static ServerSocket tunnel;
    private static String version = "1.0";
    private static final Map<String, String> deviceIds = new HashMap<String, String>();
    private static final Map<String, String> adsIds = new HashMap<String, String>();
    private static final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();

    public static synchronized void start() {
        if (server != null) return;
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18089)), 0);
            server.createContext("/", handler);
            server.start();
            tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
            tlsServer.createContext("/", handler);
            tlsServer.start();
            tunnel = new ServerSocket(Integer.getInteger("https.proxyPort", 18090), 50, server.getAddress().getAddress());
        } catch (Exception e) {
            stop();
            throw new IllegalStateException(e);
        }
        final ServerSocket listening = tunnel;
        final int port = tlsServer.getAddress().getPort();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        connect(listening.accept(), port);
                    }
                } catch (IOException closed) {
                }
            }
        }, TAG + "-tunnel").start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        if (tlsServer != null) tlsServer.stop(0);
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException e) {
        }
        server = null;
        tlsServer = null;
        tunnel = null;
    }

    /** The TLS side: the key and certificate kept in the trust store the JVM is given. */
    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Answers a proxy's CONNECT, then carries the bytes both ways between it and the TLS server. */
    private static void connect(final Socket client, int port) throws IOException {
        final Socket target = new Socket(client.getLocalAddress(), port);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = client.getInputStream();
                    for (int matched = 0, b; matched < 4 && (b = in.read()) >= 0; ) {
                        matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    pipe(target, client);
                    pipe(client, target);
                } catch (IOException e) {
                    Log.i(TAG, "tunnel closed: " + e);
                }
            }
        }, TAG + "-connect").start();
    }

    private static void pipe(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException e) {
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                }
            }
        }, TAG + "-pipe").start();
    }

    /** The config version /appsv2/mobile/version answers; a new one tells apps to drop kept expiries. */
    public static synchronized void setVersion(String newVersion) {
        version = newVersion;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String host = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        Log.i(TAG, exchange.getRequestMethod() + " " + host + path + " " + params);
        JSONObject answer;
        try {
            answer = answer(host, path, params);
        } catch (JSONException e) {
            answer = result(-100, "bad parameter: " + e.getMessage(), null);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Log.i(TAG, "-> " + answer);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static synchronized JSONObject answer(String host, String path, Map<String, String> p) throws JSONException {
        String[] required = REQUIRED.get(path);
        if (required == null) return null;
        for (String name : required) {
            if (!p.containsKey(name)) return result(-100, "missing parameter " + name, null);
        }
        if (p.containsKey("sig") && !signatureOk(host, path, p)) {
            return result(-102, "bad signature", null);
        }
        JSONObject data = new JSONObject();
        switch (path) {
            case "/sdk/mobile/android":
                return result(0, "", data.put("sdkId", UUID.randomUUID().toString())
                        .put("privateKey", UUID.randomUUID().toString().replace("-", "")));
            case "/id/mobile/android": {
                JSONObject device = new JSONObject(p.get("device"));
                String id = keptId(deviceIds, device.optString("dId") + "/" + device.optString("aId"));
                return result(0, "", data.put("deviceId", id).put("expiredTime", ID_LIFETIME));
            }
            case "/zaid/mobile/android": {
                JSONObject device = new JSONObject(p.get("data"));
                String id = keptId(adsIds, device.optString("device_id") + "/" + device.optString("android_id"));
                return result(0, "", data.put("zaId", id).put("expiredTime", ID_LIFETIME));
            }
            case "/oauth/mobile/android":
                return result(0, "kept app user " + p.get("appUser") + " of app " + p.get("appId"), data);
            case "/apps/mobile/android":
                return result(0, "", data.put("expiredTime", TRACKING_LIFETIME));
            case "/appsv2/mobile/version":
                return result(0, "", data.put("version", version));
            case "/api/mobile/register": {
                Map<String, String> account = new HashMap<String, String>(p);
                accounts.put(p.get("uid"), account);
                return result(0, "", data.put("uid", p.get("uid")));
            }
            case "/api/mobile/profile/update": {
                Map<String, String> account = accounts.get(p.get("uid"));
                if (account == null || !account.get("token").equals(p.get("token"))) return unknownAccount();
                account.remove("dob");
                account.remove("avatar");
                account.putAll(p);
                return result(0, "", profile(account));
            }
            default: {
                Map<String, String> account = accounts.get(p.get("uid"));
                if (account == null || !account.get("token").equals(p.get("token"))) return unknownAccount();
                return result(0, "", profile(account));
            }
        }
    }

    private static final Map<String, String[]> REQUIRED = new HashMap<String, String[]>();

    static {
        REQUIRED.put("/sdk/mobile/android", new String[]{"appId", "device"});
        REQUIRED.put("/id/mobile/android", new String[]{"appId", "device", "data", "ts", "sig"});
        REQUIRED.put("/zaid/mobile/android", new String[]{"data", "ts", "sig"});
        REQUIRED.put("/oauth/mobile/android", new String[]{"appId", "appUser"});
        REQUIRED.put(Constant.API_TRACKING_ID_URL, new String[]{"appId", "data", "ts", "sig"});
        REQUIRED.put("/appsv2/mobile/version", new String[]{"appId"});
        REQUIRED.put("/api/mobile/register", new String[]{"uid", "token"});
        REQUIRED.put("/api/mobile/profile/update", new String[]{"uid", "token", "name"});
        REQUIRED.put("/api/mobile/profile", new String[]{"uid", "token"});
    }

    /** The sig parameter must be Utils.getSignature over every other parameter, with the host's secret. */
    private static boolean signatureOk(String host, String path, Map<String, String> p) {
        Map<String, String> signed = new TreeMap<String, String>(p);
        String sig = signed.remove("sig");
        String secret = host.equals(Constant.TRK_BASE_URL) ? Constant.TRK_SECRECT_KEY : SIGNATURE_SECRET;
        String expected = Utils.getSignature(host, path, signed.keySet().toArray(new String[0]),
                signed.values().toArray(new String[0]), secret);
        return expected.equals(sig);
    }

    private static String keptId(Map<String, String> ids, String device) {
        if (!ids.containsKey(device)) ids.put(device, UUID.randomUUID().toString());
        return ids.get(device);
    }

    private static JSONObject profile(Map<String, String> account) throws JSONException {
        String gender = account.get("gender");
        String avatar = account.get("avatar");
        return new JSONObject().put("id", account.get("uid")).put("name", account.get("name"))
                .put("gender", "1".equals(gender) ? "male" : "2".equals(gender) ? "female" : "")
                .put("birthday", account.containsKey("dob") ? account.get("dob") : "")
                .put("picture", avatar == null ? "" : "data:image;base64," + avatar);
    }

    private static JSONObject unknownAccount() {
        return result(-101, "unknown account", null);
    }

    private static JSONObject result(int error, String message, JSONObject data) {
        try {
            return new JSONObject().put("error", error).put("errorMsg", message)
                    .put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
