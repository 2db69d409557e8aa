/*
 * Stand-in for the ad network's servers (api.example, test.example, ads.example). It is not the
 * real ad service: it serves the ads of inventory.json beside it, the click and impression URLs
 * that those ads name, and takes the SDK's event log. Every host is served alike; the SDK reaches
 * it through the JVM's proxy settings, with no code change:
 *
 *   java stubs/adserver/AdServer.java 8080 [stubs/adserver/inventory.json]
 *   (the app's JVM) -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Object> inventory;
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private AdServer(int port, String inventoryFile) throws IOException {
        inventory = (List<Object>) new Json(new String(Files.readAllBytes(Paths.get(inventoryFile)),
                StandardCharsets.UTF_8)).value();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start(int port, String inventoryFile) throws IOException {
        return new AdServer(port, inventoryFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServer stub = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/adserver/inventory.json");
        System.out.println("ad server stand-in on 127.0.0.1:" + stub.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = parseQuery(uri.getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        requests.add(new Request(method, host, path, query, body));
        System.out.println(method + " " + host + " " + path
                + ("POST".equals(method) ? " body=" + body.length + " bytes, query keys=" + query.keySet() : ""));

        if ("POST".equals(method) && path.equals("/api/log")) {
            answer(exchange, 200, "");
        } else if (path.equals("/api/getADResource")) {
            serveAds(exchange, query);
        } else if (path.startsWith("/click/")) {
            redirect(exchange, "http://ads.example/click2/" + path.substring("/click/".length()));
        } else if (path.startsWith("/click2/")) {
            Map<String, Object> ad = findAd(path.substring("/click2/".length()));
            if (ad == null) {
                answer(exchange, 404, "");
            } else {
                redirect(exchange, "market://details?id=" + ad.get("pkgname"));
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
            if (!(new Json(req).value() instanceof Map)) {
                throw new IllegalArgumentException("req is not an object");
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
        List<Object> data = new ArrayList<>();
        for (int i = Math.max(start, 1); i <= Math.min(limit, inventory.size()); i++) {
            data.add(inventory.get(i - 1));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", 200);
        response.put("strategy_name", "stand-in");
        response.put("ad_usage_switch", 1);
        response.put("totalCount", inventory.size());
        response.put("data", data);
        answer(exchange, 200, Json.write(response));
    }

    private Map<String, Object> findAd(String id) {
        for (Object ad : inventory) {
            if (id.equals(((Map<String, Object>) ad).get("id"))) {
                return (Map<String, Object>) ad;
            }
        }
        return null;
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

    /** A small JSON reader and writer: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int at = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            Object value = read();
            skipSpace();
            if (at != text.length()) {
                throw new IllegalArgumentException("trailing text at " + at);
            }
            return value;
        }

        private Object read() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (text.charAt(at) == '}') {
                    at++;
                    return object;
                }
                do {
                    skipSpace();
                    String key = readString();
                    skipSpace();
                    expect(':');
                    object.put(key, read());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') {
                    throw new IllegalArgumentException("expected } at " + (at - 1));
                }
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                skipSpace();
                if (text.charAt(at) == ']') {
                    at++;
                    return array;
                }
                do {
                    array.add(read());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') {
                    throw new IllegalArgumentException("expected ] at " + (at - 1));
                }
                return array;
            }
            if (c == '"') {
                return readString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int begin = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(begin, at);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String readString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            char c;
            while ((c = text.charAt(at++)) != '"') {
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (at - 1));
            }
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static String write(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<?, ?> entry = entries.next();
                    out.append(write(entry.getKey().toString())).append(':').append(write(entry.getValue()));
                    out.append(entries.hasNext() ? "," : "");
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                Iterator<?> items = ((List<?>) value).iterator();
                while (items.hasNext()) {
                    out.append(write(items.next())).append(items.hasNext() ? "," : "");
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                return out.append('"').toString();
            }
            return value.toString();
        }
    }
}
