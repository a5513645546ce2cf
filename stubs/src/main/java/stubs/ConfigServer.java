/*
 * STAND-IN for the configuration server, which cannot be had here. It serves, on 127.0.0.1, only
 * what the configuration client (scm-client-impl ThinScmServerProxyImpl) calls, from a data folder:
 *
 *   <data>/<service><scope>/<name>.properties   a properties configuration at that scope level
 *                                               (<data>/<service>/<name>.properties is the root)
 *   <data>/<service><scope>/<class name>.json   typed values: [{"context":{..},"value":{..}}, ..]
 *
 *   GET  /services/{svc}/scopes{scope}/configs/{name}[?ignoreRoot=true]  levels merged root first
 *   POST /services/{svc}/scopes{scope}/tconfigs/{class or batch}?inherit=true
 *   GET  /changes?service=..                    INVALIDATE_CONFIG per file edited while it runs
 *   GET  /services/{svc}/scopes                  every scope folder of the service
 *   GET  /services/{svc}/scopes{scope}/configs   names of the properties files at that scope
 *   POST /telemetry                              kept in memory and printed
 * Answers are wrapped as {"status":"OK","payload":{..}} in application/json.
 *
 * Usage: java -cp <stubs classes and gson> stubs.ConfigServer [port (8090)] [data folder (stubs/scm-data)]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigServer {

    private static final String BATCH = "com.miroro.platform.services.scm.batch";
    private static final long CHANGE_WINDOW_MS = 600_000L;

    private final Gson gson = new Gson();
    private final File data;
    private final HttpServer server;
    private final long started = System.currentTimeMillis();
    private final List<String> telemetry = new CopyOnWriteArrayList<String>();

    public ConfigServer(int port, File data) throws IOException {
        this.data = data;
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

    /**
     * @return the telemetry bodies posted so far
     */
    public List<String> getTelemetry() {
        return telemetry;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (path.equals("/telemetry")) {
                String body = ZCacheServer.read(ex.getRequestBody());
                telemetry.add(body);
                System.out.println("telemetry: " + body);
                reply(ex, 200, null);
            } else if (path.equals("/changes")) {
                changes(ex, params(query, "service"));
            } else if (path.startsWith("/services/")) {
                String rest = path.substring("/services/".length());
                int slash = rest.indexOf("/scopes");
                if (slash < 0) {
                    reply(ex, 404, null);
                    return;
                }
                String service = rest.substring(0, slash);
                String tail = rest.substring(slash + "/scopes".length());
                int configs = tail.lastIndexOf("/configs");
                int tconfigs = tail.lastIndexOf("/tconfigs/");
                if (tail.isEmpty()) {
                    scopes(ex, service);
                } else if (tconfigs >= 0) {
                    typed(ex, service, tail.substring(0, tconfigs), tail.substring(tconfigs + "/tconfigs/".length()));
                } else if (tail.endsWith("/configs")) {
                    configNames(ex, service, tail.substring(0, configs));
                } else if (configs >= 0) {
                    properties(ex, service, tail.substring(0, configs), tail.substring(configs + "/configs/".length()),
                            params(query, "ignoreRoot").contains("true"));
                } else {
                    reply(ex, 404, null);
                }
            } else {
                reply(ex, 404, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    /** The folders of a scope, root first: "/a/b" gives svc, svc/a, svc/a/b. */
    private List<File> levels(String service, String scope) {
        List<File> levels = new ArrayList<File>();
        File dir = new File(data, service);
        levels.add(dir);
        for (String segment : scope.split("/")) {
            if (!segment.isEmpty()) {
                dir = new File(dir, segment);
                levels.add(dir);
            }
        }
        return levels;
    }

    private void properties(HttpExchange ex, String service, String scope, String name, boolean ignoreRoot)
            throws IOException {
        List<File> levels = levels(service, scope);
        Properties merged = new Properties();
        boolean found = false;
        for (File level : ignoreRoot ? levels.subList(1, levels.size()) : levels) {
            File file = new File(level, name + ".properties");
            if (file.isFile()) {
                try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                    merged.load(in);
                }
                found = true;
            }
        }
        if (!found) {
            reply(ex, 404, null);
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("serviceName", service);
        payload.put("scopeName", scope.isEmpty() ? "/" : scope);
        payload.put("configuration", Collections.singletonMap("properties", merged));
        payload.put("existsAtScope", new File(levels.get(levels.size() - 1), name + ".properties").isFile());
        reply(ex, 200, payload);
    }

    private void typed(HttpExchange ex, String service, String scope, String className) throws IOException {
        JsonObject request = JsonParser.parseString(ZCacheServer.read(ex.getRequestBody())).getAsJsonObject().getAsJsonObject("payload");
        JsonObject contexts = request.getAsJsonObject("configContextProperties");
        Map<String, List<Map<String, Object>>> configurations = new LinkedHashMap<String, List<Map<String, Object>>>();
        for (Map.Entry<String, JsonElement> requested : contexts.entrySet()) {
            if (!BATCH.equals(className) && !className.equals(requested.getKey())
                    || typedFiles(service, scope, requested.getKey()).isEmpty()) {
                continue;
            }
            List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
            configurations.put(requested.getKey(), answers);
            for (JsonElement context : requested.getValue().getAsJsonArray()) {
                Map<String, Object> answer = typedValue(service, scope, requested.getKey(), context.getAsJsonObject());
                if (answer != null) {
                    answers.add(answer);
                }
            }
        }
        reply(ex, configurations.isEmpty() ? 404 : 200, Collections.singletonMap("configurations", configurations));
    }

    /** The typed value files of a class, deepest scope level first. */
    private List<File> typedFiles(String service, String scope, String className) {
        List<File> files = new ArrayList<File>();
        for (File level : levels(service, scope)) {
            File file = new File(level, className + ".json");
            if (file.isFile()) {
                files.add(0, file);
            }
        }
        return files;
    }

    /** The stored value for exactly this context, from the deepest scope level that has one. */
    private Map<String, Object> typedValue(String service, String scope, String className, JsonObject context)
            throws IOException {
        for (File file : typedFiles(service, scope, className)) {
            JsonArray entries = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement entry : entries) {
                JsonObject stored = entry.getAsJsonObject();
                if (context.equals(stored.get("context"))) {
                    Map<String, Object> answer = new LinkedHashMap<String, Object>();
                    answer.put("context", context);
                    answer.put("value", stored.get("value").toString());
                    answer.put("scope", "/" + data.toPath().resolve(service).relativize(file.getParentFile().toPath())
                            .toString().replace(File.separatorChar, '/'));
                    return answer;
                }
            }
        }
        return null;
    }

    private void changes(HttpExchange ex, List<String> services) throws IOException {
        long since = Math.max(started, System.currentTimeMillis() - CHANGE_WINDOW_MS);
        List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>();
        for (String service : services) {
            File root = new File(data, service);
            for (File file : files(root)) {
                String name = file.getName();
                if (file.lastModified() <= since || !name.endsWith(".properties")) {
                    continue;
                }
                Map<String, Object> change = new LinkedHashMap<String, Object>();
                change.put("configType", "PROPERTIES");
                change.put("changeType", "EXTERNAL");
                change.put("serviceName", service);
                change.put("configName", name.substring(0, name.length() - ".properties".length()));
                change.put("scope", "/" + root.toPath().relativize(file.getParentFile().toPath()).toString()
                        .replace(File.separatorChar, '/'));
                change.put("version", file.lastModified());
                change.put("action", "INVALIDATE_CONFIG");
                change.put("timestamp", file.lastModified());
                changes.add(change);
            }
        }
        if (changes.isEmpty()) {
            reply(ex, 204, null);
            return;
        }
        reply(ex, 200, Collections.singletonMap("changes", changes));
    }

    private void scopes(HttpExchange ex, String service) throws IOException {
        File root = new File(data, service);
        if (!root.isDirectory()) {
            reply(ex, 404, null);
            return;
        }
        List<String> scopes = new ArrayList<String>();
        scopes.add("/");
        for (File file : files(root)) {
            if (file.isDirectory()) {
                scopes.add("/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
            }
        }
        reply(ex, 200, Collections.singletonMap("scopes", scopes));
    }

    private void configNames(HttpExchange ex, String service, String scope) throws IOException {
        List<File> levels = levels(service, scope);
        File[] files = levels.get(levels.size() - 1).listFiles();
        if (files == null) {
            reply(ex, 404, null);
            return;
        }
        List<Map<String, String>> names = new ArrayList<Map<String, String>>();
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(".properties")) {
                names.add(Collections.singletonMap("name", name.substring(0, name.length() - ".properties".length())));
            }
        }
        reply(ex, 200, Collections.singletonMap("configurations", names));
    }

    /** Every file and folder below root, sorted. */
    private static List<File> files(File root) {
        List<File> all = new ArrayList<File>();
        File[] children = root.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File child : children) {
                all.add(child);
                all.addAll(files(child));
            }
        }
        return all;
    }

    private static List<String> params(String query, String name) {
        List<String> values = new ArrayList<String>();
        if (query != null) {
            for (String param : query.split("&")) {
                int eq = param.indexOf('=');
                if (eq > 0 && param.substring(0, eq).equals(name)) {
                    try {
                        values.add(URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return values;
    }

    private void reply(HttpExchange ex, int status, Object payload) throws IOException {
        byte[] body = new byte[0];
        if (payload != null && status == 200) {
            Map<String, Object> wrapper = new LinkedHashMap<String, Object>();
            wrapper.put("status", "OK");
            wrapper.put("payload", payload);
            body = gson.toJson(wrapper).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File data = new File(args.length > 1 ? args[1] : "stubs/scm-data");
        ConfigServer server = new ConfigServer(port, data);
        System.out.println("configuration-server stand-in listening on 127.0.0.1:" + server.getPort()
                + ", data " + data.getAbsolutePath());
    }
}
