// Stand-in of the vendor cloud for local runs and tests: the REST calls the SDK makes.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST account/register, account/login, account/update, account/logoff, account/delete and
 * device/upgrade/check.
 *
 * Request:  {"requestId": "...", "inputs": [{"intent": "LOGIN", "payload": {...}}]}
 * Reply:    {"payload": {"commands": [{"status": "SUCCESS", ...}]}}
 * Refusal:  {"payload": {"commands": [{"status": "ERROR", "errorCode": "PasswordError"}]}}
 *
 * Every call needs a valid `signature` header (see Signature); without one the answer is the
 * refusal envelope with errorCode AuthFail (HTTP 200, so the SDK reports FinishStates.AuthFail
 * rather than a transport error).
 */
final class RestApi {

    private interface Call {
        JsonObject run(JsonObject payload) throws CloudError;
    }

    private static final class Route {
        final String intent;
        final Call call;

        Route(String intent, Call call) {
            this.intent = intent;
            this.call = call;
        }
    }

    private final Signature signature;
    private final Accounts accounts;
    private final Firmware firmware;
    private final String replyHost;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    RestApi(Signature signature, Accounts accounts, Firmware firmware, String replyHost) {
        this.signature = signature;
        this.accounts = accounts;
        this.firmware = firmware;
        this.replyHost = replyHost;
        routes.put("/account/register", new Route("REGISTER", this::register));
        routes.put("/account/login", new Route("LOGIN", this::login));
        routes.put("/account/update", new Route("UPDATE", this::update));
        routes.put("/account/logoff", new Route("LOGOFF", this::logoff));
        routes.put("/account/delete", new Route("DELETE", this::delete));
        routes.put("/device/upgrade/check", new Route("CHECK", this::checkUpgrade));
    }

    boolean handles(String path) {
        return routes.containsKey(path);
    }

