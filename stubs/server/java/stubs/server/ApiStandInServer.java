/*
 * Stand-in for the app's backend: the real API can't be had, so this small HTTP server answers
 * every path that unnamed.ApiService declares, doing the work each call names on an in-memory
 * store seeded from stubs/server/seed.json (see Store). Replies use the app's envelopes:
 * {statusCode, message, data}; errors are non-2xx with {statusCode, message}.
 * The signed-in user is found from the header "Authorization: Bearer <token>" that login returns.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class ApiStandInServer {

    /** A failure answered as a non-2xx reply with an error envelope. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Handler {
        JsonObject handle(Request request);
    }

    /** One call: its query, JSON body or raw bytes, and the store (to find the token's user). */
    static final class Request {
        final Map<String, String> query;
        final JsonObject body;
        final byte[] raw;
        final String contentType;
        final String token;
        final Store store;

        Request(Map<String, String> query, JsonObject body, byte[] raw, String contentType, String token, Store store) {
            this.query = query;
            this.body = body;
            this.raw = raw;
            this.contentType = contentType;
            this.token = token;
            this.store = store;
        }

        /** A required, non-blank string field of the body. */
        String text(String key) {
            String value = Store.str(body, key);
            if (value == null || value.isBlank()) {
                throw new ApiError(400, key + " is required");
            }
            return value.trim();
        }

        String param(String key) {
            String value = query.get(key);
            if (value == null || value.isBlank()) {
                throw new ApiError(400, key + " is required");
            }
            return value;
        }

        /** The user of the bearer token, or null when no token was sent. */
        JsonObject userOrNull() {
            if (token == null) {
                return null;
            }
            JsonObject session = store.byKey("sessions", "token", token);
            if (session == null) {
                throw new ApiError(401, "Unknown or expired token");
            }
            return store.byKey("users", "userId", Store.str(session, "userId"));
        }

        JsonObject user() {
            JsonObject user = userOrNull();
            if (user == null) {
                throw new ApiError(401, "Sign-in required");
            }
            return user;
        }

        /** The user a userId parameter names; with a token it must be the token's user. */
        JsonObject user(String userId) {
            JsonObject user = store.byKey("users", "userId", userId);
            if (user == null) {
                throw new ApiError(404, "Unknown user " + userId);
            }
            JsonObject signedIn = userOrNull();
            if (signedIn != null && signedIn != user) {
                throw new ApiError(403, "Not your account");
            }
            return user;
        }

        /** The content of the first part of a multipart body. */
        byte[] filePart() {
            int b = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (b < 0 || raw.length == 0) {
                throw new ApiError(400, "multipart body is required");
            }
            byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(raw, boundary, 0);
            int headersEnd = start < 0 ? -1 : indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(raw, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (end < 0) {
                throw new ApiError(400, "malformed multipart body");
            }
            return Arrays.copyOfRange(raw, headersEnd + 4, end);
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final Map<String, Handler> routes = new HashMap<>();

    private ApiStandInServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        CardApi.register(this);
        UserApi.register(this);
        TripApi.register(this);
        http.createContext("/", this::serve);
    }

    /** Starts a server on the port (0: a free one) seeded from Store.seedPath(). */
    public static ApiStandInServer start(int port) throws IOException {
        return start(port, Store.seedPath());
    }

    public static ApiStandInServer start(int port, Path seed) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiStandInServer server = new ApiStandInServer(http, new Store(seed));
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL for Retrofit, ending in a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** java stubs.server.ApiStandInServer [port] [seed.json] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiStandInServer server = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
        System.out.println("Stand-in API listening on " + server.baseUrl());
    }

    void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    static JsonObject ok(JsonElement data) {
        return ok(data, "OK");
    }

    static JsonObject ok(JsonElement data, String message) {
        JsonObject reply = envelope(200, message);
        reply.add("data", data);
        return reply;
    }

    static JsonObject envelope(int statusCode, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("statusCode", statusCode);
        reply.addProperty("message", message);
        return reply;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Handler handler = routes.get(exchange.getRequestMethod() + " " + path);
            if (handler == null) {
                throw new ApiError(404, "No such path: " + exchange.getRequestMethod() + " " + path);
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonObject body = new JsonObject();
            if (raw.length > 0 && type != null && type.startsWith("application/json")) {
                try {
                    body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (JsonParseException | IllegalStateException e) {
                    throw new ApiError(400, "Body is not a JSON object");
                }
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Request request = new Request(query(exchange.getRequestURI().getRawQuery()), body, raw, type, token, store);
            synchronized (store) {
                reply = handler.handle(request);
            }
        } catch (ApiError e) {
            status = e.status;
            reply = envelope(e.status, e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = envelope(400, "Bad request: " + e.getMessage());
        }
        byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }
}
