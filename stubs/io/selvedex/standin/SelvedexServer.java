// Stand-in for the SDK's server: a plain HTTP server on loopback that records every request and
// answers each endpoint the SDK calls in the shape the SDK reads. Tests and examples start it
// before the SDK reads ApiUrls; it points the "selvedex.api.base" setting at itself.
package io.selvedex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SelvedexServer {
    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static SelvedexServer instance;

    /** Served for /config/APPKEY.json. */
    public volatile String appConfig =
            "{\"max_property_keys\":100,\"blocked_events\":[],\"in_app_message_active\":1}";
    /** Served for /inappmessage. */
    public volatile String campaigns =
            "{\"data\":{\"status\":\"unchanged\",\"checksum\":\"\",\"minutes_to_expiry\":60}}";
    /** Served for /deferred. */
    public volatile String deferredDeeplink = "{\"deeplink\":null}";
    /** Bytes served for /images/NAME. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Status codes that replace the normal answer, by path prefix. */
    private final Map<String, Integer> statusOverrides = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private SelvedexServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("selvedex.api.base", baseUrl());
    }

    /** Starts the server on first use and points the SDK at it. */
    public static synchronized SelvedexServer start() throws IOException {
        if (instance == null) {
            instance = new SelvedexServer();
        }
        return instance;
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Answers requests under the path prefix with this status, or normally again for null. */
    public void setStatus(String pathPrefix, Integer status) {
        if (status == null) {
            statusOverrides.remove(pathPrefix);
        } else {
            statusOverrides.put(pathPrefix, status);
        }
    }

    /** The requests received so far whose path starts with the prefix, oldest first. */
    public List<Received> received(String pathPrefix) {
        List<Received> matching = new ArrayList<>();
        for (Received request : received) {
            if (request.path.startsWith(pathPrefix)) {
                matching.add(request);
            }
        }
        return matching;
    }

    public void clear() {
        received.clear();
        statusOverrides.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        received.add(new Received(exchange.getRequestMethod(), path, body));
        int status = 200;
        for (Map.Entry<String, Integer> override : statusOverrides.entrySet()) {
            if (path.startsWith(override.getKey())) {
                status = override.getValue();
            }
        }
        byte[] answer;
        if (status != 200) {
            answer = "{\"result\":\"error\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/images/")) {
            answer = images.get(path.substring("/images/".length()));
            if (answer == null) {
                status = 404;
                answer = new byte[0];
            }
        } else if (path.startsWith("/config/")) {
            answer = appConfig.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/inappmessage")) {
            answer = campaigns.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/deferred")) {
            answer = deferredDeeplink.getBytes(StandardCharsets.UTF_8);
        } else {
            answer = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
