/*
 * Stand-in for the clinic's staff server, which can't be had here. It serves the two calls the app
 * makes, GET /api/staff-app/session and POST /api/staff-app/devices, and a login of its own,
 * POST /api/staff-app/login, that a run makes in the web page's place. Runs on 127.0.0.1.
 */
package staffserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class StaffServer implements AutoCloseable {
    /** Sessions by cookie value, each as the session call answers it. */
    public final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** Registered devices by binding id. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StaffServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/staff-app/login", this::login);
        server.createContext("/api/staff-app/session", this::session);
        server.createContext("/api/staff-app/devices", this::devices);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Body {clinicCode, accountId, push}: opens a session and sets its cookie. */
    private void login(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String id = UUID.randomUUID().toString();
            sessions.put(id, new JSONObject()
                    .put("clinicCode", body.getString("clinicCode"))
                    .put("accountId", body.getString("accountId"))
                    .put("csrf", UUID.randomUUID().toString())
                    .put("push", body.optJSONObject("push") == null ? new JSONObject().put("enabled", false) : body.getJSONObject("push")));
            exchange.getResponseHeaders().add("Set-Cookie", "staff_session=" + id + "; Path=/; Secure; HttpOnly");
            answer(exchange, 200, new JSONObject().put("ok", true));
        } catch (JSONException malformed) {
            answer(exchange, 400, null);
        }
    }

    private void session(HttpExchange exchange) throws IOException {
        JSONObject session = sessionOf(exchange);
        answer(exchange, session == null ? 401 : 200, session);
    }

    private void devices(HttpExchange exchange) throws IOException {
        JSONObject session = sessionOf(exchange);
        if (session == null || !"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, session == null ? 401 : 405, null);
            return;
        }
        if (!session.optString("csrf").equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            answer(exchange, 403, null);
            return;
        }
        try {
            JSONObject device = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            device.put("clinicCode", session.getString("clinicCode")).put("accountId", session.getString("accountId"));
            String bindingId = UUID.randomUUID().toString();
            devices.put(bindingId, device);
            answer(exchange, 200, new JSONObject().put("bindingId", bindingId));
        } catch (JSONException malformed) {
            answer(exchange, 400, null);
        }
    }

    private JSONObject sessionOf(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("staff_session") && sessions.containsKey(pair[1])) {
                return sessions.get(pair[1]);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
