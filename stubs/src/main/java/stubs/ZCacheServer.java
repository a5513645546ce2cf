/*
 * STAND-IN for the zCache server, which cannot be had here. It serves only what the helix cache
 * plugin (ZTokenClient, ZCacheClient) calls, on 127.0.0.1:
 *
 *   GET    /zcloud/provisioning/decrypt/password/<encrypted>  -> 200 text/plain, the plain password
 *   GET    <any prefix>/<cache>/<key>                          -> 200 stored text, or 404
 *   POST   <any prefix>/<cache>/<key>?ttl=<seconds>            -> 201 (the body is stored; ttl <= 0 keeps it)
 *   DELETE <any prefix>/<cache>/<key>                          -> 200, or 404
 * Cache calls answer 401 unless their Basic auth matches the user and password given at start.
 *
 * Password scheme (this stand-in's own): encrypted = URL-safe Base64 of the UTF-8 bytes of the
 * plain password, each XORed with the bytes of "zcache" in turn. "encrypt <plain>" prints it.
 *
 * Usage: java -cp stubs/target/classes stubs.ZCacheServer <port> <user> <plain password>
 *        java -cp stubs/target/classes stubs.ZCacheServer encrypt <plain password>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ZCacheServer {

    private static final String DECRYPT_PATH = "/zcloud/provisioning/decrypt/password/";
    private static final byte[] KEY = "zcache".getBytes(StandardCharsets.UTF_8);

    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
    private final String expectedAuth;
    private final HttpServer server;

    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    public ZCacheServer(int port, String user, String password) throws IOException {
        this.expectedAuth = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static String encrypt(String plain) {
        return Base64.getUrlEncoder().encodeToString(xor(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String encrypted) {
        return new String(xor(Base64.getUrlDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (in[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(DECRYPT_PATH)) {
                try {
                    reply(ex, 200, decrypt(path.substring(DECRYPT_PATH.length())));
                } catch (IllegalArgumentException e) {
                    reply(ex, 400, "not an encrypted password");
                }
                return;
            }
            if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "unauthorized");
                return;
            }
            String[] parts = path.split("/");
            if (parts.length < 3) {
                reply(ex, 400, "expected <cache>/<key>");
                return;
            }
            String id = parts[parts.length - 2] + "/" + parts[parts.length - 1];
            String method = ex.getRequestMethod();
            if ("GET".equals(method)) {
                Entry entry = entries.get(id);
                if (entry != null && entry.expiresAt < System.currentTimeMillis()) {
                    entries.remove(id, entry);
                    entry = null;
                }
                reply(ex, entry == null ? 404 : 200, entry == null ? "" : entry.value);
            } else if ("POST".equals(method)) {
                long ttl = ttl(ex.getRequestURI().getRawQuery());
                long expiresAt = ttl > 0 ? System.currentTimeMillis() + ttl * 1000 : Long.MAX_VALUE;
                entries.put(id, new Entry(read(ex.getRequestBody()), expiresAt));
                reply(ex, 201, "");
            } else if ("DELETE".equals(method)) {
                reply(ex, entries.remove(id) == null ? 404 : 200, "");
            } else {
                reply(ex, 405, "");
            }
        } finally {
            ex.close();
        }
    }

    private static long ttl(String query) {
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("ttl=")) {
                    return Long.parseLong(param.substring(4));
                }
            }
        }
        return 0;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 2 && "encrypt".equals(args[0])) {
            System.out.println(encrypt(args[1]));
            return;
        }
        if (args.length != 3) {
            System.err.println("usage: ZCacheServer <port> <user> <password> | encrypt <password>");
            System.exit(2);
        }
        ZCacheServer server = new ZCacheServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("zCache stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
