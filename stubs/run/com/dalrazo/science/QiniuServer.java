/*
 * Stand-in for the Qiniu upload service, used by runs and tests only: an HTTPS server on this
 * machine. The run's hosts file (stubs/run/hosts) points the SDK's host names here and its trust
 * store holds this server's certificate. It answers the zone query with its own upload host, takes
 * the form upload (which never holds a key), checks the token's form, stores the file and answers
 * with its key, the content's SHA-1, or an error.
 */
package com.dalrazo.science;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class QiniuServer {
    static final String UPLOAD_HOST = "upload.qiniup.com";

    /** The stored files, by key. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** Listens on 127.0.0.1:443 with the key in the run's trust store. */
    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v2/query", this::zone);
        server.createContext("/", this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void zone(HttpExchange exchange) throws IOException {
        String hosts = "{\"main\":[\"" + UPLOAD_HOST + "\"],\"backup\":[]}";
        answer(exchange, 200, "{\"ttl\":86400,\"up\":{\"acc\":" + hosts + ",\"src\":" + hosts
                + ",\"old_acc\":" + hosts + ",\"old_src\":" + hosts + "}}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> form = type == null || !type.contains("boundary=") ? new HashMap<>()
                : parts(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        if (!validToken(form.get("token"))) {
            answer(exchange, 401, "{\"error\":\"bad token\"}");
        } else {
            byte[] file = form.get("file");
            String key = sha1(file);
            files.put(key, file);
            answer(exchange, 200, "{\"key\":" + JSONObject.quote(key) + "}");
        }
    }

    /** A token is "accessKey:signature:policy", the policy URL-safe Base64 of JSON with a scope. */
    private static boolean validToken(byte[] token) {
        String[] fields = token == null ? new String[0] : new String(token, StandardCharsets.UTF_8).split(":");
        if (fields.length != 3 || fields[0].isEmpty() || fields[1].isEmpty()) {
            return false;
        }
        try {
            return !new JSONObject(new String(Base64.getUrlDecoder().decode(fields[2]), StandardCharsets.UTF_8))
                    .optString("scope").isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> form = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(delimiter)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd < 0 || name < 0 || name > headersEnd) {
                continue;
            }
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(headersEnd + 4, part.length() - 2);
            form.put(field, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
