// Replacement (not the real service) for the app's server and the outside APIs it calls:
// the shared helpers of the stand-in servers and the one place that starts them all.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stub {

    public static final String STORE_PASSWORD = "changeit";
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Stub() {
    }

    /**
     * Starts every server (808 app server, 80 v.juhe.cn and pages, 8080 web.juhe.cn, 443
     * recipes.example and api.apiopen.top) and returns the app server's state.
     */
    public static Map<String, Object> startAll() throws Exception {
        Map<String, Object> state = new ConcurrentHashMap<>();
        HttpServer app = http(808);
        AppServer appServer = new AppServer(state);
        app.createContext("/one-wave-news/", appServer);
        app.createContext("/article/", appServer);
        HttpServer juhe = http(80);
        juhe.createContext("/", new JuheServer());
        HttpServer cons = http(8080);
        cons.createContext("/", new JuheServer());
        HttpsServer open = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        open.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        open.createContext("/", new OpenApiServer());
        open.createContext("/static/", files());
        open.start();
        for (HttpServer server : new HttpServer[]{app, juhe, cons}) {
            server.start();
        }
        return state;
    }

    private static HttpServer http(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/static/", files());
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file("tls/server.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * stubs/server, from -Dstub.server.dir or the working directory (the project root).
     */
    public static File file(String name) {
        return new File(System.getProperty("stub.server.dir", "stubs/server"), name);
    }

    public static JSONObject object(String dataFile) {
        return JSON.parseObject(read(file("data/" + dataFile)));
    }

    public static JSONArray array(String dataFile) {
        return JSON.parseArray(read(file("data/" + dataFile)));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stub data missing: " + f.getAbsolutePath(), e);
        }
    }

    /**
     * Query parameters and, for a POST form, the body's fields.
     */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String raw, Map<String, String> params) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    public static int intParam(Map<String, String> params, String key, int def) {
        try {
            return Integer.parseInt(params.get(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String time(long epochSecond) {
        Instant instant = Instant.ofEpochSecond(epochSecond);
        return LocalDateTime.ofEpochSecond(epochSecond, 0, ZoneId.systemDefault().getRules().getOffset(instant)).format(TIME);
    }

    /**
     * A stable pick from n choices for a key (the same sign and day give the same text).
     */
    public static int pick(String key, int n) {
        return Math.floorMod(key.hashCode() * 31 + 7, n);
    }

    /**
     * GET /static/NAME from stubs/server/static (any other path segment: its last part). An
     * .apk that has no file is made of stable bytes. "Range: bytes=N-" is answered with 206.
     */
    public static HttpHandler files() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                File f = file("static/" + name);
                byte[] data;
                if (!name.isEmpty() && f.isFile()) {
                    data = Files.readAllBytes(f.toPath());
                } else if (name.endsWith(".apk")) {
                    data = new byte[256 * 1024];
                    new Random(name.hashCode()).nextBytes(data);
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "text/html; charset=utf-8";
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                String range = ex.getRequestHeaders().getFirst("Range");
                if (range != null && range.startsWith("bytes=")) {
                    String[] se = range.substring(6).split("-", 2);
                    int start = Integer.parseInt(se[0].trim());
                    int end = se.length < 2 || se[1].trim().isEmpty() ? data.length - 1
                            : Math.min(Integer.parseInt(se[1].trim()), data.length - 1);
                    if (start >= data.length) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                        send(ex, 416, type, new byte[0]);
                        return;
                    }
                    ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                    byte[] part = new byte[end - start + 1];
                    System.arraycopy(data, start, part, 0, part.length);
                    send(ex, 206, type, part);
                    return;
                }
                send(ex, 200, type, data);
            }
        };
    }
}
