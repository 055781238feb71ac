/*
 * Robolectric tests of the local-network Wi-Fi device path, run on a fresh MainActivity from
 * JXHome.start with RNIotManager initialised before each test and destroyed after. Some tests go
 * through the JS-facing module: they log in, discover, then call scanWlan or connectWlan and wait
 * for bridge events through Js.Events. Others drive ConfigService directly against a TCP device
 * inside the test, which records each frame it reads into received and writes back whatever frames
 * the test's answer function returns. One test checks the wire format through
 * DefaultPacketFactory. That format is a length int counting the 12-byte header plus the body,
 * then cmd and seq ints, then a UTF-8 body. startDevice must run before any direct config call,
 * because it binds the socket and builds config.
 */
package com.telbevan.iot;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbevan.iot.api.FinishStates;
import com.telbevan.iot.api.bean.DeviceListBean;
import com.telbevan.iot.api.bean.OutputBean;
import com.telbevan.iot.api.bean.WlanBean;
import com.telbevan.iot.ext.wlan.ConfigService;
import com.telbevan.iot.ext.wlan.WlanClient;
import com.telbevan.iot.ext.wlan.api.DefaultPacket;
import com.telbevan.iot.ext.wlan.api.DefaultPacketFactory;
import com.telbevan.smarthome.JXHome;
import com.telbevan.smarthome.Js;
import com.telbevan.smarthome.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import bizsocket.tcp.Packet;
import bizsocket.tcp.Request;
import kotlin.Unit;
import okio.Buffer;
import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Wi-Fi devices over the local network (the lan manager): the jobs reach stubs/wlan-device and the
 * cloud's stand-in (stubs/start runs them); the rules use a device of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class WlanTest {
    private static final String DEVICE = "wlan-plug-01";
    private Js.Events events;
    private MainActivity activity;
    /**
     * Set only by startDevice, so tests that never start a device leave it null and tearDown skips
     * release.
     */
    private ConfigService config;
    /**
     * Closing this in tearDown makes accept or read throw; the device thread then sees isClosed
     * and returns instead of looping.
     */
    private ServerSocket device;
    /**
     * Written by the device thread and read by the test thread, so it is a copy-on-write list.
     */
    private final List<Frame> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        events = new Js.Events();
        activity = JXHome.start();
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
    }

    @After
    public void tearDown() throws Exception {
        // Both fields are null unless startDevice ran, hence the null checks.
        if (config != null) config.release();
        if (device != null) device.close();
        JXHome.call(activity, "RNIotManager", "destroy");
        events.stop();
    }

    /** A new account, logged in: discovery runs only while the cloud is connected. */
    private void login() throws Exception {
        // nanoTime gives each call a distinct address, so register always gets a new email.
        String email = "wifi" + System.nanoTime() + "@example.com";
        Js.promise(activity, "RNAccountManager", "register", email, "pw-1", "en_US").value();
        Js.promise(activity, "RNAccountManager", "login", email, "pw-1").value();
        events.await("onConnectionChanged", "\"netFlag\":4,\"state\":1", 10000);
    }

    private void discover(List<Object> finish) throws Exception {
        // The callback keeps only the first value it is given, the finish state the test reads
        // later; the method returns once the device is reported, not once discovery finishes.
        JXHome.call(activity, "RNIotManager", "discoverDevice", "lan", (Callback) values -> finish.add(values[0]));
        events.await("onDeviceDiscovered", DEVICE, 10000);
    }

    /** The items of an array of JSON strings, as the modules hand devices and networks to JS. */
    private static <T> List<T> items(Object array, Class<T> type) {
        // Each element must be a JSON string: it is cast to String, so any other element throws
        // ClassCastException, and Gson parses it into type.
        return ((ReadableArray) array).toArrayList().stream().map(json -> new Gson().fromJson((String) json, type)).collect(Collectors.toList());
    }

    private static List<String> ssids(Object networks) {
        return items(networks, WlanBean.class).stream().map(WlanBean::getSsid).collect(Collectors.toList());
    }

    /**
     * One frame as read off the socket: cmd and seq from the header ints, body decoded as UTF-8.
     */
    record Frame(int cmd, int seq, String body) {
    }

    /**
     * A device of the test's own on 127.0.0.3:6002, reached through the lan manager's ConfigService:
     * it keeps each frame the phone sends and writes back the frames {@code answer} gives for it.
     */
    private InetAddress startDevice(Function<Frame, List<Frame>> answer) throws IOException {
        InetAddress address = InetAddress.getByName("127.0.0.3");
        device = new ServerSocket();
        device.bind(new InetSocketAddress(address, 6002));
        // Serves one connection at a time and reads frames until the peer closes, which makes
        // readInt throw EOFException. If the server socket is still open, it then goes back to
        // accept the next connection.
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket s = device.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    while (true) {
                        // length counts the 12 header bytes (three ints) plus the body, so a frame
                        // with length 28 carries a 16-byte body.
                        int length = in.readInt();
                        int cmd = in.readInt();
                        int seq = in.readInt();
                        byte[] body = in.readNBytes(length - 12);
                        Frame frame = new Frame(cmd, seq, new String(body, StandardCharsets.UTF_8));
                        // Recorded before any reply is written, so received already holds the
                        // frame when the phone gets the answer.
                        received.add(frame);
                        // answer may return no frames, which means no reply, or several, which are
                        // written in order on the same stream.
                        for (Frame reply : answer.apply(frame)) {
                            byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
                            // Mirrors the read side: bytes.length + 12, counted in UTF-8 bytes,
                            // not characters.
                            out.writeInt(bytes.length + 12);
                            out.writeInt(reply.cmd());
                            out.writeInt(reply.seq());
                            out.write(bytes);
                        }
                    }
                } catch (IOException e) {
                    if (device.isClosed()) return;
                }
            }
        }, "test-device");
        // Daemon, so a thread still blocked in accept or read cannot keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        // Built only after the socket is bound and the thread is started, so the device is
        // listening before anything can connect.
        config = new ConfigService();
        config.init(activity.getApplicationContext());
        return address;
    }

    /**
     * Polls in about 10 ms steps through JXHome.pass, so the main looper runs posted work. It
     * stops early once size is reached, and the assertion then requires exactly size, so extra
     * items also fail.
     */
    private static void waitFor(List<?> list, int size, long millis) {
        for (long end = System.currentTimeMillis() + millis; list.size() < size && System.currentTimeMillis() < end; ) {
            JXHome.pass(10);
        }
        assertEquals(size, list.size());
    }

    @Test
    public void discoverDeviceReportsTheDeviceThenFinishes() throws Exception {
        login();
        List<Object> finish = new CopyOnWriteArrayList<>();
        discover(finish);
        // Six broadcasts 5 s apart, then the finish state.
        waitFor(finish, 1, 30000);
        // The callback hands the state as a number; it is compared as an int with
        // FinishStates.Finish.
        assertEquals(FinishStates.Finish.getState(), ((Number) finish.get(0)).intValue());
    }

    @Test
    public void scanWlanListsTheNetworksAtTheDeviceAndAtTheGateway() throws Exception {
        login();
        discover(new CopyOnWriteArrayList<>());
        List<String> networks = List.of("HomeWifi", "GuestOpen");
        // Lists compare in order, so the SSIDs must come back in exactly this order.
        assertEquals(networks, ssids(Js.promise(activity, "RNIotManager", "scanWlan", DEVICE, null).value()));
        // No deviceId: the device's own access point, which is the phone's gateway.
        assertEquals(networks, ssids(Js.promise(activity, "RNIotManager", "scanWlan", null, null).value()));
    }

    @Test
    public void scanWlanOfADeviceNotDiscoveredEndsWithError() throws Exception {
        // With no login and no discovery, the rejection code is the decimal text of the Error
        // state.
        assertEquals(String.valueOf(FinishStates.Error.getState()), Js.promise(activity, "RNIotManager", "scanWlan", DEVICE, null).rejection());
    }

    @Test
    public void connectWlanJoinsTheDeviceToTheAppsDevices() throws Exception {
        login();
        discover(new CopyOnWriteArrayList<>());
        // Scanned first so that the device is the scanned one before connectWlan is tried.
        Js.promise(activity, "RNIotManager", "scanWlan", DEVICE, null).value();
        Map<String, Object> home = Map.of("ssid", "HomeWifi", "key", "homepass123", "encType", "WPA2-PSK");
        // Another deviceId, not discovered, is not sent to the scanned device.
        assertEquals(String.valueOf(FinishStates.Error.getState()), Js.promise(activity, "RNIotManager", "connectWlan", "wlan-plug-02", home).rejection());
        Js.promise(activity, "RNIotManager", "connectWlan", DEVICE, home).value();
        events.await("onDeviceUpdate", DEVICE, 10000);
        List<Object> devices = new CopyOnWriteArrayList<>();
        // getAllDevices answers through a callback whose first value is an array of JSON device
        // strings.
        JXHome.call(activity, "RNIotManager", "getAllDevices", (Callback) values -> devices.add(values[0]));
        waitFor(devices, 1, 5000);
        assertTrue(items(devices.get(0), DeviceListBean.class).stream().anyMatch(d -> DEVICE.equals(d.getDeviceId())));
        // A wlan map without ssid is rejected with the Error state, even for the discovered
        // device.
        assertEquals(String.valueOf(FinishStates.Error.getState()),
                Js.promise(activity, "RNIotManager", "connectWlan", DEVICE, Map.of("key", "homepass123", "encType", "WPA2-PSK")).rejection());
    }

    @Test
    public void framesCarryLengthCmdSeqAndAUtf8BodyAndDecodeInStep() throws Exception {
        String body = "{\"ssid\":\"Café\"}";
        int bodyBytes = body.getBytes(StandardCharsets.UTF_8).length;
        DefaultPacketFactory factory = new DefaultPacketFactory();
        Packet scan = factory.getRequestPacket(null, new Request(101, ByteString.encodeUtf8(body), "scan"));
        ByteBuffer wire = ByteBuffer.wrap(scan.toBytes());
        // "Café" has a two-byte é in UTF-8, so the 15-character body is 16 bytes and the length
        // field is 28.
        assertEquals(bodyBytes + 12, wire.getInt());
        assertEquals(101, wire.getInt());
        // The packet ID is the seq int written as a decimal string.
        assertEquals(scan.getPacketID(), String.valueOf(wire.getInt()));
        assertEquals(bodyBytes, wire.remaining());
        // Two requests from one factory get different IDs, so seq is not fixed per command.
        assertNotEquals(scan.getPacketID(), factory.getRequestPacket(null, new Request(101, ByteString.EMPTY, "scan")).getPacketID());

        // A reply and a heartbeat back to back are read one after the other.
        Buffer source = new Buffer().write(new DefaultPacket(101, 7, body).toBytes()).write(factory.getHeartBeatPacket(null).toBytes());
        // Each getRemotePacket call reads exactly one frame and leaves the rest in the buffer.
        Packet reply = factory.getRemotePacket(null, source);
        assertEquals(List.of(101, "7", body), List.of(reply.getCommand(), reply.getPacketID(), reply.getContent()));
        Packet heartbeat = factory.getRemotePacket(null, source);
        // Only the heartbeat's command 100 and its "{}" content are checked, not its ID.
        assertEquals(List.of(100, "{}"), List.of(heartbeat.getCommand(), heartbeat.getContent()));
        assertTrue(source.exhausted());

        // An empty body (length = header size) is a packet too, and the next one is read in step.
        source.write(new DefaultPacket(100, 8, "").toBytes()).write(new DefaultPacket(101, 9, body).toBytes());
        // Length 12 means a zero-byte body; the reader must not consume the next frame as its
        // body.
        Packet empty = factory.getRemotePacket(null, source);
        assertEquals(List.of(100, "8", ""), List.of(empty.getCommand(), empty.getPacketID(), empty.getContent()));
        Packet next = factory.getRemotePacket(null, source);
        assertEquals(List.of(101, "9", body), List.of(next.getCommand(), next.getPacketID(), next.getContent()));
        assertTrue(source.exhausted());
    }

    @Test
    public void connectWlanSendsOnlyTheUserInfoFieldsAndNoEmptyKey() throws Exception {
        // The device echoes the request's cmd and seq, so the reply matches the request, and
        // returns a payload naming plug-9.
        InetAddress address = startDevice(f -> List.of(new Frame(f.cmd(), f.seq(), "{\"payload\":{\"devices\":[{\"deviceId\":\"plug-9\"}]}}")));
        Map<String, Object> userInfo = Map.of("userId", "u-1", "token", "t-1", "groupId", "g-1", "exchange", "ExampleIoT",
                "host", "smain.vendor.example", "locale", "en_US", "clientId", "app-1", "meshName", "mesh-1");
        List<Object> got = new CopyOnWriteArrayList<>();
        // An empty key and the OPEN type are used to check which fields are sent.
        config.connectWlan("GuestOpen", "", "OPEN", userInfo, address,
                reply -> { got.add(reply); return Unit.INSTANCE; }, error -> { got.add(error); return Unit.INSTANCE; });
        waitFor(got, 1, 5000);
        assertEquals("plug-9", ((OutputBean) got.get(0)).getPayload().getDevices().get(0).getDeviceId());

        // Only the first frame is checked; its cmd must be 102.
        assertEquals(102, received.get(0).cmd());
        JsonObject input = new JsonParser().parse(received.get(0).body()).getAsJsonObject().getAsJsonArray("inputs").get(0).getAsJsonObject();
        assertEquals("CONNECTWLAN", input.get("intent").getAsString());
        // Only six of the eight userInfo entries are sent: clientId and meshName are left out.
        assertEquals(new JsonParser().parse("{\"userId\":\"u-1\",\"token\":\"t-1\",\"groupId\":\"g-1\",\"exchange\":\"ExampleIoT\","
                + "\"host\":\"smain.vendor.example\",\"locale\":\"en_US\"}"), input.getAsJsonObject("payload").get("userInfo"));
        JsonObject wlan = input.getAsJsonObject("payload").getAsJsonArray("wlanList").get(0).getAsJsonObject();
        // The wlan entry has only ssid and type; no key field is sent for the empty key.
        assertEquals(new JsonParser().parse("{\"ssid\":\"GuestOpen\",\"type\":\"OPEN\"}"), wlan);
    }

    @Test
    public void connectWlanFailsWithNoClientAndRefusesASecondCallWhileBusy() throws Exception {
        InetAddress address = startDevice(f -> List.of(new Frame(f.cmd(), f.seq(), "{\"payload\":{\"devices\":[{\"deviceId\":\"plug-9\"}]}}")));
        List<Object> got = new CopyOnWriteArrayList<>();
        // No address and no client built yet: nothing to send over.
        config.connectWlan("GuestOpen", "", "OPEN", Map.of(), reply -> { got.add(reply); return Unit.INSTANCE; }, error -> { got.add(error); return Unit.INSTANCE; });
        waitFor(got, 1, 5000);
        assertEquals("Not connected", got.get(0));

        // Both calls are made back to back without waiting, so the second starts while the first
        // is still in progress.
        for (int i = 0; i < 2; i++) {
            config.connectWlan("GuestOpen", "", "OPEN", Map.of(), address,
                    reply -> { got.add(reply); return Unit.INSTANCE; }, error -> { got.add(error); return Unit.INSTANCE; });
        }
        waitFor(got, 3, 5000);
        // The second call fails at once with "Connecting" and sends nothing; the device's reply to
        // the first call arrives after it.
        assertEquals("Connecting", got.get(1));
        assertEquals("plug-9", ((OutputBean) got.get(2)).getPayload().getDevices().get(0).getDeviceId());
        // Only the first of the two calls reached the device; the "Not connected" call sent
        // nothing either.
        assertEquals(1, received.size());
    }

    @Test
    public void releaseOfALanManagerNeverInitializedOrUsed() {
        // Passes as long as release on a client never initialised or used throws nothing.
        new WlanClient().release();
    }
}
