// The vendor cloud's stand-in for local runs and tests: its MQTT side. It joins the broker
// (Debian's mosquitto, stubs/mosquitto.conf) as a client, takes the app's requests on Server/...,
// keeps each account group's devices, plays the Wi-Fi devices behind the cloud and answers on Cloud/...
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static cloud.CloudDevices.arr;
import static cloud.CloudDevices.obj;
import static cloud.CloudDevices.str;

/**
 * The protocol, as the SDK's ext.mqtt speaks it. The app publishes InputBean JSON
 * ({requestId, routingKey, inputs:[{intent, payload}]}) to "Server" (SYNC), "Server/Grp_G/U" and
 * "Server/Dev_D/U" (QUERY, EXECUTE), "Server/Grp_G/App" (REFRESH, DELETE); its routingKey
 * "Telbevan/App_A/U[/compressed]" names the app A and user U. Replies are OutputBean JSON
 * ({requestId, intent, payload:{commands:[{status, ids}], devices}}) on "Cloud/App_A/U", SYNC
 * gzip + Base64 on "Cloud/App_A/U/compressed" (the SDK always asks so); device pushes (UPDATE,
 * OTA_UPGRADE) go to every app of the group on "Cloud/Grp_G/App". Replies never carry a
 * routingKey: the app drops messages that carry its own. All work runs on one thread, in arrival
 * order.
 *
 * System property: cloud.seed (JSON file {"devices":[...]}, each group's starting devices).
 */
public class CloudMqtt {
    private static final String CLIENT_ID = "Cloud_stand_in";
    private static final Gson GSON = new Gson();

