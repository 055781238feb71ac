// The vendor cloud's stand-in for local runs and tests: one account group's devices as the cloud
// keeps them, and the Wi-Fi devices behind it that carry out commands on their own state.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Devices are kept as the JSON the app sends (the SDK's DeviceListBean), so fields this class does
 * not know survive a REFRESH and come back on SYNC. The cloud owns "states" of the devices it
 * reaches (real types with the WAN network flag, or no flags at all); group membership is kept
 * apart, as the devices themselves would keep it.
 */
final class CloudDevices {
    static final int WAN_FLAG = 0x4;
    private static final Set<String> VIRTUAL_TYPES = Set.of("ALL_DEVICE", "GROUP", "SCENE");

    final String groupId;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, Set<String>> groupsOf = new HashMap<>();

    CloudDevices(String groupId, JsonArray seed) {
        this.groupId = groupId;
        for (JsonElement e : seed) {
            if (e.isJsonObject()) store(e.getAsJsonObject().deepCopy());
        }
    }

    static String normalize(String id) {
        return id.replace(":", "").toLowerCase(Locale.ROOT);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    List<JsonObject> all() {
        return new ArrayList<>(devices.values());
    }

    /** The stored device with this id, matched as given or as the app writes ids in topics (no colons, lower case). */
    JsonObject find(String id) {
        if (id == null) return null;
        JsonObject d = devices.get(id);
        if (d != null) return d;
        String n = normalize(id);
        for (Map.Entry<String, JsonObject> e : devices.entrySet()) {
            if (normalize(e.getKey()).equals(n)) return e.getValue();
        }
        return null;
    }

    static boolean isVirtual(JsonObject d) {
        String type = str(d, "type");
        return type == null || VIRTUAL_TYPES.contains(type.toUpperCase(Locale.ROOT));
    }

    /** A real device the cloud reaches itself. */
    static boolean reachable(JsonObject d) {
        if (isVirtual(d)) return false;
        JsonElement flags = d.get("networkFlags");
        return flags == null || flags.isJsonNull() || (flags.getAsInt() & WAN_FLAG) != 0;
    }

    List<JsonObject> reachableDevices() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : devices.values()) if (reachable(d)) list.add(d);
        return list;
    }

    /** Stores (adds or replaces) a device; the cloud keeps its own states of the devices it reaches. */
    String store(JsonObject device) {
        String id = str(device, "deviceId");
        if (id == null) return null;
        JsonObject old = find(id);
        if (old != null) {
            if (!id.equals(str(old, "deviceId"))) devices.remove(str(old, "deviceId"));
            if (reachable(device) && old.has("states")) device.add("states", old.get("states"));
        }
        if (reachable(device)) device.add("states", withDefaults(device, obj(device, "states")));
        devices.put(id, device);
        return id;
    }

    /** Removes a device, and every membership in it if it was a group; returns its stored id or null. */
    String delete(String id) {
        JsonObject d = find(id);
        if (d == null) return null;
        String storedId = str(d, "deviceId");
        devices.remove(storedId);
        groupsOf.remove(storedId);
        for (Set<String> groups : groupsOf.values()) groups.remove(storedId);
        return storedId;
    }

    private static JsonObject withDefaults(JsonObject device, JsonObject states) {
        JsonObject s = states == null ? new JsonObject() : states;
        if (!s.has("on")) s.addProperty("on", false);
        s.addProperty("online", true);
        if (!s.has("brightness") && supports(device, "Brightness")) s.addProperty("brightness", 100);
        return s;
    }

    /** A device without traits is taken to support every command, like the SDK's plain smart light. */
    static boolean supports(JsonObject device, String... anyOf) {
        JsonArray traits = arr(device, "traits");
        if (traits.size() == 0) return true;
        for (JsonElement t : traits) {
            for (String name : anyOf) if (name.equals(t.getAsString())) return true;
        }
        return false;
    }

    /**
     * The devices a command sent to this id reaches: the device itself; every device of the account
     * group for the group's own id or an ALL_DEVICE entry (the SDK's scenes hold one); the members of
     * a group device, or of a group only AddGroup has named so far. Null when the id is unknown.
     */
    List<JsonObject> targetsOf(String id) throws CloudError {
        if (id == null) return null;
        if (id.equals(groupId) || isAllDeviceEntry(id)) return reachableDevices();
        JsonObject d = find(id);
        boolean joined = groupsOf.values().stream().anyMatch(groups -> groups.contains(id));
        if (d == null && !joined) return null;
        String type = d == null ? "GROUP" : str(d, "type");
        if ("GROUP".equalsIgnoreCase(type)) {
            Set<String> memberIds = new LinkedHashSet<>();
            for (JsonElement sub : arr(d, "subList")) {
                if (sub.isJsonObject()) memberIds.add(str(sub.getAsJsonObject(), "deviceId"));
            }
            String gid = d == null ? id : str(d, "deviceId");
            for (Map.Entry<String, Set<String>> e : groupsOf.entrySet()) {
                if (e.getValue().contains(gid)) memberIds.add(e.getKey());
            }
            List<JsonObject> members = new ArrayList<>();
            for (String memberId : memberIds) {
                JsonObject m = find(memberId);
                if (m != null && reachable(m)) members.add(m);
            }
            return members;
        }
        if (isVirtual(d)) throw new CloudError("NotSupported", type + " " + id + " takes no commands");
        if (!reachable(d)) throw new CloudError("DeviceOffline", id + " is not reachable from the cloud");
        return List.of(d);
    }

    private boolean isAllDeviceEntry(String id) {
        for (JsonObject d : devices.values()) {
            if (id.equals(str(d, "deviceId")) && "ALL_DEVICE".equalsIgnoreCase(str(d, "type"))) return true;
            for (JsonElement sub : arr(d, "subList")) {
                JsonObject s = sub.isJsonObject() ? sub.getAsJsonObject() : null;
                if (s != null && id.equals(str(s, "deviceId")) && "ALL_DEVICE".equalsIgnoreCase(str(s, "type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks one execution (command + params) against a device before anything is changed. */
    static void check(JsonObject device, String command, JsonObject params) throws CloudError {
        String id = str(device, "deviceId");
        switch (command) {
            case "OnOff" -> {
                if (!supports(device, "OnOff")) throw new CloudError("NotSupported", id + " has no OnOff");
                JsonElement on = params == null ? null : params.get("on");
                if (on == null || !on.isJsonPrimitive() || !on.getAsJsonPrimitive().isBoolean()) {
                    throw new CloudError("ParamsError", "OnOff needs params.on (boolean)");
                }
            }
            case "BrightnessAbsolute" -> {
                if (!supports(device, "Brightness")) throw new CloudError("NotSupported", id + " has no Brightness");
                int b = intParam(params, "brightness");
                if (b < 0 || b > 100) throw new CloudError("ValueOutOfRange", "brightness " + b + " is not 0..100");
            }
            case "ColorAbsolute" -> {
                JsonObject color = obj(params, "color");
                if (color != null && color.has("spectrumRGB")) {
                    if (!supports(device, "ColorSpectrum")) {
                        throw new CloudError("NotSupported", id + " has no ColorSpectrum");
                    }
                    int rgb = intParam(color, "spectrumRGB");
                    if (rgb < 0 || rgb > 0xFFFFFF) throw new CloudError("ValueOutOfRange", "spectrumRGB " + rgb);
                } else if (color != null && color.has("temperature")) {
                    if (!supports(device, "ColorTemperature")) {
                        throw new CloudError("NotSupported", id + " has no ColorTemperature");
                    }
                    int t = intParam(color, "temperature");
                    if (t < 0) throw new CloudError("ValueOutOfRange", "temperature " + t);
                } else {
                    throw new CloudError("ParamsError", "ColorAbsolute needs params.color.spectrumRGB or .temperature");
                }
            }
            case "AddGroup", "RemoveGroup" -> {
                if (str(params, "groupId") == null) throw new CloudError("ParamsError", command + " needs params.groupId");
            }
            case "Reset", "StartOta" -> { }
            case "DownloadOtaFile" -> {
                if (str(params, "url") == null && arr(params, "urlBundles").size() == 0) {
                    throw new CloudError("ParamsError", "DownloadOtaFile needs params.url or params.urlBundles");
                }
            }
            default -> throw new CloudError("NotSupported", "unknown command " + command);
        }
    }

    private static int intParam(JsonObject o, String key) throws CloudError {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new CloudError("ParamsError", key + " must be a number");
        }
        return e.getAsInt();
    }

    /** Carries out a checked state or membership command (OTA commands are the caller's). */
    void apply(JsonObject device, String command, JsonObject params) {
        String id = str(device, "deviceId");
        JsonObject states = obj(device, "states");
        switch (command) {
            case "OnOff" -> states.add("on", params.get("on"));
            case "BrightnessAbsolute" -> states.addProperty("brightness", params.get("brightness").getAsInt());
            case "ColorAbsolute" -> {
                JsonObject in = obj(params, "color");
                JsonObject color = new JsonObject();
                if (in.has("spectrumRGB")) color.addProperty("spectrumRGB", in.get("spectrumRGB").getAsInt());
                else color.addProperty("temperature", in.get("temperature").getAsInt());
                if (in.has("name")) color.add("name", in.get("name"));
                states.add("color", color);
            }
            case "AddGroup" -> groupsOf.computeIfAbsent(id, k -> new HashSet<>()).add(str(params, "groupId"));
            case "RemoveGroup" -> groupsOf.getOrDefault(id, new HashSet<>()).remove(str(params, "groupId"));
            case "Reset" -> {
                groupsOf.remove(id);
                device.add("states", withDefaults(device, null));
            }
            default -> { }
        }
    }

    /** The device as QUERY and UPDATE report it: its id and states. */
    static JsonObject stateOf(JsonObject device) {
        JsonObject o = new JsonObject();
        o.add("deviceId", new JsonPrimitive(str(device, "deviceId")));
        o.add("states", obj(device, "states").deepCopy());
        return o;
    }
}
