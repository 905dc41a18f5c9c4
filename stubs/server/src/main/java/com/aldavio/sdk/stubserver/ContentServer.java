// Stand-in for the SDK's content server: a small working server on the JDK's HTTP server.
package com.aldavio.sdk.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one data file of apps, rules and locations on 127.0.0.1, issues and checks device keys,
 * and keeps events and user data in memory.
 *
 * <p>Start: {@code java -cp <classes>:<org.json jar> com.aldavio.sdk.stubserver.ContentServer <port> <dataFile>}
 * (port 0 = any free port; the port is printed), or in-process with {@link #start(int, File)}.
 *
 * <p>Data file (read again on every request, so edits take effect at once):
 * <pre>
 * {"apps": {
 *    "&lt;appGuid&gt;": {
 *      "sdk": { "useLocation": true, "useBackground": true, "disabled": false, "useBluetooth": true, ... },
 *      "activationRules": [ { "startDate": ms, "endDate": ms, "code": 4660, "contentId": 1,
 *                             "contentType": "CARD_CONTENT", "programId": 1, "programParentId": 0,
 *                             "sequenceNumber": 0, "createdDate": ms,
 *                             "fields": { "TITLE": "...", "URL": "{server}/content/bundle.zip" } } ],
 *      "locations": [ { "id": 1, "latitude": 40.7, "longitude": -74.0, "radius": 200,
 *                       "name": "4660|Store", "programId": 1, "startTime": null, "endTime": null } ] } } }
 * </pre>
 * A rule's {@code fields} (and the sdk's {@code defaultContentFields}) may be written as an object;
 * it is sent as the JSON string the SDK expects. In every string, {@code {server}} is replaced with
 * this server's base URL ({@code http://127.0.0.1:<port>}). Files in the {@code content} folder
 * beside the data file are served at {@code GET /content/<name>}.
 *
 * <p>Endpoints: {@code POST /register} (unsigned), {@code GET /config/<lastUpdate>},
 * {@code POST /events}, {@code POST /userData} (signed), {@code GET /events} (unsigned, lists what
 * was stored), {@code GET /content/<name>}.
 *
 * <p>Signing: header {@code X-Signal-Access-Key} names the device's access key and
 * {@code X-Signal-Signature} = lowercase hex MD5 of the UTF-8 bytes of
 * {@code secretKey + METHOD + rawPath[ + "?" + rawQuery] + body} (body "" when there is none).
 * An unknown key or a wrong signature gets 401.
 */
public class ContentServer {

    public static final String HEADER_ACCESS_KEY = "X-Signal-Access-Key";
    public static final String HEADER_SIGNATURE = "X-Signal-Signature";
    public static final String SERVER_PLACEHOLDER = "{server}";

    /** A registered device: its "appGuid:deviceId" and its secret key. */
    private static final class Device {
        final String instanceGuid;
        final String appGuid;
        final String secretKey;

        Device(String instanceGuid, String appGuid, String secretKey) {
            this.instanceGuid = instanceGuid;
            this.appGuid = appGuid;
            this.secretKey = secretKey;
        }
    }

    private final File dataFile;
    private final File contentDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    // All state below is guarded by "this".
    private final Map<String, Device> devicesByAccessKey = new HashMap<>();
    private final Map<String, String> accessKeyByInstance = new HashMap<>();
    private final Map<String, JSONObject> userDataByInstance = new HashMap<>();
    private final JSONArray events = new JSONArray();

