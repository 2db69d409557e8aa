/*
 * Stand-in for the ad network's servers (api.example, test.example, ads.example). It is not the
 * real ad service: it serves the ads of inventory.json beside it, the click and impression URLs
 * that those ads name, and takes the SDK's event log. inventory.json holds one ad object a line,
 * and the stand-in works on that text: it reads no JSON. Every host is served alike; the SDK
 * reaches it through the JVM's proxy settings, with no code change. https:// requests come as
 * CONNECT to the second port and are answered over TLS with stand-in.p12 beside inventory.json, a
 * self-signed certificate for api.example and test.example that the client must trust:
 *
 *   java stubs/adserver/AdServer.java 8080 8443 [stubs/adserver/inventory.json]
 *   (the app's JVM) -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 *                   -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8443
 *                   -Djavax.net.ssl.trustStore=stubs/adserver/stand-in.p12 -Djavax.net.ssl.trustStorePassword=stand-in
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AdServer {

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        /** Whether it came over TLS, as an https:// URL. */
        public final boolean secure;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(String method, boolean secure, String host, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.secure = secure;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpServer server;
    /** Answers the https:// requests that the CONNECT tunnel hands on. */
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    /** Holds the stand-in's certificate and trusts it: a client that uses its socket factory trusts the stand-in. */
    public final SSLContext tls;
    /** The inventory's ads, one JSON object each, as they stand in the file. */
    private final List<String> inventory = new ArrayList<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private AdServer(int port, int tunnelPort, String inventoryFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(inventoryFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("{")) {
                inventory.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        tls = loadTls(Paths.get(inventoryFile).resolveSibling("stand-in.p12"));
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/", this::handle);
        tlsServer.start();
        tunnel = new ServerSocket(tunnelPort, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptTunnels);
    }

    public static AdServer start(int port, int tunnelPort, String inventoryFile) throws IOException {
        return new AdServer(port, tunnelPort, inventoryFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        tlsServer.stop(0);
        tunnel.close();
    }

    public static void main(String[] args) throws IOException {
        AdServer stub = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : "stubs/adserver/inventory.json");
        System.out.println("ad server stand-in on 127.0.0.1:" + stub.port() + ", https through CONNECT on 127.0.0.1:"
                + stub.tunnelPort());
    }

    private static SSLContext loadTls(Path keyStoreFile) throws IOException {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> openTunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one CONNECT, whatever host it names, and joins the client to the TLS server. */
    private void openTunnel(Socket client) {
        try {
            // The client sends nothing more until it has the answer, so the reader takes only the head.
            BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            String line = head.readLine();
            if (line == null || !line.startsWith("CONNECT ")) {
                client.close();
                return;
            }
            while (line != null && !line.isEmpty()) {
                line = head.readLine();
            }
            Socket upstream = new Socket("127.0.0.1", tlsServer.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> copy(upstream, client));
            copy(client, upstream);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies what one socket reads to the other until either side ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = parseQuery(uri.getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        boolean secure = exchange instanceof HttpsExchange;
        requests.add(new Request(method, secure, host, path, query, body));
        System.out.println(method + " " + (secure ? "https://" : "") + host + " " + path
                + ("POST".equals(method) ? " body=" + body.length + " bytes, query keys=" + query.keySet() : ""));

        if ("POST".equals(method) && path.equals("/api/log")) {
            answer(exchange, 200, "");
        } else if (path.equals("/api/getADResource")) {
            serveAds(exchange, query);
        } else if (path.startsWith("/click/")) {
            redirect(exchange, "http://ads.example/click2/" + path.substring("/click/".length()));
        } else if (path.startsWith("/click2/")) {
            String ad = findAd(path.substring("/click2/".length()));
            if (ad == null) {
                answer(exchange, 404, "");
            } else {
                redirect(exchange, "market://details?id=" + field(ad, "pkgname"));
            }
        } else if (path.equals("/loop")) {
            redirect(exchange, "/loop");
        } else if (path.startsWith("/imp/")) {
            answer(exchange, 200, "");
        } else {
            answer(exchange, 404, "");
        }
    }

    private void serveAds(HttpExchange exchange, Map<String, String> query) throws IOException {
        String req = query.get("req");
        int start;
        int limit;
        try {
            if (req == null) {
                throw new IllegalArgumentException("no req");
            }
            start = Integer.parseInt(query.get("start"));
            limit = Integer.parseInt(query.get("limit"));
        } catch (RuntimeException e) {
            answer(exchange, 400, "");
            return;
        }
        if (!md5(req + start + limit).equals(query.get("vs"))) {
            answer(exchange, 403, "");
            return;
        }
        List<String> data = new ArrayList<>();
        for (int i = Math.max(start, 1); i <= Math.min(limit, inventory.size()); i++) {
            data.add(inventory.get(i - 1));
        }
        answer(exchange, 200, "{\"code\":200,\"strategy_name\":\"stand-in\",\"ad_usage_switch\":1,\"totalCount\":"
                + inventory.size() + ",\"data\":[" + String.join(",", data) + "]}");
    }

    private String findAd(String id) {
        for (String ad : inventory) {
            if (id.equals(field(ad, "id"))) {
                return ad;
            }
        }
        return null;
    }

    /** The value of one of an ad's string keys, read off its line. */
    private static String field(String ad, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(ad);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        answer(exchange, 302, "");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
