package com.telbevan.iot;

import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.google.gson.Gson;
import com.telbevan.iot.api.AlarmData;
import com.telbevan.iot.api.AlarmOpParam;
import com.telbevan.iot.api.ConnState;
import com.telbevan.iot.api.DeviceType;
import com.telbevan.iot.api.FinishStates;
import com.telbevan.iot.api.NetFlag;
import com.telbevan.iot.api.Result;
import com.telbevan.iot.api.bean.BatteryData;
import com.telbevan.iot.api.bean.DeviceListBean;
import com.telbevan.iot.api.bean.StatesBean;
import com.telbevan.iot.ext.mesh.DaysDistanceKt;
import com.telbevan.iot.ext.mesh.DefaultAlarmParser;
import com.telbevan.iot.ext.mesh.DefaultMeshAddressGen;
import com.telbevan.iot.ext.mesh.DefaultStatusParser;
import com.telbevan.iot.ext.mesh.MeshController;
import com.telbevan.iot.ext.mesh.MeshManager;
import com.telbevan.iot.ext.mesh.MeshManagerKt;
import com.telbevan.iot.ext.mesh.NumberUtilKt;
import com.telbevan.iot.ext.mesh.api.DeviceInfoCallback;
import com.telbevan.iot.ext.mesh.task.AddDeviceToGroupTask;
import com.telbevan.iot.ext.mesh.task.AlarmTask;
import com.telbevan.iot.ext.mesh.task.ConnectWlanTask;
import com.telbevan.iot.ext.mesh.task.QuerySensorBatteryDataTask;
import com.telbevan.iot.ext.mesh.task.RemoveDeviceFromGroupTask;
import com.telbevan.meshlibtelink.MeshBasic;
import com.telbevan.meshlibtelink.TelinkLightService;
import com.telbevan.smarthome.JXHome;
import com.telbevan.smarthome.Js;
import com.telbevan.smarthome.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Bluetooth mesh lights (examples/mesh-lights.json, stubs/telink): the jobs through MainActivity's
 * modules once the account has logged in (the mesh name and password come with the login; device
 * calls need the cloud's MQTT side connected, so stubs/start must run); the rules on the mesh
 * manager's parts.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {
    private static final String BULB = "024a58000001";
    private static final String STRIP = "024a58000002";
    private static final String GATEWAY = "024a58000003";
    private static final int FINISH = FinishStates.Finish.getState();

    private MainActivity activity;
    private MeshManager mesh;
    private Radio radio;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (activity != null) JXHome.call(activity, "RNIotManager", "destroy");
        if (radio != null) radio.onDestroy();
        MeshManagerKt.getTaskList().clear();
        ReactContext.jsEventListener = null;
    }

    // ---------------------------------------------------------------- helpers

    /** MainActivity started, the SDK initialised and logged in; mesh is the SDK's mesh manager. */
    private void start() throws Exception {
        ReactContext.jsEventListener = (name, data) -> events.add(name + " " + Arguments.toJson(data));
        activity = JXHome.start();
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
        String email = "mesh" + System.nanoTime() + "@example.com";
        promise("RNAccountManager", "register", email, "pw-1", "en_US");
        promise("RNAccountManager", "login", email, "pw-1");
        mesh = (MeshManager) JXIot.INSTANCE.getIotManagerImpl$jxhome().getManager(NetFlag.MESH);
    }

    /** start(), then the bulb and the gateway found and bound through RNIotManager (the strip refuses). */
    private void startBound() throws Exception {
        start();
        await(() -> event("onDeviceSync", ""));
        assertEquals(List.of(BULB, STRIP, GATEWAY), discover());
        JXHome.call(activity, "RNIotManager", "stopDiscoverDevice");
        assertEquals(FINISH, ((Number) Js.callback(activity, "RNIotManager", "bindDevice", List.of(BULB, STRIP, GATEWAY))).intValue());
        assertTrue(event("onDeviceBindResult", "\"result\":\"success\"") && event("onDeviceBindResult", "\"result\":\"fail\""));
        await(() -> mesh.getConnected());
    }

    private final List<Object> discoverFinish = new CopyOnWriteArrayList<>();

    private boolean event(String name, String part) {
        return events.stream().anyMatch(e -> e.startsWith(name + " ") && e.contains(part));
    }

    /**
     * The lights RNIotManager.discoverDevice reports. A device sync of the cloud makes the mesh
     * manager connect, which ends a scan: try again.
     */
    private List<String> discover() throws Exception {
        for (int round = 0; round < 5; round++) {
            events.clear();
            JXHome.call(activity, "RNIotManager", "discoverDevice", "mesh", (Callback) values -> discoverFinish.add(values[0]));
            for (int i = 0; i < 200 && !found().containsAll(List.of(BULB, STRIP, GATEWAY)); i++) JXHome.pass(10);
            if (found().containsAll(List.of(BULB, STRIP, GATEWAY))) break;
            JXHome.call(activity, "RNIotManager", "stopDiscoverDevice");
        }
        return found();
    }

    private List<String> found() {
        return Stream.of(BULB, STRIP, GATEWAY).filter(id -> event("onDeviceDiscovered", id)).collect(Collectors.toList());
    }

    /** Connects the light through RNIotManager.autoConnect (again after a cloud sync, see discover). */
    private void link(String id) throws Exception {
        for (int round = 0; round < 5 && !linked(id); round++) {
            JXHome.call(activity, "RNIotManager", "autoConnect", id);
            for (int i = 0; i < 200 && !linked(id); i++) JXHome.pass(10);
        }
        assertTrue(linked(id));
    }

    private boolean linked(String id) {
        String mac = MeshBasic.INSTANCE.getConnectedDeviceId();
        return mesh.getConnected() && mac != null && mac.replace(":", "").equalsIgnoreCase(id);
    }

    private Object promise(String module, String method, Object... args) throws Exception {
        Js.Result result = new Js.Result();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = result;
        JXHome.call(activity, module, method, all);
        return result.value();
    }

    private DeviceListBean device(String id) {
        return mesh.getDeviceList$jxhome().stream().filter(d -> id.equals(d.getDeviceId())).findFirst().get();
    }

    private static <T> Function1<T, Unit> into(List<T> list) {
        return value -> { list.add(value); return Unit.INSTANCE; };
    }

    /** Lets the phone run until the condition holds (a state not there yet counts as false), ten seconds at most. */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !holds(condition); i++) JXHome.pass(10);
        assertTrue("timed out", holds(condition));
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** The phone's side of the radio for the rules: logged in, keeps what is sent at once. */
    public static class Radio extends TelinkLightService {
        final List<byte[]> sent = new CopyOnWriteArrayList<>();

        @Override
        public boolean isLogin() {
            return true;
        }

        @Override
        public boolean sendCommandNoResponseImmediate(byte opcode, int address, byte[] params) {
            sent.add(params);
            return true;
        }
    }

    private void radioOn() {
        radio = new Radio();
        radio.onCreate();
    }

    /** A mesh controller on a manager of its own, over the Radio. */
    private MeshController controllerOnRadio() {
        radioOn();
        MeshController controller = new MeshController();
        controller.setManager(new MeshManager());
        return controller;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void discoveryReportsTheFactoryLightsAndStops() throws Exception {
        start();
        await(() -> event("onDeviceSync", ""));
        assertEquals(List.of(BULB, STRIP, GATEWAY), discover());
        discoverFinish.clear();
        JXHome.call(activity, "RNIotManager", "stopDiscoverDevice");
        await(() -> !discoverFinish.isEmpty());
        assertEquals(FINISH, ((Number) discoverFinish.get(0)).intValue());
    }

    @Test
    public void bindingConnectsTheMeshAndGetConnectedNetsHoldsIt() throws Exception {
        startBound();
        assertEquals(DeviceType.GATEWAY.name(), device(GATEWAY).getType());
        await(() -> events.contains("onConnectionChanged {\"netFlag\":1,\"state\":" + ConnState.CONNECTED.getState() + "}"));
        assertTrue(((ReadableArray) Js.callback(activity, "RNIotManager", "getConnectedNets")).toArrayList()
                .contains((double) NetFlag.MESH.getFlag()));
        assertTrue(Js.callback(activity, "RNIotManager", "getAllDevices").toString().contains(GATEWAY));
    }

    @Test
    public void autoConnectLinksTheGivenLight() throws Exception {
        startBound();
        link(GATEWAY);
    }

    @Test
    public void controlsChangeTheLightAndItsReportedState() throws Exception {
        startBound();
        assertEquals(BULB, promise("RNIotController", "setOnOff", BULB, false, null));
        await(() -> Boolean.FALSE.equals(device(BULB).getStates().getOn()));
        assertEquals(BULB, promise("RNIotController", "setBrightness", BULB, 40, null));
        await(() -> device(BULB).getStates().getBrightness() == 40);
        assertEquals(BULB, promise("RNIotController", "setColor", BULB, Color.rgb(255, 0, 0), null));
        await(() -> device(BULB).getStates().getColor().getSpectrumRGB() == Color.rgb(255, 0, 0));
        assertEquals(BULB, promise("RNIotController", "setColorTemperature", BULB, 20, null));
        await(() -> device(BULB).getStates().getColor().getTemperature() == 20);
        await(() -> event("onDeviceStateChanged", BULB));
    }

    @Test
    public void anAlarmAddedIsReadBack() throws Exception {
        startBound();
        Map<?, ?> add = new Gson().fromJson("{\"op\":\"Add\",\"alarmData\":{\"index\":0,\"status\":\"ENABLE\","
                + "\"weekDayList\":[\"MON\",\"FRI\"],\"hour\":7,\"min\":30,"
                + "\"scene\":{\"type\":\"NORMAL\",\"name\":\"normal\",\"param\":{\"brightness\":80}}}}", Map.class);
        assertEquals(FINISH, ((Number) Js.callback(activity, "RNIotController", "alarmOperate", BULB, add)).intValue());
        await(() -> event("onAlarmOperateResult", "SUCCESS"));
        assertEquals(FINISH, ((Number) Js.callback(activity, "RNIotController", "alarmGet", BULB, Map.of("getBy", "All"))).intValue());
        await(() -> event("onAlarmGetResult", "SUCCESS"));
        String got = events.stream().filter(e -> e.startsWith("onAlarmGetResult")).findFirst().get();
        assertTrue(got, got.contains("\\\"index\\\":1,\\\"total\\\":1") && got.contains("\\\"hour\\\":7,\\\"min\\\":30")
                && got.contains("[\\\"MON\\\",\\\"FRI\\\"]"));
    }

    @Test
    public void beatDataColoursTheLightInMusicMode() throws Exception {
        startBound();
        promise("RNIotController", "enterMusicMode", BULB);
        promise("RNIotController", "sendBeatData", BULB, Map.of("mode", "NORMAL", "color", Color.rgb(0, 0, 255), "brightness", 60));
        await(() -> device(BULB).getStates().getBrightness() == 60);
        assertEquals(Color.rgb(0, 0, 255), (int) device(BULB).getStates().getColor().getSpectrumRGB());
        promise("RNIotController", "exitMusicMode", BULB);
    }

    @Test
    public void transparentDataReachesTheMcuAndItsAnswerTheListener() throws Exception {
        startBound();
        promise("RNIotController", "sendTransparentControlData", BULB, List.of(1, 2, 3), null);
        await(() -> event("onMcuTransparentData", "\"data\":[1,2,3]"));
    }

    @Test
    public void lightsJoinAndLeaveAGroup() throws Exception {
        startBound();
        String group = "1000000000000001";
        assertEquals(FINISH, ((Number) Js.callback(activity, "RNIotManager", "addDeviceToGroup", List.of(BULB, GATEWAY), group, null)).intValue());
        await(() -> event("onAddDeviceToGroupResult", GATEWAY));
        assertEquals(FINISH, ((Number) Js.callback(activity, "RNIotManager", "removeDeviceFromGroup", List.of(GATEWAY), group)).intValue());
        await(() -> event("onRemoveDeviceFromGroupResult", group));
    }

    @Test
    public void aLightTakesTheGroupsMadeForItAsARemote() throws Exception {
        startBound();
        JXHome.call(activity, "RNIotManager", "createGroupToRemote", BULB, 2, (Callback) values -> { });
        await(() -> event("onCreateRemoteGroupResult", BULB));
        List<Integer> groups = device(BULB).getSubList().stream().map(DeviceListBean::getIdInt).collect(Collectors.toList());
        assertEquals(2, new HashSet<>(groups).size());
        assertEquals(FINISH, ((Number) Js.promise(activity, "RNIotManager", "addGroupListToRemote", BULB, groups).value()).intValue());
    }

    @Test
    public void theGatewayScansAndJoinsAWlan() throws Exception {
        startBound();
        link(GATEWAY);
        Object networks = promise("RNIotManager", "scanWlan", GATEWAY, null);
        assertEquals(3, ((ReadableArray) networks).toArrayList().size());
        assertTrue(networks.toString().contains("HomeNet") && networks.toString().contains("Office-5G"));
        promise("RNIotManager", "connectWlan", GATEWAY, Map.of("ssid", "HomeNet", "key", "home-pass-1"));
    }

    @Test
    public void unbindingResetsEveryLightToTheFactoryMesh() throws Exception {
        startBound();
        assertEquals(FINISH, ((Number) Js.callback(activity, "RNIotManager", "unbindDevice", List.of(BULB, GATEWAY), false)).intValue());
        await(() -> event("onDeviceUnbindResult", BULB) && event("onDeviceUnbindResult", GATEWAY));
        JXHome.pass(500);
        assertEquals(List.of(BULB, STRIP, GATEWAY), discover());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void statusReportsParseIntoStates() {
        DefaultStatusParser parser = new DefaultStatusParser();
        StatesBean off = parser.parse(new int[] {17, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(List.of(true, false, 0), Arrays.asList(off.getOnline(), off.getOn(), off.getBrightness()));
        assertEquals(null, off.getColor());
        StatesBean red = parser.parse(new int[] {17, 1, 80, 255, 0, 0, 128, 127, 0, 0});
        assertEquals(List.of(true, 80, Color.rgb(255, 0, 0), 50), Arrays.asList(red.getOn(), red.getBrightness(),
                red.getColor().getSpectrumRGB(), red.getColor().getTemperature()));
        StatesBean warm = parser.parse(new int[] {17, 0, 50, 0, 0, 0, 40, 0, 0, 0});
        assertEquals(List.of(false, 40), Arrays.asList(warm.getOnline(), warm.getColor().getTemperature()));
        assertEquals(null, warm.getColor().getSpectrumRGB());
    }

    @Test
    public void alarmFramesCarryTheOperationIndexAndAlarm() {
        MeshController controller = controllerOnRadio();
        AlarmOpParam add = new Gson().fromJson("{\"op\":\"Add\",\"alarmData\":{\"index\":3,\"status\":\"ENABLE\","
                + "\"weekDayList\":[\"MON\",\"FRI\"],\"hour\":7,\"min\":30,\"scene\":{\"type\":\"NORMAL\",\"name\":\"normal\","
                + "\"param\":{\"brightness\":80,\"rgb\":" + Color.rgb(1, 2, 3) + ",\"colorTemperature\":50}}}}", AlarmOpParam.class);
        AlarmTask task = new AlarmTask(0x21, add, null, null, null);
        task.withMeshController(controller);
        task.run();
        assertArrayEquals(new byte[] {0x13, (byte) 0x91, 7, 30, 1, 2, 3, 127, (byte) 128, 80}, radio.sent.get(0));
        AlarmData on = new Gson().fromJson("{\"index\":1,\"status\":\"DISABLE\",\"weekDay\":96,\"hour\":22,\"min\":15,"
                + "\"scene\":{\"type\":\"SPECIAL\",\"name\":\"On\"}}", AlarmData.class);
        assertArrayEquals(new int[] {0, 96, 22, 15, 0, 0, 0, 0, 0, 201}, new DefaultAlarmParser().fromData(on));
    }

    @Test
    public void alarmAnswersParseIntoAlarms() {
        DefaultAlarmParser parser = new DefaultAlarmParser();
        AlarmData normal = parser.parse(new int[] {0x80 | 0x05, 0, 6, 45, 255, 0, 0, 255, 0, 70, 2, 3});
        assertEquals(List.of("ENABLE", "MON", "WED"), List.of(normal.getStatus(), normal.getWeekDayList().get(0), normal.getWeekDayList().get(1)));
        assertEquals(List.of(6, 45, 2, 3), List.of(normal.getHour(), normal.getMin(), normal.getIndex(), normal.getTotal()));
        assertEquals(List.of(Color.rgb(255, 0, 0), 100, 70), List.of(normal.getScene().getParam().getRgb(),
                normal.getScene().getParam().getColorTemperature(), normal.getScene().getParam().getBrightness()));
        AlarmData special = parser.parse(new int[] {0x40, 0, 22, 15, 0, 0, 0, 0, 0, 201, 1, 1});
        assertEquals(List.of("DISABLE", "SUN", "On"), List.of(special.getStatus(), special.getWeekDayList().get(0), special.getScene().getName()));
    }

    @Test
    public void meshAddressesAreFreeAndDistinct() {
        List<Integer> used = new ArrayList<>();
        for (int i = 1; i <= 250; i++) used.add(i);
        DefaultMeshAddressGen random = new DefaultMeshAddressGen(true);
        assertEquals(List.of(), random.newAddress(5, used));
        assertEquals(new HashSet<>(List.of(251, 252, 253, 254)), new HashSet<>(random.newAddress(4, used)));
        assertEquals(List.of(2, 4), new DefaultMeshAddressGen(false).newAddress(2, List.of(1, 3)));
    }

    @Test
    public void newGroupAddressesAvoidTheGroupsHeld() {
        radioOn();
        MeshManager manager = new MeshManager();
        manager.setMeshAddressGenerator(new DefaultMeshAddressGen(false));
        DeviceListBean remote = new DeviceListBean();
        remote.setDeviceId("remote");
        remote.setIdInt(5);
        DeviceListBean held = new DeviceListBean();
        held.setDeviceId("held");
        held.setType(DeviceType.GROUP.name());
        held.setIdInt(0x8001);
        manager.getDeviceList$jxhome().addAll(List.of(remote, held));
        List<DeviceListBean> made = new ArrayList<>();
        manager.createGroupToRemote("remote", 2, into(made), null);
        assertEquals(List.of(0x8002, 0x8003), made.get(0).getSubList().stream().map(DeviceListBean::getIdInt).collect(Collectors.toList()));
    }

    @Test
    public void wlanSettingsAreSplitIntoConnectPackets() {
        MeshController controller = controllerOnRadio();
        new ConnectWlanTask(Map.of("deviceIdInt", 19, "ssid", "ab"), null, null, null).withMeshController(controller).run();
        assertArrayEquals(new byte[] {2, 1, 1, 2, 'a', 'b', 0}, radio.sent.get(0));
        radio.sent.clear();
        new ConnectWlanTask(Map.of("deviceIdInt", 19, "ssid", "HomeNet", "key", "home-pass-1"), null, null, null)
                .withMeshController(controller).run();
        assertEquals(3, radio.sent.size());
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int n = 1; n <= 3; n++) {
            byte[] packet = radio.sent.get(n - 1);
            assertEquals(List.of(2, n), List.of((int) packet[0], (int) packet[1]));
            int from = n == 1 ? 3 : 2;
            assertEquals(n == 3 ? 5 : n == 1 ? 7 : 8, packet.length - from);
            if (n == 1) assertEquals(3, packet[2]);
            payload.write(packet, from, packet.length - from);
        }
        assertEquals("\u0007HomeNet\u000bhome-pass-1", payload.toString());
    }

    @Test
    public void wlanAnswersReachTheCallerOnce() {
        MeshController controller = controllerOnRadio();
        Map<String, Object> homeNet = Map.of("deviceIdInt", 19, "ssid", "HomeNet", "key", "home-pass-1");
        List<String> got = new ArrayList<>();
        Function1<DeviceInfoCallback, Unit> joined = info -> { got.add(info.getWifiMac()); return Unit.INSTANCE; };
        Function1<Integer, Unit> ended = state -> { got.add("state " + state); return Unit.INSTANCE; };
        // Joined: the MAC (hex), the software version and the model.
        ConnectWlanTask task = new ConnectWlanTask(homeNet, joined, ended, null);
        task.withMeshController(controller).run();
        task.onMessage(244, 19, new int[] {3, 1, 2, 0, 6, 0x5c, 0xcf, 0x7f, 0x0a, 0x1b});
        task.onMessage(244, 19, new int[] {3, 2, 0x03, 2, 1, 4, 2, 'G', '1', 0});
        assertEquals(List.of("5C:CF:7F:0A:1B:03", "state " + FINISH), got);
        // Joined, but the MAC alone, sent again when asked: the second answer is taken as it is.
        got.clear();
        task = new ConnectWlanTask(homeNet, joined, ended, null);
        task.withMeshController(controller).run();
        task.onMessage(244, 19, new int[] {3, 1, 1, 0, 1, 0x5c, 0, 0, 0, 0});
        assertEquals(List.of(), got);
        task.onMessage(244, 19, new int[] {3, 1, 1, 0, 1, 0x5c, 0, 0, 0, 0});
        assertEquals(List.of("5C", "state " + FINISH), got);
        // A wrong password.
        got.clear();
        task = new ConnectWlanTask(homeNet, joined, ended, null);
        task.withMeshController(controller).run();
        task.onMessage(244, 19, new int[] {3, 1, 1, 3, 0, 0, 0, 0, 0, 0});
        assertEquals(List.of("state " + FinishStates.ConfigPasswordError.getState()), got);
        // No network name, then the timeout.
        got.clear();
        MeshManagerKt.runTask(new ConnectWlanTask(Map.of("deviceIdInt", 19, "ssid", ""), joined, ended, 100L).withMeshController(controller));
        JXHome.pass(500);
        assertEquals(List.of("state " + FinishStates.Error.getState()), got);
    }

    @Test
    public void groupAnswersCountEachLightOnce() {
        MeshController controller = controllerOnRadio();
        Map<String, Object> map = Map.of("deviceIdInts", List.of(17, 19), "groupIdInt", 0x8001);
        List<List<Integer>> confirmed = new ArrayList<>();
        List<Integer> finish = new ArrayList<>();
        Function1<List<Integer>, Unit> copy = ids -> { confirmed.add(new ArrayList<>(ids)); return Unit.INSTANCE; };
        AddDeviceToGroupTask add = new AddDeviceToGroupTask(map, copy, into(finish), null);
        add.withMeshController(controller).run();
        add.onMessage(0xD4, 17, new int[] {0x01, 0x80});
        add.onMessage(0xD4, 17, new int[] {0x01, 0x80});
        assertEquals(List.of(), finish);
        add.onMessage(0xD4, 19, new int[] {0x01, 0x80});
        assertEquals(List.of(List.of(17, 19)), confirmed);
        assertEquals(List.of(FINISH), finish);
        confirmed.clear();
        finish.clear();
        RemoveDeviceFromGroupTask remove = new RemoveDeviceFromGroupTask(map, copy, into(finish), null);
        remove.withMeshController(controller).run();
        remove.onMessage(0xD4, 19, new int[] {0xFF, 0xFF});
        remove.onMessage(0xD4, 19, new int[] {0xFF, 0xFF});
        assertEquals(List.of(), finish);
        remove.onMessage(0xD4, 17, new int[] {0xFF, 0xFF});
        assertEquals(List.of(List.of(19, 17)), confirmed);
        assertEquals(List.of(FINISH), finish);
    }

    @Test
    public void batteryDataCoversEveryDayOfTheRange() {
        MeshController controller = controllerOnRadio();
        List<List<BatteryData>> results = new ArrayList<>();
        List<Integer> finish = new ArrayList<>();
        QuerySensorBatteryDataTask task = new QuerySensorBatteryDataTask(17,
                Map.of("startTime", "2024-01-30", "endTime", "2024-02-01"), into(results), into(finish), null);
        task.withMeshController(controller).run();
        task.onMessage(0xEB, 17, new int[] {17, 0x31, 0, 0, 3, 5, 3, 4, 3, 3});
        assertEquals(List.of(FINISH), finish);
        assertEquals(List.of("2024-01-30 3.5", "2024-01-31 3.4", "2024-02-01 3.3"),
                results.get(0).stream().map(d -> d.getTime() + " " + d.getConsumption()).collect(Collectors.toList()));
        // A range over the spring clock change, one hour short.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            assertEquals(List.of("2024-03-30", "2024-03-31", "2024-04-01"), DaysDistanceKt.getTimeDistanceDayList(2024, 3, 30, 2024, 4, 1));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bitRangesOfAByteReadAsNumbers() {
        assertEquals(List.of(13, 0xB4, 1), List.of(NumberUtilKt.byteToInt((byte) 0xB4, 2, 5),
                NumberUtilKt.byteToInt((byte) 0xB4, 0, 7), NumberUtilKt.byteToInt((byte) 0xB4, 7, 7)));
    }

    @Test
    public void multiElementControlEndsWithErrorOnAValueNotAnInt() {
        List<Integer> finish = new ArrayList<>();
        controllerOnRadio().multiElementControl(BULB, Map.of("color", Color.rgb(255, 0, 0), "brightness", 40.0), null, into(finish));
        assertEquals(List.of(FinishStates.Error.getState()), finish);
    }
}