    void handle(HttpExchange ex, String path) throws IOException {
        Route route = routes.get(path);
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Allow", "POST");
            Json.sendText(ex, 405, "use POST");
            return;
        }
        byte[] body = Json.readBody(ex);
        JsonObject request = null;
        try {
            JsonElement parsed = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) {
                request = parsed.getAsJsonObject();
            }
        } catch (JsonParseException | IllegalStateException e) {
            request = null;
        }

        String intent = null;
        JsonObject command;
        try {
            String refusal = signature.check(ex.getRequestHeaders().getFirst("signature"));
            if (refusal != null) {
                throw new CloudError("AuthFail", refusal);
            }
            if (request == null) {
                throw new CloudError("ParamsError", "the body is not a JSON object");
            }
            JsonObject input = firstInput(request);
            intent = Json.str(input, "intent");
            if (!route.intent.equals(intent)) {
                throw new CloudError("ParamsError", path + " wants intent " + route.intent + ", got " + intent);
            }
            JsonElement p = input.get("payload");
            JsonObject payload = p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
            command = new JsonObject();
            command.addProperty("status", "SUCCESS");
            JsonObject result = route.call.run(payload);
            for (Map.Entry<String, JsonElement> e : result.entrySet()) {
                command.add(e.getKey(), e.getValue());
            }
            log(path, intent, "SUCCESS", null);
        } catch (CloudError e) {
            command = new JsonObject();
            command.addProperty("status", "ERROR");
            command.addProperty("errorCode", e.code());
            log(path, intent, e.code(), e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            command = new JsonObject();
            command.addProperty("status", "ERROR");
            command.addProperty("errorCode", "ServerError");
            log(path, intent, "ServerError", String.valueOf(e));
        }

        JsonArray commands = new JsonArray();
        commands.add(command);
        JsonObject payload = new JsonObject();
        payload.add("commands", commands);
        JsonObject reply = new JsonObject();
        reply.add("payload", payload);
        Json.sendJson(ex, 200, reply);
    }

    private static JsonObject firstInput(JsonObject request) throws CloudError {
        JsonElement inputs = request.get("inputs");
        if (inputs == null || !inputs.isJsonArray() || inputs.getAsJsonArray().size() == 0
                || !inputs.getAsJsonArray().get(0).isJsonObject()) {
            throw new CloudError("ParamsError", "no inputs[0] object");
        }
        return inputs.getAsJsonArray().get(0).getAsJsonObject();
    }

    // ---- account calls ----

    private JsonObject register(JsonObject p) throws CloudError {
        String[] kindAndName = accountOf(p);
        accounts.register(kindAndName[0], kindAndName[1],
                Json.str(p, "password"), Json.str(p, "locale"));
        return new JsonObject();
    }

    private JsonObject login(JsonObject p) throws CloudError {
        Accounts.Account a;
        String token;
        if (Accounts.USERID.equals(Json.str(p, "type"))) {
            // autoLogin: the stored 16-digit user id and the token it got at its last login
            a = accounts.byUserId(Json.str(p, "userId"));
            token = Json.str(p, "token");
            accounts.useToken(a, token);
        } else {
            a = locate(p);
            accounts.checkPassword(a, Json.str(p, "password"));
            token = accounts.issueToken(a);
        }
        JsonObject r = new JsonObject();
        r.addProperty("token", token);
        r.addProperty("userId", a.userId);
        r.addProperty("groupId", a.groupId);
        r.addProperty("groupPassword", a.groupPassword);
        JsonObject mesh = new JsonObject();
        mesh.addProperty("meshName", a.meshName);
        mesh.addProperty("meshPassword", a.meshPassword);
        r.add("mesh", mesh);
        JsonObject sigMesh = new JsonObject();
        sigMesh.addProperty("netKey", a.netKey);
        sigMesh.addProperty("appKey", a.appKey);
        r.add("sigMesh", sigMesh);
        r.addProperty("locale", a.locale);
        r.addProperty("host", replyHost);
        return r;
    }

    private JsonObject update(JsonObject p) throws CloudError {
        Accounts.Account a = locate(p);
        accounts.checkPassword(a, Json.str(p, "password"));
        accounts.setPassword(a, Json.str(p, "newPassword"));
        return new JsonObject();
    }

    private JsonObject logoff(JsonObject p) throws CloudError {
        Accounts.Account a = locate(p);
        accounts.checkPassword(a, Json.str(p, "password"));
        accounts.logoff(a);
        return new JsonObject();
    }

    private JsonObject delete(JsonObject p) throws CloudError {
        Accounts.Account a = locate(p);
        accounts.checkPassword(a, Json.str(p, "password"));
        accounts.delete(a);
        return new JsonObject();
    }

    /** The account a payload names: by username, mobile or email, or by its token. */
    private Accounts.Account locate(JsonObject p) throws CloudError {
        String[] kindAndName = accountOf(p);
        if (kindAndName[0] == null) {
            // a 16-digit account sends no name field for update, logoff and delete
            Accounts.Account byToken = accounts.byToken(Json.str(p, "token"));
            if (byToken != null) {
                return byToken;
            }
            throw new CloudError("ParamsError", "the payload names no account");
        }
        return accounts.find(kindAndName[0], kindAndName[1]);
    }

    /**
     * {kind, name} from whichever of username, mobile, email is filled (the SDK fills at most
     * one). {null, null} when none is.
     */
    private static String[] accountOf(JsonObject p) {
        for (String kind : new String[] {Accounts.USERNAME, Accounts.MOBILE, Accounts.EMAIL}) {
            String name = Json.str(p, fieldOf(kind));
            if (name != null) {
                return new String[] {kind, name};
            }
        }
        return new String[] {null, null};
    }

    private static String fieldOf(String kind) {
        switch (kind) {
            case Accounts.USERNAME:
                return "username";
            case Accounts.MOBILE:
                return "mobile";
            default:
                return "email";
        }
    }

    // ---- firmware check ----

    /**
     * payload.payloadList: [{sessionId, manufacturerId, modelId, hwModel, swVersion}].
     * Answers otaCheckResultList with one entry per sessionId: {sessionId, newVersion, url,
     * urlBundles?, description} when the catalogue has a newer version, else {sessionId} alone,
     * which the SDK's CheckOtaAvailableTask drops (no newVersion, no url), so that device gets
     * no result: the no-upgrade answer.
     */
    private JsonObject checkUpgrade(JsonObject p) throws CloudError {
        JsonElement list = p.get("payloadList");
        if (list == null || !list.isJsonArray()) {
            throw new CloudError("ParamsError", "no payloadList");
        }
        JsonArray results = new JsonArray();
        for (JsonElement el : list.getAsJsonArray()) {
            if (!el.isJsonObject()) {
                throw new CloudError("ParamsError", "payloadList holds a non-object");
            }
            JsonObject item = el.getAsJsonObject();
            String sessionId = Json.str(item, "sessionId");
            if (sessionId == null) {
                throw new CloudError("ParamsError", "payloadList entry without sessionId");
            }
            String manufacturer = Json.str(item, "manufacturerId");
            String current = Json.str(item, "swVersion");
            Firmware.Entry e = firmware.newest(manufacturer,
                    Json.str(item, "modelId"), Json.str(item, "hwModel"));
            JsonObject r = new JsonObject();
            r.addProperty("sessionId", sessionId);
            if (e != null && Firmware.isNewer(e.version, current)) {
                r.addProperty("newVersion", e.version);
                r.addProperty("url", firmware.urlOf(e.file));
                if (e.bundles != null) {
                    JsonArray bundles = new JsonArray();
                    for (Firmware.Bundle b : e.bundles) {
                        JsonObject o = new JsonObject();
                        o.addProperty("tag", b.tag);
                        o.addProperty("url", firmware.urlOf(b.file));
                        bundles.add(o);
                    }
                    r.add("urlBundles", bundles);
                }
                r.addProperty("description", e.description);
            }
            results.add(r);
        }
        JsonObject reply = new JsonObject();
        reply.add("otaCheckResultList", results);
        return reply;
    }

    private static void log(String path, String intent, String outcome, String detail) {
        System.out.println("cloud: POST " + path + " " + intent + " -> " + outcome
                + (detail == null ? "" : " (" + detail + ")"));
    }
}
