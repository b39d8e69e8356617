// Test/start stand-in for the app's backend: an in-memory shop server plus the chat server's endpoint.
package com.bralevex.server;

import com.bralevex.server.Model.User;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1. Shop API under /api/ (url()), chat server under /chat/api/ (chatUrl()),
 * pictures under /files/. Every answer is the app's BaseResponse: {"code":0,"msg":"ok","value":...}.
 * Endpoints live in one class per area, each registering its paths in {@link #register}.
 */
public class StubServer {
    public static final String API = "/api/";
    public static final String CHAT = "/chat/api/";

    /** Returns the BaseResponse value (null for none), or throws ApiError for a non-zero code. */
    public interface Endpoint {
        Object handle(Request request) throws ApiError;
    }

    private final Map<String, Endpoint> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;
    private State state;

    private void register() {
        UserEndpoints.register(this);
        VcodeEndpoints.register(this);
        FeedEndpoints.register(this);
        PosterEndpoints.register(this);
        FeedListEndpoints.register(this);
        UpdateEndpoints.register(this);
        OrderEndpoints.register(this);
        OrderV2Endpoints.register(this);
        OrderV2DetailEndpoints.register(this);
        OrderV1Endpoints.register(this);
        WarehouseEndpoints.register(this);
        ChatEndpoints.register(this);
        SearchEndpoints.register(this);
        ProfileEndpoints.register(this);
        ContactEndpoints.register(this);
    }

    public void get(String path, Endpoint endpoint) {
        routes.put("GET " + path, endpoint);
    }

    public void post(String path, Endpoint endpoint) {
        routes.put("POST " + path, endpoint);
    }

    // ---- life cycle ----

    /** Starts on a free port with the seed. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.state = new State("http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
        try (Reader seed = openSeed()) {
            server.state.loadSeed(seed);
        }
        server.register();
        server.http.createContext("/", server::handle);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    private static Reader openSeed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/server/seed.json"));
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Base URL of the shop API, e.g. http://127.0.0.1:PORT/api/ */
    public String url() {
        return state.root + API.substring(1);
    }

    /** Base URL of the chat server, e.g. http://127.0.0.1:PORT/chat/api/ */
    public String chatUrl() {
        return state.root + CHAT.substring(1);
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] out;
            String type = "application/json; charset=utf-8";
            synchronized (state) {
                Request request = new Request(state, exchange);
                Endpoint endpoint = routes.get(request.method + " " + path);
                byte[] file = path.startsWith("/files/") && request.method.equals("GET")
                        ? state.files.get(path.substring("/files/".length())) : null;
                if (file != null) {
                    out = file;
                    type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
                } else if (endpoint == null) {
                    send(exchange, 404, "text/plain", ("no endpoint " + request.method + " " + path).getBytes(StandardCharsets.UTF_8));
                    return;
                } else {
                    out = answer(endpoint, request).getBytes(StandardCharsets.UTF_8);
                }
            }
            send(exchange, 200, type, out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(Endpoint endpoint, Request request) {
        JsonObject response = new JsonObject();
        try {
            Object value = endpoint.handle(request);
            response.addProperty("code", 0);
            response.addProperty("msg", "ok");
            if (value != null) {
                response.add("value", state.gson.toJsonTree(value));
            }
        } catch (ApiError e) {
            response.addProperty("code", e.code);
            response.addProperty("msg", e.getMessage());
        }
        return state.gson.toJson(response);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** A JSON object from key/value pairs, for answers without a model class. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    // ---- for tests: read and change the state (between calls) ----

    public State state() {
        return state;
    }

    public Outbox outbox() {
        return state.outbox;
    }

    /** Adds a user with a plain-text password and role (0 customer, 1 salesman); returns the uid. */
    public long addUser(String email, String password, int role) {
        synchronized (state) {
            return state.addUser(email, password, role).uid();
        }
    }

    public User user(long uid) {
        synchronized (state) {
            return state.users.get(uid);
        }
    }

    public User user(String account) {
        synchronized (state) {
            return state.byAccount(account);
        }
    }

    /** A live session token for the uid, as login would give (for the app's uid / v-token headers). */
    public String newToken(long uid) {
        synchronized (state) {
            return state.newToken(uid);
        }
    }

    /** Lets the user's tokens run out: the next call answers 42. */
    public void expireTokens(long uid) {
        synchronized (state) {
            state.expireTokens(uid);
        }
    }

    public String userSig(long uid) {
        synchronized (state) {
            return state.userSig(state.users.get(uid));
        }
    }

    /** Start command: java com.bralevex.server.StubServer [port]; prints both base URLs and serves until killed. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("api.url=" + server.url());
        System.out.println("chat.url=" + server.chatUrl());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
            // exit
        }
    }
}
