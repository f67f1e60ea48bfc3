// Stands in for the app's REST back end: an in-memory HTTP server on 127.0.0.1, seeded from stubs/server/seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The back end's replacement. Every answer is computed from the request and from the state, which
 * is loaded from the seed file and then changed by the calls (step updates, stock assignments,
 * user updates, subscriptions, published data). All state access is synchronized on one lock.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8642;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    static final long TOKEN_LIFETIME_SECONDS = 3600;
    static final String ERROR_ALREADY_INSTALLED = "TASKS_DEVICE_ALREADY_INSTALLED";
    static final String ERROR_NOT_PROVISIONED = "TASKS_DEVICE_NOT_PROVISIONED";

    private static final String[] USER_FIELDS = {"username", "firstName", "lastName", "email", "phone", "mobile",
            "domain", "entityRoles", "userRoles"};
    private static final String[] UPDATABLE_USER_FIELDS = {"firstName", "lastName", "phone", "mobile", "email"};
    private static final String[] DEVICE_FIELDS = {"deviceId", "deviceType", "configVersion", "softVersion", "lastSeen",
            "networkNumber", "networkOperator", "owner", "deviceOwner", "location", "statuses"};
    private static final String[] ADDRESS_TEXT_FIELDS = {"streetNumber", "street", "complement", "postalCode", "city",
            "region", "country"};
    private static final String[] TASK_INTERNAL_FIELDS = {"assignee"};
    private static final String[] DATA_FIELDS = {"stream", "activity", "timestamp", "value", "sponsor"};

    private final Object mLock = new Object();
    private final Gson mGson = new GsonBuilder()
            .serializeNulls()
            .serializeSpecialFloatingPointValues()
            .disableHtmlEscaping()
            .create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, AccessToken> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private JsonObject mState;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private boolean mVerbose;

    private StubServer(File seedFile) throws IOException {
        mState = loadSeed(seedFile);
    }

    /**
     * Loads the seed and starts listening on 127.0.0.1:port (0 picks a free port, see getPort).
     */
    public static StubServer start(int port, File seedFile) throws IOException {
        StubServer server = new StubServer(seedFile);
        server.listen(port);
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File seed = new File(args.length > 1 ? args[1] : DEFAULT_SEED);
        StubServer server = new StubServer(seed);
        server.mVerbose = true;
        server.listen(port);
        System.out.println("Stub back end listening on http://127.0.0.1:" + server.getPort() + "/ (seed "
                + seed.getPath() + ")");
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * A deep copy of the whole state (seed shape after load, with the changes made by calls), for
     * tests that check what the server holds.
     */
    public JsonObject getStateCopy() {
        synchronized (mLock) {
            return mState.deepCopy();
        }
    }

    private void listen(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.this.handle(exchange);
            }
        });
        mServer.start();
    }

    // Seed loading ====================================================================================================

    private JsonObject loadSeed(File seedFile) throws IOException {
        JsonObject seed;
        try (Reader reader = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = mGson.fromJson(reader, JsonObject.class);
        }
        long now = System.currentTimeMillis();
        JsonObject addresses = obj(seed, "addresses");

        JsonObject defaults = obj(seed, "deviceDefaults");
        for (JsonElement element : arr(seed, "devices")) {
            JsonObject device = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
                if (!device.has(entry.getKey())) {
                    device.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
            device.addProperty("lastSeen", now - (long) (device.remove("lastSeenAgoMinutes").getAsDouble() * 60000L));
            JsonObject location = new JsonObject();
            location.add("address", resolveAddress(addresses, device.remove("address")));
            device.add("location", location);
            for (JsonElement eventElement : arr(device, "events")) {
                JsonObject event = eventElement.getAsJsonObject();
                event.addProperty("date", now - (long) (event.remove("agoHours").getAsDouble() * 3600000L));
                if (!event.has("count")) {
                    event.addProperty("count", 1);
                }
                if (!event.has("critical")) {
                    event.addProperty("critical", false);
                }
            }
        }

        for (JsonElement element : arr(seed, "tasks")) {
            JsonObject task = element.getAsJsonObject();
            task.addProperty("updatedAt", now - (long) (task.remove("updatedAgoHours").getAsDouble() * 3600000L));
            JsonObject asset = obj(task, "asset");
            asset.add("address", resolveAddress(addresses, asset.get("address")));
            JsonArray actions = arr(task, "actions");
            for (int i = 0; i < actions.size(); i++) {
                JsonObject action = actions.get(i).getAsJsonObject();
                action.addProperty("order", i + 1);
                for (String flag : new String[] {"automatic", "error", "finished"}) {
                    if (!action.has(flag)) {
                        action.addProperty(flag, false);
                    }
                }
                if (!action.has("comment")) {
                    action.addProperty("comment", "");
                }
                if (obj(action, "payload") == null) {
                    action.add("payload", new JsonObject());
                }
            }
        }

        for (Map.Entry<String, JsonElement> entry : obj(seed, "data").entrySet()) {
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject value = element.getAsJsonObject();
                long timestamp = now - (long) (value.remove("agoDays").getAsDouble() * 86400000L);
                value.addProperty("timestamp", timestamp - timestamp % 60000L);
                if (!value.has("type")) {
                    value.addProperty("type", "snapshot");
                }
                if (!value.has("granularity")) {
                    value.addProperty("granularity", "manual");
                }
            }
        }
        return seed;
    }

    private static JsonElement resolveAddress(JsonObject addresses, JsonElement key) {
        return obj(addresses, key.getAsString()).deepCopy();
    }

    // HTTP plumbing ===================================================================================================

    private static class AccessToken {
        final String username;
        final long expiresAt;

        AccessToken(String username, long expiresAt) {
            this.username = username;
            this.expiresAt = expiresAt;
        }
    }

    private static class Request {
        String method;
        List<String> segments = new ArrayList<>();
        Map<String, List<String>> query = new HashMap<>();
        Headers headers;
        String body;
    }

    private static class Response {
        final int code;
        final String contentType;
        final byte[] body;

        Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * Thrown by handlers; becomes an HTTP error with a JSON body.
     */
    private static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int code;
        final JsonObject body;

        HttpError(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        Request request = new Request();
        try {
            request.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            request.headers = exchange.getRequestHeaders();
            request.body = readBody(exchange.getRequestBody());
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    request.segments.add(decodePathSegment(segment));
                }
            }
            request.query = parseForm(exchange.getRequestURI().getRawQuery());
            synchronized (mLock) {
                response = route(request);
            }
        } catch (HttpError e) {
            response = json(e.code, e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = json(500, errorBody("server_error", String.valueOf(e)));
        }
        if (mVerbose) {
            System.out.println(request.method + " " + exchange.getRequestURI() + " -> " + response.code);
        }
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        if (response.body == null || response.code == 204) {
            exchange.sendResponseHeaders(response.code, -1);
        } else {
            exchange.sendResponseHeaders(response.code, response.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(response.body);
            out.close();
        }
        exchange.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Decodes %XX escapes only; '+' stays a '+' in a path.
     */
    private static String decodePathSegment(String segment) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c == '%' && i + 2 < segment.length()) {
                try {
                    out.write(Integer.parseInt(segment.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                    // Kept literally.
                }
            }
            byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
            List<String> values = result.get(key);
            if (values == null) {
                values = new ArrayList<>();
                result.put(key, values);
            }
            values.add(value);
        }
        return result;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response json(int code, JsonElement body) {
        return new Response(code, "application/json; charset=utf-8", mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Response text(String body) {
        return new Response(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response noContent() {
        return new Response(204, null, null);
    }

    private static JsonObject errorBody(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return body;
    }

    private static HttpError notFound(String description) {
        return new HttpError(404, errorBody("not_found", description));
    }

    private static HttpError conflict(String code, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", description);
        return new HttpError(409, body);
    }

    /**
     * True when the method is the given one and the path matches the pattern ("*" matches any one
     * segment).
     */
    private static boolean is(Request request, String method, String... pattern) {
        if (!request.method.equals(method) || request.segments.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(request.segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String seg(Request request, int index) {
        return request.segments.get(index);
    }

    private static String param(Request request, String name) {
        List<String> values = request.query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String> params(Request request, String name) {
        List<String> values = new ArrayList<>();
        for (String key : new String[] {name + "[]", name}) {
            if (request.query.containsKey(key)) {
                values.addAll(request.query.get(key));
            }
        }
        return values;
    }

    private JsonObject bodyObject(Request request) {
        return mGson.fromJson(request.body, JsonObject.class);
    }

    /**
     * The user of the bearer token; 401 without a valid, unexpired token.
     */
    private JsonObject auth(Request request) {
        String header = request.headers.getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            AccessToken token = mAccessTokens.get(header.substring(7).trim());
            if (token != null && token.expiresAt > System.currentTimeMillis()) {
                JsonObject user = findUser(token.username);
                if (user != null) {
                    return user;
                }
            }
        }
        throw new HttpError(401, errorBody("unauthorized", "A valid bearer token is required"));
    }

    // Routing =========================================================================================================

    private Response route(Request r) {
        if (is(r, "POST", "oauth", "token")) return oauthToken(r);
        if (is(r, "GET", "version", "*")) return versionFile(seg(r, 1));
        if (is(r, "GET", "qrcode", "decode")) return decodeQrCode(r);

        if (is(r, "GET", "v1", "users", "me")) return json(200, userJson(auth(r)));
        if (is(r, "PUT", "v1", "users", "me")) return updateUser(auth(r), r);
        if (is(r, "GET", "v1", "my-tasks")) return myTasks(auth(r), r);
        if (is(r, "GET", "v1", "tasks", "*")) {
            auth(r);
            return json(200, taskJson(requireTask(seg(r, 2))));
        }
        if (is(r, "PUT", "v1", "tasks", "*", "actions")) {
            auth(r);
            return updateAction(requireTask(seg(r, 2)), r);
        }
        if (is(r, "GET", "v1", "tasks", "*", "parts")) {
            auth(r);
            return taskParts(requireTask(seg(r, 2)));
        }
        if (is(r, "GET", "v1", "task-templates")) {
            auth(r);
            return json(200, arr(mState, "taskTemplates").deepCopy());
        }
        if (is(r, "GET", "v1", "operations")) {
            auth(r);
            return json(200, wrap("operations", arr(mState, "operations").deepCopy()));
        }
        if (is(r, "GET", "v1", "activities")) {
            auth(r);
            return json(200, wrap("activities", arr(mState, "activities").deepCopy()));
        }
        if (is(r, "GET", "v1", "tags")) {
            auth(r);
            return json(200, arr(mState, "tags").deepCopy());
        }
        if (is(r, "POST", "v1", "stock")) {
            auth(r);
            return assignStock(arr(obj(mState, "stock"), "general"), r);
        }
        if (is(r, "POST", "v1", "stock", "aftersales")) {
            auth(r);
            return assignStock(arr(obj(mState, "stock"), "aftersales"), r);
        }
        if (is(r, "GET", "v1", "stock", "*")) {
            auth(r);
            return json(200, operationStock(seg(r, 2)).deepCopy());
        }
        if (is(r, "POST", "v1", "stock", "*")) {
            auth(r);
            return assignStock(operationStock(seg(r, 2)), r);
        }
        if (is(r, "GET", "v1", "notifications", "subscriptions")) return subscriptions(auth(r), r);
        if (is(r, "POST", "v1", "notifications", "email", "subscribe")) return emailSubscription(auth(r), r, true);
        if (is(r, "POST", "v1", "notifications", "email", "unsubscribe")) return emailSubscription(auth(r), r, false);
        if (is(r, "POST", "v1", "notifications", "push", "subscribe")) return pushSubscription(auth(r), r, true);
        if (is(r, "POST", "v1", "notifications", "push", "unsubscribe")) return pushSubscription(auth(r), r, false);
        if (is(r, "POST", "v1", "notifications", "push", "tokens")) return registerPushToken(auth(r), r);
        if (is(r, "GET", "v1", "data", "parts", "*")) {
            auth(r);
            return partData(seg(r, 3), r);
        }
        if (is(r, "POST", "v1", "data", "parts", "*")) return publishPartData(auth(r), seg(r, 3), r);

        if (is(r, "GET", "dm", "v1", "device-types")) {
            auth(r);
            return json(200, arr(mState, "deviceTypes").deepCopy());
        }
        if (is(r, "GET", "dm", "v1", "devices", "search")) {
            auth(r);
            return searchDevices(r);
        }
        if (is(r, "GET", "dm", "v1", "devices", "*", "events")) {
            auth(r);
            return deviceEvents(requireDevice(seg(r, 3)));
        }
        if (is(r, "GET", "dm", "v1", "devices", "*", "linked")) {
            auth(r);
            return linkedDevices(requireDevice(seg(r, 3)));
        }
        if (is(r, "GET", "dm", "v1", "devices", "*", "task")) {
            auth(r);
            return deviceTask(requireDevice(seg(r, 3)));
        }

        throw notFound("No such endpoint");
    }

    // OAuth ===========================================================================================================

    private Response oauthToken(Request r) {
        Map<String, List<String>> form = parseForm(r.body);
        String clientId = first(form, "client_id");
        String clientSecret = first(form, "client_secret");
        JsonObject client = obj(mState, "oauthClient");
        if (clientId == null || !clientId.equals(str(client, "clientId"))
                || clientSecret == null || !clientSecret.equals(str(client, "clientSecret"))) {
            throw new HttpError(401, errorBody("invalid_client", "Unknown client or wrong client secret"));
        }
        String grantType = first(form, "grant_type");
        if ("password".equals(grantType)) {
            JsonObject user = findUser(first(form, "username"));
            String password = first(form, "password");
            if (user == null || password == null || !password.equals(str(user, "password"))) {
                throw new HttpError(400, errorBody("invalid_grant", "Bad credentials"));
            }
            return issueTokens(str(user, "username"));
        } else if ("refresh_token".equals(grantType)) {
            String refreshToken = first(form, "refresh_token");
            String username = refreshToken == null ? null : mRefreshTokens.remove(refreshToken);
            if (username == null || findUser(username) == null) {
                throw new HttpError(400, errorBody("invalid_grant", "Invalid refresh token"));
            }
            return issueTokens(username);
        }
        throw new HttpError(400, errorBody("unsupported_grant_type", "Unsupported grant type: " + grantType));
    }

    private Response issueTokens(String username) {
        String accessToken = randomToken();
        String refreshToken = randomToken();
        mAccessTokens.put(accessToken, new AccessToken(username,
                System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L));
        mRefreshTokens.put(refreshToken, username);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", accessToken);
        body.addProperty("refresh_token", refreshToken);
        body.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        body.addProperty("token_type", "bearer");
        return json(200, body);
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    // Public files ====================================================================================================

    private Response versionFile(String name) {
        if (!"devices.properties".equals(name)) {
            throw notFound("No such version file");
        }
        return text("devices_version_code=" + mState.get("versionCode").getAsInt() + "\n");
    }

    private Response decodeQrCode(Request r) {
        String mapped = str(obj(obj(mState, "qrcode"), "contents"), param(r, "content"));
        if (mapped == null) {
            throw notFound("Unknown QR code content");
        }
        return text(mapped);
    }

    // Users ===========================================================================================================

    private JsonObject findUser(String username) {
        return findBy(arr(mState, "users"), "username", username);
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        for (String field : USER_FIELDS) {
            json.add(field, user.has(field) ? user.get(field).deepCopy() : JsonNull.INSTANCE);
        }
        return json;
    }

    private Response updateUser(JsonObject user, Request r) {
        JsonObject body = bodyObject(r);
        for (String field : UPDATABLE_USER_FIELDS) {
            if (body.has(field)) {
                user.add(field, body.get(field));
            }
        }
        return json(200, userJson(user));
    }

    // Tasks ===========================================================================================================

    private JsonObject findTask(String id) {
        return findBy(arr(mState, "tasks"), "_id", id);
    }

    private JsonObject requireTask(String id) {
        JsonObject task = findTask(id);
        if (task == null) {
            throw notFound("Unknown task " + id);
        }
        return task;
    }

    private static JsonObject taskJson(JsonObject task) {
        JsonObject json = task.deepCopy();
        for (String field : TASK_INTERNAL_FIELDS) {
            json.remove(field);
        }
        return json;
    }

    private Response myTasks(JsonObject user, Request r) {
        String sinceParam = param(r, "since");
        long minUpdatedAt = Long.MIN_VALUE;
        if (sinceParam != null) {
            minUpdatedAt = System.currentTimeMillis() - (long) (Double.parseDouble(sinceParam) * 3600000L);
        }
        String username = str(user, "username");
        List<JsonObject> tasks = new ArrayList<>();
        for (JsonElement element : arr(mState, "tasks")) {
            JsonObject task = element.getAsJsonObject();
            if (username.equals(str(task, "assignee")) && task.get("updatedAt").getAsLong() >= minUpdatedAt) {
                tasks.add(task);
            }
        }
        Collections.sort(tasks, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("updatedAt").getAsLong(), a.get("updatedAt").getAsLong());
            }
        });
        JsonArray result = new JsonArray();
        for (JsonObject task : tasks) {
            result.add(taskJson(task));
        }
        return json(200, wrap("tasks", result));
    }

    /**
     * PUT v1/tasks/{id}/actions: checks the device of a finished install, stores the action at
     * order - 1, advances the step and bumps updatedAt.
     */
    private Response updateAction(JsonObject task, Request r) {
        JsonObject action = bodyObject(r);
        JsonArray actions = arr(task, "actions");
        int index = action.get("order").getAsInt() - 1;
        boolean done = action.get("finished").getAsBoolean() && !action.get("error").getAsBoolean();
        boolean install = "install".equals(str(actions.get(index).getAsJsonObject(), "templateId"));
        JsonObject payload = obj(action, "payload");
        String deviceId = str(payload, "deviceId");
        if (done && install && deviceId != null && !deviceId.isEmpty()) {
            checkInstallable(task, deviceId);
        }

        actions.set(index, action);
        if (done && install) {
            if (deviceId != null && !deviceId.isEmpty()) {
                installDevice(task, deviceId);
                obj(task, "infos").addProperty("deviceId", deviceId);
            }
            // The part or equipment picked on install; the app preselects it when the step is reopened.
            String assetId = str(payload, "assetId");
            if (assetId != null && !assetId.isEmpty()) {
                obj(task, "asset").addProperty("assetId", assetId);
            }
        }
        if (done && index == task.get("step").getAsInt()) {
            task.addProperty("step", index + 1);
        }
        task.addProperty("updatedAt", System.currentTimeMillis());
        return noContent();
    }

    /**
     * A device already installed by this task (marked so, or the task's device) may be saved
     * again; otherwise it must not be installed elsewhere and must be in the stock.
     */
    private void checkInstallable(JsonObject task, String deviceId) {
        String taskId = str(task, "_id");
        JsonObject device = findDevice(deviceId);
        if (taskId.equals(str(device, "taskId")) || deviceId.equals(str(obj(task, "infos"), "deviceId"))) {
            return;
        }
        if (device != null && bool(device, "installed")) {
            throw conflict(ERROR_ALREADY_INSTALLED, "Device " + deviceId + " is already installed");
        }
        String operationId = str(obj(task, "operation"), "_id");
        JsonObject stock = obj(mState, "stock");
        if (!contains(arr(obj(stock, "operations"), operationId), deviceId) && !contains(arr(stock, "general"), deviceId)) {
            throw conflict(ERROR_NOT_PROVISIONED, "Device " + deviceId + " is not in the stock of the operation");
        }
    }

    private void installDevice(JsonObject task, String deviceId) {
        removeFromAllStocks(deviceId);
        JsonObject device = findDevice(deviceId);
        if (device != null) {
            device.addProperty("installed", true);
            device.addProperty("taskId", str(task, "_id"));
        }
    }

    private Response taskParts(JsonObject task) {
        String siteId = str(obj(task, "asset"), "siteId");
        JsonArray parts = siteId == null ? null : arr(obj(mState, "parts"), siteId);
        return json(200, parts == null ? new JsonArray() : parts.deepCopy());
    }

    // Stock ===========================================================================================================

    private JsonArray operationStock(String operationId) {
        JsonArray stock = arr(obj(obj(mState, "stock"), "operations"), operationId);
        if (stock == null) {
            throw notFound("Unknown operation " + operationId);
        }
        return stock;
    }

    private Response assignStock(JsonArray target, Request r) {
        String deviceId = str(bodyObject(r), "deviceId");
        removeFromAllStocks(deviceId);
        target.add(deviceId);
        return noContent();
    }

    private void removeFromAllStocks(String deviceId) {
        JsonObject stock = obj(mState, "stock");
        List<JsonArray> lists = new ArrayList<>();
        lists.add(arr(stock, "general"));
        lists.add(arr(stock, "aftersales"));
        for (Map.Entry<String, JsonElement> entry : obj(stock, "operations").entrySet()) {
            lists.add(entry.getValue().getAsJsonArray());
        }
        for (JsonArray list : lists) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (deviceId.equals(list.get(i).getAsString())) {
                    list.remove(i);
                }
            }
        }
    }

    // Devices =========================================================================================================

    private JsonObject findDevice(String deviceId) {
        return findBy(arr(mState, "devices"), "deviceId", deviceId);
    }

    private JsonObject requireDevice(String deviceId) {
        JsonObject device = findDevice(deviceId);
        if (device == null) {
            throw notFound("Unknown device " + deviceId);
        }
        return device;
    }

    private JsonObject findDeviceType(String fullName) {
        return findBy(arr(mState, "deviceTypes"), "fullName", fullName);
    }

    private static JsonObject deviceJson(JsonObject device) {
        JsonObject json = new JsonObject();
        for (String field : DEVICE_FIELDS) {
            if (device.has(field)) {
                json.add(field, device.get(field).deepCopy());
            }
        }
        return json;
    }

    private static JsonObject deviceList(List<JsonObject> devices, int count) {
        JsonObject json = new JsonObject();
        json.addProperty("count", count);
        JsonArray result = new JsonArray();
        for (JsonObject device : devices) {
            result.add(deviceJson(device));
        }
        json.add("result", result);
        return json;
    }

    /**
     * Every word of the keyword must occur, case-insensitively, in the device id, the type name or
     * label, or one of the address fields. The count is the number of all matches; the result
     * holds at most limit of them.
     */
    private Response searchDevices(Request r) {
        String keyword = param(r, "keyword");
        String[] words = keyword == null ? new String[0] : keyword.trim().toLowerCase(Locale.ROOT).split("\\s+");
        int limit = param(r, "limit") == null ? Integer.MAX_VALUE : Integer.parseInt(param(r, "limit"));
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : arr(mState, "devices")) {
            JsonObject device = element.getAsJsonObject();
            List<String> haystack = new ArrayList<>();
            haystack.add(str(device, "deviceId"));
            haystack.add(str(device, "deviceType"));
            JsonObject type = findDeviceType(str(device, "deviceType"));
            haystack.add(type == null ? null : str(type, "label"));
            JsonObject address = obj(obj(device, "location"), "address");
            for (String field : ADDRESS_TEXT_FIELDS) {
                haystack.add(str(address, field));
            }
            boolean all = true;
            for (String word : words) {
                if (word.isEmpty()) {
                    continue;
                }
                boolean found = false;
                for (String text : haystack) {
                    if (text != null && text.toLowerCase(Locale.ROOT).contains(word)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    all = false;
                    break;
                }
            }
            if (all) {
                matches.add(device);
            }
        }
        return json(200, deviceList(matches.subList(0, Math.min(limit, matches.size())), matches.size()));
    }

    private Response deviceEvents(JsonObject device) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonElement element : arr(device, "events")) {
            events.add(element.getAsJsonObject());
        }
        Collections.sort(events, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong());
            }
        });
        JsonArray result = new JsonArray();
        for (JsonObject event : events) {
            JsonObject json = new JsonObject();
            json.add("type", event.get("type"));
            json.add("date", event.get("date"));
            json.add("count", event.get("count"));
            json.add("critical", event.get("critical"));
            result.add(json);
        }
        return json(200, wrap("result", result));
    }

    /**
     * Links are symmetric: a device lists its own links and every device that links to it.
     */
    private Response linkedDevices(JsonObject device) {
        String deviceId = str(device, "deviceId");
        Set<String> ids = new HashSet<>();
        for (JsonElement element : arr(device, "linked")) {
            ids.add(element.getAsString());
        }
        List<JsonObject> linked = new ArrayList<>();
        for (JsonElement element : arr(mState, "devices")) {
            JsonObject other = element.getAsJsonObject();
            String otherId = str(other, "deviceId");
            if (!otherId.equals(deviceId) && (ids.contains(otherId) || contains(arr(other, "linked"), deviceId))) {
                linked.add(other);
            }
        }
        return json(200, deviceList(linked, linked.size()));
    }

    private Response deviceTask(JsonObject device) {
        JsonObject task = findTask(str(device, "taskId"));
        if (task == null) {
            throw notFound("No task for device " + str(device, "deviceId"));
        }
        return json(200, taskJson(task));
    }

    // Notifications ===================================================================================================

    private Response subscriptions(JsonObject user, Request r) {
        List<String> categories = params(r, "categories");
        JsonArray result = new JsonArray();
        for (JsonElement element : arr(user, "subscriptions")) {
            JsonObject subscription = element.getAsJsonObject();
            if (categories.isEmpty() || categories.contains(str(subscription, "category"))) {
                JsonObject json = new JsonObject();
                json.add("category", subscription.get("category"));
                json.add("emails", subscription.has("emails") ? subscription.get("emails").deepCopy() : JsonNull.INSTANCE);
                json.add("push", subscription.has("push") ? subscription.get("push").deepCopy() : JsonNull.INSTANCE);
                result.add(json);
            }
        }
        return json(200, result);
    }

    private static JsonObject findSubscription(JsonObject user, JsonObject body) {
        return findBy(arr(user, "subscriptions"), "category", str(body, "category"));
    }

    private Response emailSubscription(JsonObject user, Request r, boolean subscribe) {
        JsonObject body = bodyObject(r);
        String email = str(body, "email");
        JsonArray emails = arr(findSubscription(user, body), "emails");
        removeString(emails, email);
        if (subscribe) {
            emails.add(email);
        }
        return noContent();
    }

    private Response pushSubscription(JsonObject user, Request r, boolean subscribe) {
        JsonObject body = bodyObject(r);
        String deviceToken = str(body, "deviceToken");
        JsonArray push = arr(findSubscription(user, body), "push");
        for (int i = push.size() - 1; i >= 0; i--) {
            if (deviceToken.equals(str(push.get(i).getAsJsonObject(), "deviceToken"))) {
                push.remove(i);
            }
        }
        if (subscribe) {
            JsonObject token = new JsonObject();
            token.add("platform", body.get("platform"));
            token.addProperty("deviceToken", deviceToken);
            token.add("gcmToken", body.get("gcmToken"));
            push.add(token);
        }
        return noContent();
    }

    /**
     * Stores the body as sent: {"instanceId", "token", "platform"}.
     */
    private Response registerPushToken(JsonObject user, Request r) {
        arr(user, "pushTokens").add(bodyObject(r));
        return noContent();
    }

    // Part data =======================================================================================================

    private JsonArray partDataList(String partId) {
        JsonObject data = obj(mState, "data");
        JsonArray values = arr(data, partId);
        if (values == null) {
            boolean known = false;
            for (Map.Entry<String, JsonElement> site : obj(mState, "parts").entrySet()) {
                for (JsonElement part : site.getValue().getAsJsonArray()) {
                    if (partId.equals(str(part.getAsJsonObject(), "id"))) {
                        known = true;
                    }
                }
            }
            if (!known) {
                throw notFound("Unknown part " + partId);
            }
            values = new JsonArray();
            data.add(partId, values);
        }
        return values;
    }

    private Response partData(String partId, Request r) {
        JsonArray values = partDataList(partId);
        String type = param(r, "type");
        String granularity = param(r, "granularity");
        List<String> activities = params(r, "activities");
        int limit = param(r, "limit") == null ? 100 : Integer.parseInt(param(r, "limit"));
        int page = param(r, "page") == null ? 1 : Integer.parseInt(param(r, "page"));
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : values) {
            JsonObject value = element.getAsJsonObject();
            if ((type == null || type.equalsIgnoreCase(str(value, "type")))
                    && (granularity == null || granularity.equalsIgnoreCase(str(value, "granularity")))
                    && (activities.isEmpty() || activities.contains(str(value, "activity")))) {
                matches.add(value);
            }
        }
        Collections.sort(matches, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong());
            }
        });
        JsonArray result = new JsonArray();
        long from = (long) (page - 1) * limit;
        for (long i = from; i < Math.min(matches.size(), from + limit); i++) {
            JsonObject value = matches.get((int) i);
            JsonObject json = new JsonObject();
            for (String field : DATA_FIELDS) {
                json.add(field, value.has(field) ? value.get(field).deepCopy() : JsonNull.INSTANCE);
            }
            result.add(json);
        }
        return json(200, result);
    }

    /**
     * Stores the value as sent (its type is read back by the type filter) with stream
     * "human:<username>", sponsor the user's domain and granularity "manual". A value of the same
     * stream, activity and timestamp is replaced.
     */
    private Response publishPartData(JsonObject user, String partId, Request r) {
        JsonArray values = partDataList(partId);
        JsonObject value = bodyObject(r);
        String stream = "human:" + str(user, "username");
        for (int i = values.size() - 1; i >= 0; i--) {
            JsonObject existing = values.get(i).getAsJsonObject();
            if (stream.equals(str(existing, "stream")) && str(value, "activity").equals(str(existing, "activity"))
                    && existing.get("timestamp").getAsLong() == value.get("timestamp").getAsLong()) {
                values.remove(i);
            }
        }
        value.addProperty("stream", stream);
        value.addProperty("sponsor", str(user, "domain"));
        value.addProperty("granularity", "manual");
        values.add(value);
        return noContent();
    }

    // JSON helpers ====================================================================================================

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject json = new JsonObject();
        json.add(key, value);
        return json;
    }

    /**
     * The first object of the array whose key holds the value; null when none does or the value
     * is null.
     */
    private static JsonObject findBy(JsonArray array, String key, String value) {
        if (value != null) {
            for (JsonElement element : array) {
                if (value.equals(str(element.getAsJsonObject(), key))) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject obj(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement element = parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement element = parent.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String str(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement element = parent.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static boolean bool(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                && element.getAsBoolean();
    }

    private static boolean contains(JsonArray array, String value) {
        if (array != null) {
            for (JsonElement element : array) {
                if (element.isJsonPrimitive() && value.equals(element.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void removeString(JsonArray array, String value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).isJsonPrimitive() && value.equalsIgnoreCase(array.get(i).getAsString())) {
                array.remove(i);
            }
        }
    }
}
