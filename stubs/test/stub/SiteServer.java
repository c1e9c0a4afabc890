/*
 * Stand-in for the shop's websites and APIs (shop.example and the other https://…example hosts the app
 * names): one small HTTPS server on 127.0.0.1:443. The JVM reaches it through settings alone: a hosts
 * file made by the build (-Djdk.net.hosts.file) and a trust store holding its certificate (made by the build with
 * keytool). Each area of the site is one handler class beside this file, registered in start(); each works
 * from its own data file in stubs/site/ and keeps what is posted in memory.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public final class SiteServer {
    /** One request: host without port, path without the query, query, method and body. */
    public static final class Req {
        public final HttpExchange x;
        public final String host, path, query, method;
        public final byte[] body;

        Req(HttpExchange x, byte[] body) {
            this.x = x;
            String h = x.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = x.getRequestURI().getPath();
            String q = x.getRequestURI().getRawQuery();
            query = q == null ? "" : q;
            method = x.getRequestMethod();
            this.body = body;
        }

        public String param(String k) {
            for (String kv : query.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0 && kv.substring(0, e).equals(k))
                    return java.net.URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8);
            }
            return null;
        }

        public JSONObject json() throws Exception {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }

        public String header(String k) { return x.getRequestHeaders().getFirst(k); }
    }

    public interface Handler { void handle(Req r) throws Exception; }

    static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
    static HttpsServer server;

    /** Routes "host/path-prefix" to h; the longest matching prefix wins. */
    public static void route(String hostAndPrefix, Handler h) { ROUTES.put(hostAndPrefix, h); }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        ShopApi.register();
        AdminApi.register();
        AiModel.register();
        Feeds.register();
        ChatRelay.register();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/site.jks"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create();
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", SiteServer::serve);
        s.setExecutor(Executors.newCachedThreadPool());
        try {
            s.bind(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 50);
        } catch (BindException e) {
            return; // another test sandbox in this JVM already serves the port
        }
        s.start();
        server = s;
    }

    static void serve(HttpExchange x) throws IOException {
        try {
            Req r = new Req(x, x.getRequestBody().readAllBytes());
            Handler best = null;
            int len = -1;
            for (Map.Entry<String, Handler> e : ROUTES.entrySet()) {
                String k = e.getKey();
                if ((r.host + r.path).startsWith(k) && k.length() > len) { best = e.getValue(); len = k.length(); }
            }
            if (best == null) text(x, 404, "text/plain", "not found");
            else best.handle(r);
        } catch (Exception e) {
            try { json(x, 500, new JSONObject().put("error", String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    /** Reads stubs/site/NAME (a data file of this server). */
    public static byte[] data(String name) throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("stub.site", "stubs/site"), name));
    }

    public static void json(HttpExchange x, int code, Object json) throws IOException {
        bytes(x, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void text(HttpExchange x, int code, String type, String s) throws IOException {
        bytes(x, code, type, s.getBytes(StandardCharsets.UTF_8));
    }

    public static void bytes(HttpExchange x, int code, String type, byte[] b) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
