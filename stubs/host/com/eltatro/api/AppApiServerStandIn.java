/*
 * Stand-in for the app's own API server (service.example/api/internal/v1/): a small HTTP server on
 * 127.0.0.1 for the calls CheckAllowAppService and ApplyCodeService make.
 * - GET check/android/{version}: 200 when the version is at least the minimum allowed one, else 404.
 * - PUT vouchers/{code} with the Authorization token the Auth stand-in issued (an unsigned JWT
 *   whose "sub" is the uid): a code it issued and that is unused answers 200 with {"info": ...}
 *   and grants all languages to that user from now on, in the Realtime Database at
 *   userdata/<uid>/data; a used code answers 409 and an unknown one 404; a missing or unreadable
 *   token 401. Errors carry their message as the body.
 * The issued codes and the minimum version are given when it starts; it lists what it answered.
 */
package com.eltatro.api;

import android.util.Base64;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppApiServerStandIn {
    private static final String BASE_PATH = "/api/internal/v1/";

    private final HttpServer m_Server;
    private final Set<String> m_IssuedCodes;
    private final Set<String> m_UsedCodes = new HashSet<>();
    private final List<String> m_Answered = Collections.synchronizedList(new ArrayList<>());
    private volatile int m_MinimumVersion;

    public AppApiServerStandIn(int minimumVersion, String... issuedCodes) throws IOException {
        m_MinimumVersion = minimumVersion;
        m_IssuedCodes = new HashSet<>(Arrays.asList(issuedCodes));
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_Server.createContext(BASE_PATH, this::handle);
        m_Server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + m_Server.getAddress().getPort() + BASE_PATH;
    }

    /**
     * A new minimum allowed version, as when the server's operator changes it.
     */
    public void setMinimumVersion(int minimumVersion) {
        m_MinimumVersion = minimumVersion;
    }

    /**
     * Each request answered so far, as "GET check/android/3 200".
     */
    public List<String> answered() {
        return m_Answered;
    }

    public void stop() {
        m_Server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(BASE_PATH.length()).split("/");
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.length == 3 && path[0].equals("check") && path[1].equals("android")) {
            checkVersion(exchange, path[2]);
        } else if (method.equals("PUT") && path.length == 2 && path[0].equals("vouchers")) {
            applyVoucher(exchange, path[1]);
        } else {
            respond(exchange, 404, "text/plain", "Not found");
        }
    }

    private void checkVersion(HttpExchange exchange, String version) throws IOException {
        if (Integer.parseInt(version) >= m_MinimumVersion) {
            respond(exchange, 200, "application/json", "{}");
        } else {
            respond(exchange, 404, "text/plain", "Version " + version + " is no longer allowed");
        }
    }

    private void applyVoucher(HttpExchange exchange, String code) throws IOException {
        String uid = uidOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (uid == null) {
            respond(exchange, 401, "text/plain", "Sign in to apply a voucher code.");
            return;
        }
        synchronized (this) {
            if (!m_IssuedCodes.contains(code)) {
                respond(exchange, 404, "text/plain", "The voucher code " + code + " does not exist.");
                return;
            }
            if (!m_UsedCodes.add(code)) {
                respond(exchange, 409, "text/plain", "The voucher code " + code + " was already used.");
                return;
            }
        }
        Map<String, Object> grant = new HashMap<>();
        grant.put("allLanguages", true);
        grant.put("subscriptionFrom", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("userdata").child(uid).child("data").updateChildren(grant, null);
        respond(exchange, 200, "application/json", new Gson().toJson(Collections.singletonMap("info", "All languages are unlocked for 12 months.")));
    }

    /**
     * The "sub" claim of an unsigned JWT, or null when the token is missing or unreadable.
     */
    private static String uidOf(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        try {
            String claims = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            JsonObject json = new Gson().fromJson(claims, JsonObject.class);
            return json != null && json.has("sub") ? json.get("sub").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        m_Answered.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(BASE_PATH.length()) + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
