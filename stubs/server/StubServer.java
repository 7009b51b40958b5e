// Stands in for the servers the app talks to: the taxi-service API with its platform calls (HTTPS),
// the payment gate (HTTPS) and the push service (HTTPS); adds a plain-HTTP control API for tests.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stub servers on fixed ports of 127.0.0.1 and keeps the requests they were sent.
 * Data files and the TLS keystore are read from the folder named by -Dstubs.dir (default stubs/server).
 */
public final class StubServer {

    public static final int API_PORT = 18443;
    public static final int PAY_PORT = 18444;
    public static final int PUSH_PORT = 18080;
    public static final int CONTROL_PORT = 18081;

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Path DIR = Paths.get(System.getProperty("stubs.dir", "stubs/server"));

    private static final int MAX_RECORDS = 500;
    private static final Deque<JsonObject> sRecords = new ArrayDeque<>();
    private static final Map<String, JsonObject> sPushRegistrations = new LinkedHashMap<>();
    /** Fields that tests changed in a data file's top-level object, by file name, until the next reset. */
    private static final Map<String, JsonObject> sDataChanges = new HashMap<>();

    /** One request as the handlers see it; the query is decoded, a JSON body parsed. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        final String text;
        final JsonObject body;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            try (InputStream in = exchange.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonObject parsed = new JsonObject();
            try {
                JsonElement element = JsonParser.parseString(text);
                if (element.isJsonObject()) {
                    parsed = element.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // not JSON: handlers see an empty body
            }
            body = parsed;
        }

        String q(String name) {
            return query.getOrDefault(name, "");
        }

        String header(String name) {
            return headers.getOrDefault(name.toLowerCase(), "");
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** A reply: HTTP status, body bytes and content type. */
    record Reply(int status, byte[] body, String type) {
        static Reply json(int status, Object body) {
            return new Reply(status, GSON.toJson(body instanceof JsonElement ? (JsonElement) body : GSON.toJsonTree(body))
                    .getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        TaxiApi api = new TaxiApi();
        PayGate pay = new PayGate();
        SSLContext ssl = sslContext();
        serve(https(API_PORT, ssl), "api", api::handle);
        serve(https(PAY_PORT, ssl), "pay", pay::handle);
        serve(https(PUSH_PORT, ssl), "push", StubServer::push);
        serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), CONTROL_PORT), 0), "control",
                req -> control(req, api, pay));
        System.out.println("StubServer ready: api https://localhost:" + API_PORT + "/taxi_caller_api/, pay gate https://localhost:"
                + PAY_PORT + "/, push https://localhost:" + PUSH_PORT + "/api/v1/device_info, control http://127.0.0.1:"
                + CONTROL_PORT + "/control/");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("localhost.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static HttpsServer https(int port, SSLContext ssl) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    /** Runs every request of a server through its handler, one at a time across all servers. */
    private static void serve(HttpServer server, String name, Handler handler) {
        server.createContext("/", exchange -> {
            Req req = null;
            Reply reply;
            try {
                req = new Req(exchange);
                synchronized (StubServer.class) {
                    reply = handler.handle(req);
                }
            } catch (NoSuchElementException e) {
                reply = Reply.json(404, obj("error", e.getMessage()));
            } catch (IllegalArgumentException | IllegalStateException e) {
                reply = Reply.json(409, obj("error", e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.json(500, obj("error", String.valueOf(e)));
            }
            if (req != null && !name.equals("control")) {
                record(name, req, reply);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static synchronized void record(String server, Req req, Reply reply) {
        JsonElement replyJson = null;
        if (reply.type().startsWith("application/json")) {
            replyJson = JsonParser.parseString(new String(reply.body(), StandardCharsets.UTF_8));
        }
        sRecords.addLast(obj("server", server, "method", req.method, "path", req.path, "query", req.query,
                "headers", req.headers, "body", req.text.isEmpty() ? null : req.body, "status", reply.status(), "reply", replyJson));
        if (sRecords.size() > MAX_RECORDS) {
            sRecords.removeFirst();
        }
    }

    /** The push service: device_info registrations by device_id (the app sends its auth token there). */
    private static Reply push(Req req) {
        String prefix = "/api/v1/device_info";
        if (req.method.equals("POST") && req.path.equals(prefix)) {
            sPushRegistrations.put(str(req.body, "device_id"), req.body);
            return Reply.json(200, obj("result", "registered"));
        }
        if (req.method.equals("DELETE") && req.path.startsWith(prefix + "/")) {
            boolean known = sPushRegistrations.remove(req.path.substring(prefix.length() + 1)) != null;
            return Reply.json(known ? 200 : 404, obj("result", known ? "deleted" : "unknown device"));
        }
        throw new NoSuchElementException(req.method + " " + req.path);
    }

    /** The control API that tests call; see StubControl. */
    private static Reply control(Req req, TaxiApi api, PayGate pay) {
        String call = req.method + " " + req.path.replaceFirst("^/control/", "");
        JsonElement result = switch (call) {
            case "GET ping" -> obj("ready", true);
            case "POST reset" -> {
                api.reset();
                pay.reset();
                sRecords.clear();
                sPushRegistrations.clear();
                sDataChanges.clear();
                yield obj("reset", true);
            }
            case "POST data" -> {
                sDataChanges.computeIfAbsent(req.q("file"), f -> new JsonObject());
                req.body.entrySet().forEach(e -> sDataChanges.get(req.q("file")).add(e.getKey(), e.getValue()));
                yield data(req.q("file"));
            }
            case "GET sms" -> obj("phone", req.q("phone"), "code", api.smsCode(req.q("phone")));
            case "POST order" -> api.move(req.body);
            case "GET orders" -> api.orders();
            case "POST paygate" -> pay.set(req.body);
            case "GET paygate" -> pay.state();
            case "GET requests" -> requests(req.q("path"), req.q("server"));
            case "GET push" -> GSON.toJsonTree(sPushRegistrations);
            default -> throw new NoSuchElementException(call);
        };
        return Reply.json(200, result);
    }

    private static synchronized JsonArray requests(String pathPart, String server) {
        JsonArray result = new JsonArray();
        for (JsonObject record : sRecords) {
            if (str(record, "path").contains(pathPart) && (server.isEmpty() || server.equals(str(record, "server")))) {
                result.add(record);
            }
        }
        return result;
    }

    // ---- small JSON and data helpers shared by the handlers ----

    static JsonObject obj(Object... keysAndValues) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            result.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return result;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        return str(o, key).equals("true");
    }

    /** A data file of stubs/server/data, read anew on every call; leading // comment lines are allowed. */
    static JsonElement data(String file) {
        try (Reader reader = Files.newBufferedReader(DIR.resolve("data").resolve(file))) {
            JsonElement data = JsonParser.parseReader(reader);
            JsonObject changes = sDataChanges.get(file);
            if (changes != null) {
                changes.entrySet().forEach(e -> data.getAsJsonObject().add(e.getKey(), e.getValue()));
            }
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data file " + file, e);
        }
    }

    /** A version stamp of a data file that changes with its content (sent as the cache "timestamp"). */
    static long stamp(String file) {
        return Integer.toUnsignedLong(data(file).toString().hashCode()) + 1;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static <T> List<T> firstN(List<T> list, int n) {
        return list.subList(0, Math.max(0, Math.min(n, list.size())));
    }

    private StubServer() {
    }
}
