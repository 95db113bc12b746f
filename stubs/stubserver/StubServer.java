/*
 * Stands in for the app's backend, which can't be had: its REST API (api host) and its web login
 * page (www host). A small HTTP server on 127.0.0.1 that parses each request (query, form-urlencoded
 * and multipart fields, the PHPSESSID cookie) and hands it to Backend, which answers from its state.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Binds 127.0.0.1 (port 0 = any free port), loads the seed file named by the system property
     * stubserver.seed (default stubs/stubserver/seed.json) and starts serving.
     */
    public static StubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(server);
        JsonObject seed;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(
                System.getProperty("stubserver.seed", "stubs/stubserver/seed.json"))), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(in).getAsJsonObject();
        }
        final Backend backend = new Backend(seed, stub.url());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Reply reply;
                try {
                    reply = backend.handle(request(exchange));
                } catch (RuntimeException e) {
                    reply = Reply.json(500, Backend.err(2, "Server error: " + e));
                }
                if (reply.location != null) {
                    exchange.getResponseHeaders().set("Location", reply.location);
                }
                exchange.getResponseHeaders().set("Content-Type", reply.type);
                exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                exchange.getResponseBody().write(reply.body);
                exchange.close();
            }
        });
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Port from args[0], default 8089; runs until killed.
     */
    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(stub.url());
    }

    private static Req request(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        req.path = exchange.getRequestURI().getPath();
        addFields(exchange.getRequestURI().getRawQuery(), req.params);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addFields(body, req.params);
        } else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                add(req.params, name, value);
            }
        }

        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("PHPSESSID=")) {
                    req.session = cookie.trim().substring(10);
                }
            }
        }
        return req;
    }

    private static void addFields(String encoded, Map<String, List<String>> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(params, URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void add(Map<String, List<String>> params, String key, String value) {
        if (!params.containsKey(key)) {
            params.put(key, new ArrayList<String>());
        }
        params.get(key).add(value);
    }

    /**
     * One request: its fields from query, form and multipart body, in the order sent.
     */
    static class Req {
        String method;
        String path;
        String session;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        String str(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        int num(String key, int fallback) {
            try {
                String value = str(key);
                return value == null ? fallback : Integer.parseInt(value.replace("\"", "").trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        List<String> all(String key) {
            List<String> values = params.get(key);
            return values == null ? new ArrayList<String>() : values;
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, com.google.gson.JsonElement json) {
            return new Reply(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                    + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>";
            return new Reply(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }
}
