/*
 * Stand-in for the Google Cloud Translation API v2 server (translation.googleapis.com): a small
 * HTTP server on 127.0.0.1 answering GET /language/translate/v2 (q, source, target, format, key)
 * in the v2 JSON form. It translates word by word through the glossary below and keeps words it
 * does not know; a language outside the glossary is answered with 400. When it was started with an
 * API key, a request with another key is answered with 400 "API key not valid".
 */
package com.google.cloud.translate;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslationServerStandIn {

    /** Everyday words; the first row names the language of each column. */
    static final String[][] GLOSSARY = {
            {"en", "uk"},
            {"hello", "привіт"},
            {"good", "добрий"},
            {"morning", "ранок"},
            {"evening", "вечір"},
            {"thanks", "дякую"},
            {"yes", "так"},
            {"no", "ні"},
            {"water", "вода"},
            {"bread", "хліб"},
            {"friend", "друг"},
            {"where", "де"},
            {"station", "вокзал"},
    };

    private final HttpServer m_Server;
    private final String m_ApiKey;
    private final Gson m_Gson = new Gson();

    /**
     * Starts on a free port of 127.0.0.1. A null apiKey accepts any key.
     */
    public TranslationServerStandIn(String apiKey) throws IOException {
        m_ApiKey = apiKey;
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_Server.createContext("/language/translate/v2", this::handle);
        m_Server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/";
    }

    public void stop() {
        m_Server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String key = query.get("key");
        if (m_ApiKey != null && !m_ApiKey.equals(key)) {
            respond(exchange, 400, error(400, "API key not valid. Please pass a valid API key."));
            return;
        }
        List<String> languages = Arrays.asList(GLOSSARY[0]);
        int from = languages.indexOf(query.get("source"));
        int to = languages.indexOf(query.get("target"));
        if (from < 0 || to < 0 || query.get("q") == null) {
            respond(exchange, 400, error(400, "Bad language pair: " + query.get("source") + "|" + query.get("target")));
            return;
        }
        Map<String, Object> translation = Collections.singletonMap("translatedText", translate(query.get("q"), from, to));
        Map<String, Object> data = Collections.singletonMap("translations", Collections.singletonList(translation));
        respond(exchange, 200, m_Gson.toJson(Collections.singletonMap("data", data)));
    }

    static String translate(String text, int from, int to) {
        List<String> words = new ArrayList<>();
        for (String word : text.trim().split("\\s+")) {
            String translated = word;
            for (String[] row : GLOSSARY) {
                if (row[from].equalsIgnoreCase(word)) {
                    translated = row[to];
                    break;
                }
            }
            words.add(translated);
        }
        return String.join(" ", words).trim();
    }

    private String error(int code, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        return m_Gson.toJson(Collections.singletonMap("error", error));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