    public ContentServer(int port, File dataFile) throws IOException {
        if (!dataFile.isFile()) {
            throw new IOException("No data file: " + dataFile.getAbsolutePath());
        }
        this.dataFile = dataFile.getAbsoluteFile();
        this.contentDir = new File(this.dataFile.getParentFile(), "content");
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Creates and starts a server; port 0 picks a free port. */
    public static ContentServer start(int port, File dataFile) throws IOException {
        ContentServer s = new ContentServer(port, dataFile);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every event stored so far, each as posted plus "device" (the "appGuid:deviceId"). */
    public synchronized JSONArray getEvents() {
        return new JSONArray(events.toString());
    }

    /** The user data stored for a device ("appGuid:deviceId"), empty if none. */
    public synchronized JSONObject getUserData(String instanceGuid) {
        JSONObject data = userDataByInstance.get(instanceGuid);
        return new JSONObject(data == null ? "{}" : data.toString());
    }

    /** Forgets every issued key, so the next signed request of any device gets 401. */
    public synchronized void revokeAllKeys() {
        devicesByAccessKey.clear();
        accessKeyByInstance.clear();
    }

    // ---- request handling ----

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/content/") && method.equals("GET")) {
                serveContent(ex, path.substring("/content/".length()));
            } else if (path.equals("/register") && method.equals("POST")) {
                sendJson(ex, 200, register(body).toString());
            } else if (path.startsWith("/config/") && method.equals("GET")) {
                Device device = authenticate(ex, body);
                sendJson(ex, 200, config(device, ex.getRequestURI().getRawQuery()).toString());
            } else if (path.equals("/events") && method.equals("POST")) {
                Device device = authenticate(ex, body);
                storeEvents(device, body);
                sendJson(ex, 200, "{}");
            } else if (path.equals("/events") && method.equals("GET")) {
                sendJson(ex, 200, getEvents().toString());
            } else if (path.equals("/userData") && method.equals("POST")) {
                Device device = authenticate(ex, body);
                storeUserData(device, body);
                sendJson(ex, 200, "{}");
            } else {
                throw new HttpError(404, "Not found: " + method + " " + path);
            }
        } catch (HttpError e) {
            sendJson(ex, e.status, new JSONObject().put("error", e.getMessage()).toString());
        } catch (JSONException e) {
            // A catch of its own: inside Robolectric the SDK's tests load this class against
            // Android's org.json, where JSONException is a checked exception, not a RuntimeException.
            sendJson(ex, 400, new JSONObject().put("error", "Bad request: " + e.getMessage()).toString());
        } catch (NumberFormatException e) {
            sendJson(ex, 400, new JSONObject().put("error", "Bad request: " + e.getMessage()).toString());
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, new JSONObject().put("error", String.valueOf(e)).toString());
        } finally {
            ex.close();
        }
    }

    private JSONObject register(String body) throws HttpError, IOException {
        String instanceGuid = new JSONObject(body).getString("appInstanceGuid");
        int colon = instanceGuid.indexOf(':');
        String appGuid = colon < 0 ? instanceGuid : instanceGuid.substring(0, colon);
        if (!readApps().has(appGuid)) {
            throw new HttpError(404, "Unknown app guid: " + appGuid);
        }
        String accessKey = randomHex(16);
        String secretKey = randomHex(32);
        synchronized (this) {
            // A device that registers again gets new keys; its old access key stops working.
            String oldKey = accessKeyByInstance.put(instanceGuid, accessKey);
            if (oldKey != null) {
                devicesByAccessKey.remove(oldKey);
            }
            devicesByAccessKey.put(accessKey, new Device(instanceGuid, appGuid, secretKey));
        }
        return new JSONObject().put("accessKey", accessKey).put("secretKey", secretKey);
    }

    private Device authenticate(HttpExchange ex, String body) throws HttpError {
        String accessKey = ex.getRequestHeaders().getFirst(HEADER_ACCESS_KEY);
        String signature = ex.getRequestHeaders().getFirst(HEADER_SIGNATURE);
        Device device;
        synchronized (this) {
            device = accessKey == null ? null : devicesByAccessKey.get(accessKey);
        }
        if (device == null) {
            throw new HttpError(401, "Unknown access key");
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        String pathAndQuery = ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery);
        String expected = sign(device.secretKey, ex.getRequestMethod(), pathAndQuery, body);
        if (!expected.equalsIgnoreCase(signature == null ? "" : signature)) {
            throw new HttpError(401, "Bad signature");
        }
        return device;
    }

    /** The signature a request must carry: lowercase hex MD5 of secretKey + method + pathAndQuery + body. */
    public static String sign(String secretKey, String method, String pathAndQuery, String body) {
        String text = secretKey + method + pathAndQuery + (body == null ? "" : body);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject config(Device device, String rawQuery) throws HttpError, IOException {
        JSONObject app = readApps().optJSONObject(device.appGuid);
        if (app == null) {
            throw new HttpError(404, "App no longer in the data file: " + device.appGuid);
        }
        app = (JSONObject) substitute(app);

        JSONObject sdk = app.optJSONObject("sdk");
        sdk = sdk == null ? new JSONObject() : sdk;
        sdk.put("developerMode", true); // this server grants no deployment licence
        stringifyField(sdk, "defaultContentFields");

        JSONArray rules = app.optJSONArray("activationRules");
        rules = rules == null ? new JSONArray() : rules;
        for (int i = 0; i < rules.length(); i++) {
            stringifyField(rules.getJSONObject(i), "fields");
        }

        JSONArray locations = app.optJSONArray("locations");
        locations = locations == null ? new JSONArray() : locations;
        Map<String, String> query = parseQuery(rawQuery);
        if (query.containsKey("latitude") && query.containsKey("longitude")) {
            locations = nearest(locations,
                    Double.parseDouble(query.get("latitude")),
                    Double.parseDouble(query.get("longitude")),
                    query.containsKey("maxLocations") ? Integer.parseInt(query.get("maxLocations")) : Integer.MAX_VALUE);
        }

        JSONObject result = new JSONObject();
        result.put("sdk", sdk);
        result.put("activationRules", rules);
        result.put("locations", locations);
        result.put("customerTags", getUserData(device.instanceGuid));
        result.put("createdDate", dataFile.lastModified());
        return result;
    }

    private static void stringifyField(JSONObject o, String key) {
        Object v = o.opt(key);
        if (v instanceof JSONObject || v instanceof JSONArray) {
            o.put(key, v.toString());
        }
    }

    /** The locations sorted nearest first by great-circle distance, at most max of them. */
    private static JSONArray nearest(JSONArray locations, double lat, double lon, int max) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++) {
            list.add(locations.getJSONObject(i));
        }
        list.sort((a, b) -> Double.compare(
                distanceMetres(lat, lon, a.getDouble("latitude"), a.getDouble("longitude")),
                distanceMetres(lat, lon, b.getDouble("latitude"), b.getDouble("longitude"))));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && i < max; i++) {
            out.put(list.get(i));
        }
        return out;
    }

    static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private synchronized void storeEvents(Device device, String body) {
        JSONArray posted = new JSONArray(body);
        for (int i = 0; i < posted.length(); i++) {
            JSONObject event = new JSONObject(posted.getJSONObject(i).toString());
            event.put("device", device.instanceGuid);
            events.put(event);
        }
    }

    private synchronized void storeUserData(Device device, String body) {
        JSONObject posted = new JSONObject(body);
        JSONObject data = userDataByInstance.computeIfAbsent(device.instanceGuid, k -> new JSONObject());
        for (String key : posted.keySet()) {
            data.put(key, posted.get(key));
        }
    }

    private void serveContent(HttpExchange ex, String rawName) throws IOException, HttpError {
        String name = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
        File root = contentDir.getCanonicalFile();
        File file = new File(root, name).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            throw new HttpError(404, "No content: " + rawName);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    // ---- helpers ----

    private JSONObject readApps() throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONObject apps = new JSONObject(text).optJSONObject("apps");
        return apps == null ? new JSONObject() : apps;
    }

    /** A copy of the value with {server} in every string replaced by the base URL. */
    private Object substitute(Object value) {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            JSONObject out = new JSONObject();
            for (String key : in.keySet()) {
                out.put(key, substitute(in.get(key)));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.put(substitute(in.get(i)));
            }
            return out;
        }
        if (value instanceof String) {
            return ((String) value).replace(SERVER_PLACEHOLDER, getBaseUrl());
        }
        return value;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(key, value); // repeated keys (beaconTag) keep the first; none is used here
        }
        return params;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ContentServer <port> <dataFile>   (port 0 = any free port)");
            System.exit(2);
        }
        ContentServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ContentServer listening on port " + s.getPort() + " (" + s.getBaseUrl() + "), data "
                + s.dataFile);
        System.out.flush();
        Thread.currentThread().join(); // serve until killed
    }
}
