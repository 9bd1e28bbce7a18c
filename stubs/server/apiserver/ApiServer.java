// Replacement for the app's API server (the real one cannot be reached from here): a small HTTP server on
// 127.0.0.1 that answers the app's form POSTs to /api, named by their "method" field. Its state lives in
// memory, seeded from data.json beside this file.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    private final HttpServer server;
    private final JsonArray accounts;
    private final JsonArray recordings;
    private final Set<Integer> sessions = new HashSet<>();
    private final Map<String, JsonObject> shareLinks = new HashMap<>();
    private final List<JsonObject> historyRequests = new ArrayList<>();
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    /** Loads the data file (the "stub.data" property, else stubs/server/data.json) and listens on 127.0.0.1:port (0: any free port). */
    public ApiServer(int port) throws IOException {
        String path = System.getProperty("stub.data", "../stubs/server/data.json");
        JsonObject data;
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        accounts = data.getAsJsonArray("accounts");
        recordings = data.getAsJsonArray("recordings");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The methods called so far, in order. */
    public List<String> calls() {
        List<String> methods = new ArrayList<>();
        for (Map<String, String> request : new ArrayList<>(requests)) methods.add(request.get("method"));
        return methods;
    }

    /** The fields of the latest call of a method, or null. */
    public Map<String, String> lastRequest(String method) {
        Map<String, String> last = null;
        for (Map<String, String> request : new ArrayList<>(requests)) if (method.equals(request.get("method"))) last = request;
        return last;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server at " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String method = form.getOrDefault("method", "");
        requests.add(form);
        JsonObject answer;
        synchronized (this) {
            answer = answer(method, form);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String method, Map<String, String> form) {
        switch (method) {
            case "doLogin": return form.containsKey("domain") ? login(form) : recheckLogin(form);
            case "doLogout": return logout(form);
            case "getTrakZeeFilterData": return filterData(form);
            case "setMobilesetting": return mobileSetting(form);
            case "changePassword": return changePassword(form);
            case "getShareLocation": return shareLocation(form);
            case "setStreamingStatus": return streamingStatus(form);
            case "getVideoHistoryFileList": return videoHistoryFileList(form);
            default: return failure("Unknown method " + method);
        }
    }

    private static JsonObject success(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCESS");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "FAILURE");
        answer.addProperty("message", message);
        return answer;
    }

    private JsonObject account(String field, String value) {
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (value != null && value.equals(text(account, field))) return account;
        }
        return null;
    }

    private JsonObject accountOfUser(Map<String, String> form) {
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (String.valueOf(account.getAsJsonObject("user").get("userId").getAsInt()).equals(form.get("user_id"))) return account;
        }
        return null;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The account's language fields, as every login answer carries them. */
    private static JsonObject withLanguage(JsonObject answer, JsonObject account) {
        for (String field : new String[]{"language", "lngCode", "localeVariant"}) {
            if (account != null && account.has(field)) answer.add(field, account.get(field));
        }
        return answer;
    }

    /** The splash screen's sign-in: domain, login and password. */
    private JsonObject login(Map<String, String> form) {
        JsonObject account = account("login", form.get("login"));
        if (account == null || !form.get("domain").equals(text(account, "domain"))
                || !form.get("password").equals(text(account, "password"))) {
            JsonObject refused = failure("Invalid domain, login or password");
            refused.addProperty("wrngMsg", "Invalid domain, login or password");
            return refused;
        }
        JsonObject user = account.getAsJsonObject("user");
        sessions.add(user.get("userId").getAsInt());
        JsonArray users = new JsonArray();
        users.add(user);
        JsonObject answer = withLanguage(success(users), account);
        if (account.has("wrngMsg")) answer.add("wrngMsg", account.get("wrngMsg"));
        return answer;
    }

    /** The main screen's check that the stored user name and password are still accepted. */
    private JsonObject recheckLogin(Map<String, String> form) {
        JsonObject account = null;
        for (JsonElement element : accounts) {
            JsonObject candidate = element.getAsJsonObject();
            if (text(candidate.getAsJsonObject("user"), "userName").equals(form.get("user_name"))) account = candidate;
        }
        boolean accepted = account != null && text(account, "password").equals(form.get("password"));
        return withLanguage(accepted ? success(null) : failure("Login is no longer valid"), account);
    }

    private JsonObject logout(Map<String, String> form) {
        JsonObject account = accountOfUser(form);
        if (account == null) return failure("Unknown user");
        sessions.remove(account.getAsJsonObject("user").get("userId").getAsInt());
        return success(null);
    }

    private JsonObject filterData(Map<String, String> form) {
        JsonObject account = accountOfUser(form);
        return account == null ? failure("Unknown user") : success(account.get("filterData"));
    }

    private JsonObject mobileSetting(Map<String, String> form) {
        JsonObject account = accountOfUser(form);
        if (account == null) return failure("Unknown user");
        account.addProperty(form.get("param"), form.get("value"));
        return success(null);
    }

    private JsonObject changePassword(Map<String, String> form) {
        JsonObject account = accountOfUser(form);
        if (account == null) return failure("Unknown user");
        if (!text(account, "password").equals(form.get("old_password"))) return failure("Old password is incorrect");
        account.addProperty("password", form.get("new_password"));
        JsonObject answer = success(null);
        answer.addProperty("message", "Password changed");
        return answer;
    }

    private JsonObject shareLocation(Map<String, String> form) {
        JsonObject account = accountOfUser(form);
        if (account == null) return failure("Unknown user");
        JsonObject vehicle = null;
        for (JsonElement element : account.getAsJsonArray("vehicles")) {
            JsonObject candidate = element.getAsJsonObject();
            if (String.valueOf(candidate.get("vehicleId").getAsInt()).equals(form.get("vehicle_id"))
                    && text(candidate, "imei").equals(form.get("imei"))) vehicle = candidate;
        }
        if (vehicle == null) return failure("Vehicle not found");
        String token = Integer.toHexString((form.get("imei") + form.get("validity") + shareLinks.size()).hashCode());
        JsonObject link = new JsonObject();
        link.add("vehicle", vehicle);
        link.addProperty("validity", form.get("validity"));
        link.addProperty("coordinates", form.get("coordinates"));
        shareLinks.put(token, link);
        JsonObject data = new JsonObject();
        data.addProperty("SMS", form.get("mobile").isEmpty() ? "--" : form.get("mobile"));
        data.addProperty("EMAIL", form.get("email").isEmpty() ? "--" : form.get("email"));
        data.addProperty("share_link", url() + "share/" + token);
        return success(data);
    }

    private JsonObject streamingStatus(Map<String, String> form) {
        if ("history_list".equals(form.get("type"))) {
            JsonObject request = new JsonObject();
            for (String field : new String[]{"imei", "channel", "from_time", "to_time"}) request.addProperty(field, form.get(field));
            historyRequests.add(request);
            JsonObject data = new JsonObject();
            data.addProperty("REQUEST_ID", historyRequests.size());
            return success(data);
        }
        for (JsonElement element : recordings) {
            JsonObject recording = element.getAsJsonObject();
            if (text(recording, "imei").equals(form.get("imei"))
                    && recording.get("channel_id").getAsInt() == Integer.parseInt(form.get("channel"))
                    && text(recording, "from_time").equals(form.get("from_time"))
                    && text(recording, "to_time").equals(form.get("to_time"))) return success(new JsonObject());
        }
        return failure("Recording not found");
    }

    private JsonObject videoHistoryFileList(Map<String, String> form) {
        int requestId = Integer.parseInt(form.get("request_id"));
        if (requestId < 1 || requestId > historyRequests.size()) return failure("Unknown request");
        JsonObject request = historyRequests.get(requestId - 1);
        long from = Long.parseLong(text(request, "from_time"));
        long to = Long.parseLong(text(request, "to_time"));
        JsonArray files = new JsonArray();
        for (JsonElement element : recordings) {
            JsonObject recording = element.getAsJsonObject();
            if (text(recording, "imei").equals(text(request, "imei"))
                    && recording.get("channel_id").getAsInt() == Integer.parseInt(text(request, "channel"))
                    && recording.get("from_time").getAsLong() >= from && recording.get("to_time").getAsLong() <= to) {
                JsonObject file = recording.deepCopy();
                file.remove("imei");
                files.add(file);
            }
        }
        JsonObject data = new JsonObject();
        data.add("FILE_LIST", files);
        return success(data);
    }
}
