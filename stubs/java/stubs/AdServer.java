/*
 * Stand-in for the ad server that the SDK talks to (it can't be had here). HTTPS on 127.0.0.1:
 *   POST /adx/adsense/...  an ad request, encrypted as the SDK's CryptoUtils does (key: the
 *                          PelnoTra-App-ID header) or plain JSON; answered with the ads file's
 *                          entry for its adtype, once the app id and the request token check out
 *                          (an entry of null: an empty answer, no ad to give)
 *   GET  /media/<name>     a file of the media folder
 *   GET  /hits             every other request it saw (the SDK's tracking), one a line
 * Start: java stubs.AdServer [--port 443] [--app <app id>] <ads.json> <media folder>
 * The JVM needs -Djdk.net.hosts.file=stubs/hosts when the SDK is to reach it as adxapi.example.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AdServer {
    public static final String HOST = "adxapi.example";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final String appId;
    private final JSONObject ads;
    private final File media;
    private final String base;
    private final List<String> hits = new ArrayList<>();
    private volatile long lastRequest = System.currentTimeMillis();
    private HttpsServer server;

    public AdServer(int port, String appId, File adsFile, File media) throws Exception {
        this.appId = appId;
        this.ads = new JSONObject(new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8));
        this.media = media;
        this.base = "https://" + HOST + (port == 443 ? "" : ":" + port);
        this.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 443);
        String app = null;
        List<String> files = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("--app".equals(args[i])) {
                app = args[++i];
            } else {
                files.add(args[i]);
            }
        }
        new AdServer(port, app, new File(files.get(0)), new File(files.get(1))).start(new File("stubs/server.p12"));
    }

    public AdServer start(File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[ad server] " + base + " (127.0.0.1:" + server.getAddress().getPort() + ")");
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> hits() {
        return new ArrayList<>(hits);
    }

    /** How long since the last request came. */
    public long quietMillis() {
        return System.currentTimeMillis() - lastRequest;
    }

    public synchronized void clearHits() {
        hits.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastRequest = System.currentTimeMillis();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            if ("POST".equals(method) && path.startsWith("/adx/adsense/")) {
                String appHeader = exchange.getRequestHeaders().getFirst("PelnoTra-App-ID");
                boolean encrypted = !body.startsWith("{");
                String answer = answer(encrypted ? decrypt(body, appHeader) : body);
                send(exchange, 200, encrypted && !answer.isEmpty() ? encrypt(answer, appHeader) : answer, "text/plain");
            } else if ("GET".equals(method) && path.startsWith("/media/")) {
                File file = new File(media, new File(path.substring(7)).getName());
                if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    send(exchange, 404, "no such file", "text/plain");
                }
            } else if ("GET".equals(method) && "/hits".equals(path)) {
                send(exchange, 200, String.join("\n", hits()), "text/plain");
            } else {
                String hit = method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
                synchronized (this) {
                    hits.add(hit);
                }
                System.out.println("[ad server] hit: " + hit);
                send(exchange, 200, "ok", "text/plain");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e), "text/plain");
        }
    }

    private String answer(String requestText) throws Exception {
        if (requestText == null) {
            return error("the request could not be decrypted");
        }
        JSONObject request = new JSONObject(requestText);
        JSONObject app = request.getJSONObject("app");
        JSONObject device = request.getJSONObject("device");
        if (appId != null && !appId.equals(app.optString("appid"))) {
            return error("unknown app id: " + app.optString("appid"));
        }
        String token = md5Hex(app.optString("appid") + app.optString("channelid") + app.optString("bundle")
                + app.optString("name") + app.optString("appv") + device.optString("starttime") + device.optString("time"));
        if (!token.equals(request.optString("token"))) {
            return error("wrong token");
        }
        System.out.println("[ad server] ad request: adtype " + request.optString("adtype") + ", app "
                + app.optString("appid") + ", aaid " + device.optString("aaid"));
        JSONObject entry = ads.optJSONObject(request.optString("adtype"));
        if (ads.has(request.optString("adtype")) && entry == null) {
            return "";
        }
        if (entry == null) {
            return error("no ad for adtype " + request.optString("adtype"));
        }
        return entry.toString().replace("{server}", base);
    }

    private static String error(String why) throws Exception {
        return new JSONObject().put("error", why).toString();
    }

    private static void send(HttpExchange exchange, int code, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(text)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(md5(key == null ? "" : key), "AES"));
        return cipher;
    }

    private static String encrypt(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String text, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