    private final String brokerUri;
    private final Accounts accounts;
    private final Firmware firmware;
    private final JsonArray seed;
    private final long otaStepMs = 200L;
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "cloud-mqtt"));
    private final Map<String, CloudDevices> groups = new HashMap<>();
    private final Map<String, String> groupOfUser = new HashMap<>();
    private final Map<String, Ota> otas = new HashMap<>();
    private MqttClient client;

    /** Where the app's request came from: user and app (from the routingKey), topic's second level. */
    private record Caller(String userId, String appId, String target) {
        static Caller of(String topic, String routingKey) {
            String[] t = topic.split("/");
            String target = t.length > 1 ? t[1] : "";
            String user = null;
            String app = null;
            String[] r = routingKey.split("/");
            if (r.length >= 3 && r[1].startsWith("App_")) {
                app = r[1].substring(4);
                user = r[2];
            }
            return new Caller(user, app, target);
        }
    }

    /** A device's firmware upgrade: the version it fetched (DownloadOtaFile) and whether it is busy. */
    private static final class Ota {
        String version;
        boolean downloaded;
        boolean busy;
    }

    /** firmware: the catalogue OTA versions come from. */
    public CloudMqtt(String brokerUri, Accounts accounts, Firmware firmware) {
        this.brokerUri = brokerUri;
        this.accounts = accounts;
        this.firmware = firmware;
        this.seed = loadSeed(System.getProperty("cloud.seed"));
        accounts.addListener(userId -> worker.execute(() -> forget(userId)));
    }

    /** A deleted account's group goes with it, devices and upgrades included. */
    private void forget(String userId) {
        String groupId = groupOfUser.remove(userId);
        if (groupId == null) return;
        groups.remove(groupId);
        otas.keySet().removeIf(k -> k.startsWith(groupId + "/"));
        log("account " + userId + " deleted, group " + groupId + " forgotten");
    }

    /** Joins the broker (stubs/start has it listening already); paho reconnects after a loss. */
    public void start() {
        try {
            client = new MqttClient(brokerUri, CLIENT_ID, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException("MQTT broker " + brokerUri + ": " + e.getMessage(), e);
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (reconnect) worker.execute(CloudMqtt.this::subscribe);
            }

            @Override
            public void connectionLost(Throwable cause) {
                log("lost the broker (" + cause + "), reconnecting");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                byte[] payload = message.getPayload();
                worker.execute(() -> handle(topic, payload));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        if (!connect()) {
            throw new IllegalStateException("MQTT broker " + brokerUri + " not reachable");
        }
    }

    private boolean connect() {
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            options.setKeepAliveInterval(30);
            client.connect(options);
            subscribe();
            log("joined " + brokerUri + " as " + CLIENT_ID);
            return true;
        } catch (MqttException e) {
            return false;
        }
    }

    private void subscribe() {
        try {
            client.subscribe(new String[]{"Server/#", "Server"}, new int[]{1, 1});
        } catch (MqttException e) {
            log("subscribe failed: " + e);
        }
    }

    // ---- requests ----

    private void handle(String topic, byte[] body) {
        JsonObject in;
        try {
            JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            in = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            in = null;
        }
        if (in == null || !in.has("inputs")) {
            log("in  " + topic + ": not an InputBean, dropped");
            return;
        }
        String requestId = str(in, "requestId");
        Caller caller = Caller.of(topic, str(in, "routingKey"));
        for (JsonElement element : arr(in, "inputs")) {
            JsonObject input = element.isJsonObject() ? element.getAsJsonObject() : null;
            String intent = String.valueOf(str(input, "intent"));
            JsonObject payload = obj(input, "payload") != null ? obj(input, "payload") : new JsonObject();
            log("in  " + topic + " " + intent + " requestId=" + requestId);
            String groupId = groupOf(caller.userId());
            if (groupId == null) {
                log("    no account group for user " + caller.userId() + ", dropped");
                continue;
            }
            CloudDevices devices = groups.computeIfAbsent(groupId, g -> new CloudDevices(g, seed));
            try {
                switch (intent) {
                    case "SYNC" -> sync(caller, devices, requestId);
                    case "QUERY" -> query(caller, devices, requestId);
                    case "REFRESH" -> refresh(caller, devices, requestId, payload);
                    case "DELETE" -> delete(caller, devices, requestId, payload);
                    case "EXECUTE" -> execute(caller, devices, requestId, payload);
                    default -> log("    intent " + intent + " is not the cloud's, dropped");
                }
            } catch (RuntimeException e) {
                log("    failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** The account's group, remembered so that a deleted account's group can be forgotten. */
    private String groupOf(String userId) {
        String group = accounts.groupIdOf(userId);
        if (group != null) groupOfUser.put(userId, group);
        return group;
    }

    private void sync(Caller caller, CloudDevices devices, String requestId) {
        JsonArray list = new JsonArray();
        List<String> ids = new ArrayList<>();
        for (JsonObject d : devices.all()) {
            list.add(d);
            ids.add(str(d, "deviceId"));
        }
        JsonObject payload = new JsonObject();
        payload.add("commands", commands(ids, Map.of()));
        payload.add("devices", list);
        publish(replyTopic(caller) + "/compressed", output("SYNC", requestId, payload), true);
    }

    /** The device or group the topic names ("Dev_D" or "Grp_G"). */
    private void query(Caller caller, CloudDevices devices, String requestId) {
        List<String> asked = List.of(caller.target().substring(4));
        Map<String, JsonObject> found = new LinkedHashMap<>();
        Map<String, List<String>> refused = new LinkedHashMap<>();
        for (String id : asked) {
            try {
                List<JsonObject> targets = devices.targetsOf(id);
                if (targets == null) throw new CloudError("DeviceNotFound", id + " is unknown");
                for (JsonObject t : targets) found.put(str(t, "deviceId"), t);
            } catch (CloudError r) {
                refused.computeIfAbsent(r.code(), k -> new ArrayList<>()).add(id);
            }
        }
        JsonArray states = new JsonArray();
        found.values().forEach(d -> states.add(CloudDevices.stateOf(d)));
        JsonObject reply = new JsonObject();
        reply.add("commands", commands(new ArrayList<>(found.keySet()), refused));
        reply.add("devices", states);
        publish(replyTopic(caller), output("QUERY", requestId, reply), false);
    }

    private void refresh(Caller caller, CloudDevices devices, String requestId, JsonObject payload) {
        List<String> stored = new ArrayList<>();
        Map<String, List<String>> refused = new LinkedHashMap<>();
        for (JsonElement d : arr(payload, "devices")) {
            String id = d.isJsonObject() ? devices.store(d.getAsJsonObject().deepCopy()) : null;
            if (id != null) stored.add(id);
            else refused.computeIfAbsent("ParamsError", k -> new ArrayList<>()).add(String.valueOf(d));
        }
        log("    group " + devices.groupId + " stores " + stored);
        JsonObject reply = new JsonObject();
        reply.add("commands", commands(stored, refused));
        publish(replyTopic(caller), output("REFRESH", requestId, reply), false);
    }

    private void delete(Caller caller, CloudDevices devices, String requestId, JsonObject payload) {
        List<String> removed = new ArrayList<>();
        Map<String, List<String>> refused = new LinkedHashMap<>();
        for (JsonElement d : arr(payload, "devices")) {
            String id = d.isJsonObject() ? str(d.getAsJsonObject(), "deviceId") : null;
            if (id != null && devices.delete(id) != null) {
                removed.add(id);
                otas.remove(devices.groupId + "/" + id);
            } else {
                refused.computeIfAbsent("DeviceNotFound", k -> new ArrayList<>()).add(String.valueOf(id));
            }
        }
        log("    group " + devices.groupId + " removes " + removed);
        JsonObject reply = new JsonObject();
        reply.add("commands", commands(removed, refused));
        publish(replyTopic(caller), output("DELETE", requestId, reply), false);
    }

    /**
     * Each payload.commands[] entry applies its execution list to each of its devices (a device
     * entry without one may carry an execHex the device takes as it is). A device that
     * cannot do it refuses with an error status; a group or the whole account skips the members
     * that cannot. Acked with the ids as the app sent them, then UPDATE for every changed device.
     */
    private void execute(Caller caller, CloudDevices devices, String requestId, JsonObject payload) {
        List<String> done = new ArrayList<>();
        Map<String, List<String>> refused = new LinkedHashMap<>();
        Map<String, JsonObject> changed = new LinkedHashMap<>();
        for (JsonElement c : arr(payload, "commands")) {
            if (!c.isJsonObject()) continue;
            JsonArray execution = arr(c.getAsJsonObject(), "execution");
            for (JsonElement e : arr(c.getAsJsonObject(), "devices")) {
                JsonObject entry = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String id = str(entry, "deviceId");
                try {
                    List<JsonObject> targets = devices.targetsOf(id);
                    if (targets == null) throw new CloudError("DeviceNotFound", id + " is unknown");
                    if (str(entry, "execHex") != null && execution.size() == 0) {
                        log("    " + id + " takes execHex " + str(entry, "execHex"));
                    } else {
                        if (execution.size() == 0) throw new CloudError("ParamsError", "no execution for " + id);
                        boolean single = targets.size() == 1 && targets.get(0) == devices.find(id);
                        for (JsonObject t : targets) {
                            if (run(devices, t, execution, single)) changed.put(str(t, "deviceId"), t);
                        }
                    }
                    done.add(id);
                } catch (CloudError r) {
                    log("    " + id + " refused: " + r.code() + " (" + r.getMessage() + ")");
                    refused.computeIfAbsent(r.code(), k -> new ArrayList<>()).add(String.valueOf(id));
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("commands", commands(done, refused));
        publish(replyTopic(caller), output("EXECUTE", requestId, reply), false);
        if (!changed.isEmpty()) publishStates(devices, "UPDATE", changed.values());
    }

    /** Checks every execution first, then carries them out; returns whether the device's states changed. */
    private boolean run(CloudDevices devices, JsonObject d, JsonArray execution, boolean single)
            throws CloudError {
        try {
            for (JsonElement e : execution) {
                JsonObject x = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String command = String.valueOf(str(x, "command"));
                CloudDevices.check(d, command, obj(x, "params"));
                if (command.equals("DownloadOtaFile") || command.equals("StartOta")) checkOta(devices, d, command);
            }
        } catch (CloudError r) {
            if (single) throw r;
            log("    member " + str(d, "deviceId") + " skipped: " + r.getMessage());
            return false;
        }
        JsonElement before = obj(d, "states").deepCopy();
        for (JsonElement e : execution) {
            JsonObject x = e.getAsJsonObject();
            String command = str(x, "command");
            switch (command) {
                case "DownloadOtaFile" -> downloadOta(devices, d, obj(x, "params"));
                case "StartOta" -> startOta(devices, d);
                default -> devices.apply(d, command, obj(x, "params"));
            }
        }
        return !before.equals(obj(d, "states"));
    }

    // ---- OTA, as the device does it: fetch the file, report progress, install, report the version ----

    private void checkOta(CloudDevices devices, JsonObject d, String command) throws CloudError {
        Ota ota = otas.get(devices.groupId + "/" + str(d, "deviceId"));
        if (ota != null && ota.busy) throw new CloudError("CmdErrorBusy", "an upgrade is running");
        if (command.equals("StartOta") && targetVersion(d) == null) {
            throw new CloudError("NotSupported", "no firmware known for " + str(d, "deviceId"));
        }
    }

    /** The catalogue's newest version for the device, as the REST side's upgrade check matches it. */
    private String targetVersion(JsonObject d) {
        JsonObject info = obj(d, "deviceInfo");
        Firmware.Entry newest = firmware.newest(str(info, "manufacturerId"), str(info, "modelId"), str(info, "hwModel"));
        return newest != null ? newest.version : null;
    }

    /** DownloadOtaFile: DOWNLOADING 0..100, then READY. */
    private void downloadOta(CloudDevices devices, JsonObject d, JsonObject params) {
        Ota ota = new Ota();
        ota.version = str(params, "newVersion");
        ota.busy = true;
        otas.put(devices.groupId + "/" + str(d, "deviceId"), ota);
        List<Runnable> steps = new ArrayList<>(downloadSteps(devices, d, ota));
        steps.add(() -> {
            ota.downloaded = true;
            ota.busy = false;
            otaState(devices, d, "READY", 100, ota.version);
        });
        runSteps(devices, d, steps);
    }

    /** StartOta: (DOWNLOADING 0..100 first if nothing was fetched), UPGRADING 0..100, SUCCESS with the new swVersion. */
    private void startOta(CloudDevices devices, JsonObject d) {
        Ota ota = otas.computeIfAbsent(devices.groupId + "/" + str(d, "deviceId"), k -> new Ota());
        ota.version = targetVersion(d);
        ota.busy = true;
        List<Runnable> steps = new ArrayList<>();
        if (!ota.downloaded) steps.addAll(downloadSteps(devices, d, ota));
        for (int p = 0; p <= 100; p += 25) {
            int progress = p;
            steps.add(() -> otaState(devices, d, "UPGRADING", progress, ota.version));
        }
        steps.add(() -> {
            JsonObject info = obj(d, "deviceInfo");
            if (info == null) d.add("deviceInfo", info = new JsonObject());
            info.addProperty("swVersion", ota.version);
            otas.remove(devices.groupId + "/" + str(d, "deviceId"));
            otaState(devices, d, "SUCCESS", 100, ota.version);
        });
        runSteps(devices, d, steps);
    }

    private List<Runnable> downloadSteps(CloudDevices devices, JsonObject d, Ota ota) {
        List<Runnable> steps = new ArrayList<>();
        for (int p = 0; p <= 100; p += 20) {
            int progress = p;
            steps.add(() -> otaState(devices, d, "DOWNLOADING", progress, ota.version));
        }
        return steps;
    }

    /** One step every otaStepMs; a device deleted meanwhile stops its upgrade. */
    private void runSteps(CloudDevices devices, JsonObject d, List<Runnable> steps) {
        String id = str(d, "deviceId");
        for (int i = 0; i < steps.size(); i++) {
            Runnable step = steps.get(i);
            worker.schedule(() -> {
                if (devices.find(id) == d) step.run();
            }, otaStepMs * (i + 1), TimeUnit.MILLISECONDS);
        }
    }

    private void otaState(CloudDevices devices, JsonObject d, String state, int progress, String newVersion) {
        JsonObject s = new JsonObject();
        s.addProperty("state", state);
        s.addProperty("progress", progress);
        String swVersion = str(obj(d, "deviceInfo"), "swVersion");
        if (swVersion != null) s.addProperty("swVersion", swVersion);
        if (newVersion != null) s.addProperty("newVersion", newVersion);
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", str(d, "deviceId"));
        device.add("otaState", s);
        JsonArray list = new JsonArray();
        list.add(device);
        JsonObject payload = new JsonObject();
        payload.add("devices", list);
        publish(groupTopic(devices), output("OTA_UPGRADE", null, payload), false);
    }

    // ---- replies ----

    private static String replyTopic(Caller caller) {
        return "Cloud/App_" + caller.appId() + "/" + caller.userId();
    }

    private static String groupTopic(CloudDevices devices) {
        return "Cloud/Grp_" + devices.groupId + "/App";
    }

    private static JsonObject output(String intent, String requestId, JsonObject payload) {
        JsonObject o = new JsonObject();
        if (requestId != null) o.addProperty("requestId", requestId);
        o.addProperty("intent", intent);
        o.add("payload", payload);
        return o;
    }

    /** [{status SUCCESS, ids}] then one {status ERROR, errorCode, ids} per refusal; SUCCESS leads only when something succeeded. */
    private static JsonArray commands(List<String> ok, Map<String, List<String>> refused) {
        JsonArray list = new JsonArray();
        if (!ok.isEmpty() || refused.isEmpty()) list.add(command("SUCCESS", null, ok));
        refused.forEach((code, ids) -> list.add(command("ERROR", code, ids)));
        return list;
    }

    private static JsonObject command(String status, String errorCode, List<String> ids) {
        JsonObject c = new JsonObject();
        c.addProperty("status", status);
        if (errorCode != null) c.addProperty("errorCode", errorCode);
        c.add("ids", GSON.toJsonTree(ids));
        return c;
    }

    private void publishStates(CloudDevices devices, String intent, Iterable<JsonObject> changed) {
        JsonArray list = new JsonArray();
        changed.forEach(d -> list.add(CloudDevices.stateOf(d)));
        JsonObject payload = new JsonObject();
        payload.add("devices", list);
        publish(groupTopic(devices), output(intent, null, payload), false);
    }

    private void publish(String topic, JsonObject message, boolean compressed) {
        String json = GSON.toJson(message);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        if (compressed) body = Base64.getEncoder().encode(gzip(body));
        log("out " + topic + " " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
        try {
            client.publish(topic, body, 1, false);
        } catch (MqttException e) {
            log("    publish failed: " + e);
        }
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static JsonArray loadSeed(String path) {
        try (Reader r = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8)) {
            JsonElement e = new JsonParser().parse(r);
            JsonArray devices = arr(e.getAsJsonObject(), "devices");
            log("seed: " + devices.size() + " devices for every group, from " + path);
            return devices;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("cloud.seed " + path + ": " + e.getMessage(), e);
        }
    }

    private static void log(String message) {
        System.out.println("cloud-mqtt: " + message);
    }
}
