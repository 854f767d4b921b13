/*
 * Stand-in for Branch's server (api.branch.io), which the Branch SDK starts its sessions at: an
 * HTTPS server on 127.0.0.1 with a self-signed certificate for that address, made when it starts.
 * - Links are issued as in Branch's dashboard: issueLink(data) gives the click id of a new link
 *   that carries the data.
 * - POST v1/install and v1/open answer the session's ids, the user's own link and, as "data", the
 *   data of the link whose click id the request names (link_identifier) with
 *   "+clicked_branch_link": true; without a click id it issued, "+clicked_branch_link" is false.
 * - Every other call of the SDK (events, v1/close) answers {}.
 * The SDK's base URL is fixed, so the shadow ApiRouting routes it to the system property
 * branch.api.base.url, as a hosts entry would; the host trusts sslContext() for HTTPS.
 */
package io.branch.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import io.branch.referral.PrefHelper;

public class BranchServerStandIn {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer m_Server;
    private final SSLContext m_SslContext;
    private final Map<String, JsonObject> m_Links = new ConcurrentHashMap<>();

    public BranchServerStandIn() throws IOException, GeneralSecurityException, InterruptedException {
        File keyStoreFile = File.createTempFile("branch-stand-in", ".p12");
        keyStoreFile.delete();
        keyStoreFile.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "server", "-keyalg", "RSA", "-validity", "1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        m_SslContext = SSLContext.getInstance("TLS");
        m_SslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        m_Server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_Server.setHttpsConfigurator(new HttpsConfigurator(m_SslContext));
        m_Server.createContext("/", this::handle);
        m_Server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + m_Server.getAddress().getPort() + "/";
    }

    /**
     * Trusts this server's certificate.
     */
    public SSLContext sslContext() {
        return m_SslContext;
    }

    /**
     * A new link that carries the data; its click id.
     */
    public String issueLink(JsonObject data) {
        String clickId = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
        m_Links.put(clickId, data);
        return clickId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        JsonObject answer = new JsonObject();
        if (call.equals("v1/install") || call.equals("v1/open")) {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject link = request.has("link_identifier") ? m_Links.get(request.get("link_identifier").getAsString()) : null;
            JsonObject data = link != null ? link.deepCopy() : new JsonObject();
            data.addProperty("+clicked_branch_link", link != null);
            // A device keeps the identity and fingerprint it was given at install.
            String identity = request.has("identity_id") ? request.get("identity_id").getAsString() : UUID.randomUUID().toString();
            answer.addProperty("session_id", UUID.randomUUID().toString());
            answer.addProperty("identity_id", identity);
            answer.addProperty("device_fingerprint_id", request.has("device_fingerprint_id")
                    ? request.get("device_fingerprint_id").getAsString() : UUID.randomUUID().toString());
            answer.addProperty("link", baseUrl() + "a/" + identity);
            answer.addProperty("data", data.toString());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The SDK's fixed server address, routed to branch.api.base.url (a Robolectric shadow, declared
     * in robolectric.properties).
     */
    @Implements(PrefHelper.class)
    public static class ApiRouting {
        @Implementation
        protected String getAPIBaseUrl() {
            return System.getProperty("branch.api.base.url", "https://api.branch.io/");
        }
    }
}
