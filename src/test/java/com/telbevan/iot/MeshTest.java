package com.telbevan.iot;

import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.google.gson.Gson;
import com.telbevan.iot.api.AlarmData;
import com.telbevan.iot.api.AlarmGetCallback;
import com.telbevan.iot.api.AlarmGetParam;
import com.telbevan.iot.api.AlarmOpCallback;
import com.telbevan.iot.api.AlarmOpParam;
import com.telbevan.iot.api.ConnState;
import com.telbevan.iot.api.DeviceType;
import com.telbevan.iot.api.FinishStates;
import com.telbevan.iot.api.McuTransparentController;
import com.telbevan.iot.api.MusicModeController;
import com.telbevan.iot.api.NetFlag;
import com.telbevan.iot.api.Result;
import com.telbevan.iot.api.bean.DeviceListBean;
import com.telbevan.iot.api.bean.StatesBean;
import com.telbevan.iot.api.bean.WlanBean;
import com.telbevan.iot.ext.mesh.DefaultAlarmParser;
import com.telbevan.iot.ext.mesh.DefaultMeshAddressGen;
import com.telbevan.iot.ext.mesh.DefaultStatusParser;
import com.telbevan.iot.ext.mesh.MeshController;
import com.telbevan.iot.ext.mesh.MeshManager;
import com.telbevan.iot.ext.mesh.MeshManagerKt;
import com.telbevan.iot.ext.mesh.task.AlarmTask;
import com.telbevan.iot.ext.mesh.task.ConnectWlanTask;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Bluetooth mesh lights (examples/mesh-lights.json, stubs/telink) through the mesh manager the SDK
 * loads from coremoduleconfig when MainActivity's RNIotManager is initialised and the account has
 * logged in (the mesh name and password come with the login). The cloud stand-in must run.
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

    /** start(), then the bulb and the gateway found and bound (the strip refuses) and connected. */
    private void startBound() throws Exception {
        start();
        assertEquals(List.of(BULB, STRIP, GATEWAY), discover(null));
        List<DeviceListBean> bound = new CopyOnWriteArrayList<>();
        List<DeviceListBean> failed = new CopyOnWriteArrayList<>();
        List<Integer> finish = new CopyOnWriteArrayList<>();
        mesh.bindDevice(List.of(BULB, STRIP, GATEWAY), null, all(bound), all(failed), into(finish), null);
        await(() -> !finish.isEmpty() && mesh.getConnected());
        assertEquals(List.of(FINISH), finish);
        assertEquals(List.of(BULB, GATEWAY), ids(bound));
        assertEquals(List.of(STRIP), ids(failed));
    }

    /**
     * The lights found. A device sync of the cloud (the wan manager, when in the build) makes the
     * mesh manager connect, which ends a scan or turns a connect to the strongest light: try again.
     */
    private List<String> discover(Function1<Integer, Unit> onFinish) {
        List<DeviceListBean> found = new CopyOnWriteArrayList<>();
        for (int round = 0; round < 5 && found.size() < 3; round++) {
            found.clear();
            mesh.discoverDevice(all(found), onFinish);
            for (int i = 0; i < 200 && found.size() < 3; i++) JXHome.pass(10);
        }
        return ids(found);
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

    private static <T> Function1<List<? extends T>, Unit> all(List<T> list) {
        return values -> { list.addAll(values); return Unit.INSTANCE; };
    }

    private static List<String> ids(List<DeviceListBean> devices) {
        return devices.stream().map(DeviceListBean::getDeviceId).collect(Collectors.toList());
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
        List<Integer> finish = new CopyOnWriteArrayList<>();
        assertEquals(List.of(BULB, STRIP, GATEWAY), discover(into(finish)));
        mesh.stopDiscoverDevice();
        assertEquals(List.of(FINISH), finish);
    }

    @Test
    public void bindingConnectsTheMeshAndGetConnectedNetsHoldsIt() throws Exception {
        startBound();
        assertEquals(DeviceType.GATEWAY.name(), device(GATEWAY).getType());
        await(() -> events.contains("onConnectionChanged {\"netFlag\":1,\"state\":" + ConnState.CONNECTED.getState() + "}"));
        List<Object> nets = new ArrayList<>();
        JXHome.call(activity, "RNIotManager", "getConnectedNets", (Callback) values -> nets.addAll(((ReadableArray) values[0]).toArrayList()));
        assertTrue(nets.contains((double) NetFlag.MESH.getFlag()));
    }

    @Test
    public void autoConnectLinksTheGivenLight() throws Exception {
        startBound();
        link(GATEWAY);
    }

    @Test
    public void controlsChangeTheLightAndItsReportedState() throws Exception {
        startBound();
        List<String> done = new CopyOnWriteArrayList<>();
        List<Integer> finish = new CopyOnWriteArrayList<>();
        mesh.getController().setOnOff(BULB, false, null, into(done), into(finish));
        await(() -> finish.size() == 1 && Boolean.FALSE.equals(device(BULB).getStates().getOn()));
        mesh.getController().setBrightness(BULB, 40, null, into(done), into(finish));
        await(() -> finish.size() == 2 && device(BULB).getStates().getBrightness() == 40);
        mesh.getController().setColor(BULB, Color.rgb(255, 0, 0), null, into(done), into(finish));
        await(() -> finish.size() == 3 && device(BULB).getStates().getColor().getSpectrumRGB() == Color.rgb(255, 0, 0));
        mesh.getController().setColorTemperature(BULB, 20, null, into(done), into(finish));
        await(() -> finish.size() == 4 && device(BULB).getStates().getColor().getTemperature() == 20);
        assertEquals(List.of(BULB, BULB, BULB, BULB), done);
        assertEquals(List.of(FINISH, FINISH, FINISH, FINISH), finish);
    }

    @Test
    public void anAlarmAddedIsReadBack() throws Exception {
        startBound();
        AlarmOpParam add = new Gson().fromJson("{\"op\":\"Add\",\"alarmData\":{\"index\":0,\"status\":\"ENABLE\","
                + "\"weekDayList\":[\"MON\",\"FRI\"],\"hour\":7,\"min\":30,"
                + "\"scene\":{\"type\":\"NORMAL\",\"name\":\"normal\",\"param\":{\"brightness\":80}}}}", AlarmOpParam.class);
        List<AlarmOpCallback> added = new CopyOnWriteArrayList<>();
        List<Integer> finish = new CopyOnWriteArrayList<>();
        mesh.getController().alarmOperate(BULB, add, into(added), into(finish));
        await(() -> finish.size() == 1);
        assertEquals(Result.SUCCESS, added.get(0).getResult());
        List<AlarmGetCallback> got = new CopyOnWriteArrayList<>();
        mesh.getController().alarmGet(BULB, new AlarmGetParam(), into(got), into(finish));
        await(() -> finish.size() == 2);
        AlarmData alarm = got.get(0).getAlarmData();
        assertEquals(List.of(1, 1, 7, 30, 80), List.of(alarm.getIndex(), alarm.getTotal(), alarm.getHour(), alarm.getMin(),
                alarm.getScene().getParam().getBrightness()));
        assertEquals(List.of("MON", "FRI"), alarm.getWeekDayList());
        assertEquals(List.of(FINISH, FINISH), finish);
    }

    @Test
    public void beatDataColoursTheLightInMusicMode() throws Exception {
        startBound();
        MusicModeController music = (MusicModeController) mesh.getController();
        List<String> done = new CopyOnWriteArrayList<>();
        music.enterMusicMode(BULB, into(done), null);
        music.sendBeatData(BULB, Map.of("mode", "NORMAL", "color", Color.rgb(0, 0, 255), "brightness", 60), into(done), null);
        await(() -> device(BULB).getStates().getBrightness() == 60);
        assertEquals(Color.rgb(0, 0, 255), (int) device(BULB).getStates().getColor().getSpectrumRGB());
        music.exitMusicMode(BULB, into(done), null);
        assertEquals(List.of(BULB, BULB, BULB), done);
    }

    @Test
    public void transparentDataReachesTheMcuAndItsAnswerTheListener() throws Exception {
        startBound();
        McuTransparentController mcu = (McuTransparentController) mesh.getController();
        List<byte[]> received = new CopyOnWriteArrayList<>();
        mcu.addTransparentDataListener((id, data, ext) -> { received.add(data); return Unit.INSTANCE; });
        List<Integer> finish = new CopyOnWriteArrayList<>();
        mcu.sendTransparentControlData(BULB, new byte[] {1, 2, 3}, null, null, into(finish));
        await(() -> received.size() == 1);
        assertArrayEquals(new byte[] {1, 2, 3}, received.get(0));
        assertEquals(List.of(FINISH), finish);
    }

    @Test
    public void lightsJoinAndLeaveAGroup() throws Exception {
        startBound();
        List<DeviceListBean> groups = new CopyOnWriteArrayList<>();
        List<Integer> finish = new CopyOnWriteArrayList<>();
        mesh.addDeviceToGroup(List.of(BULB, GATEWAY), null, null, into(groups), into(finish));
        await(() -> finish.size() == 1);
        DeviceListBean group = groups.get(0);
        assertTrue(group.getIdInt() > 0x8000);
        assertEquals(List.of(BULB, GATEWAY), ids(group.getSubList()));
        mesh.removeDeviceFromGroup(List.of(GATEWAY), group.getDeviceId(), null, into(groups), into(finish));
        await(() -> finish.size() == 2);
        assertEquals(List.of(BULB), ids(groups.get(1).getSubList()));
        assertEquals(List.of(FINISH, FINISH), finish);
    }

    @Test
    public void aLightTakesTheGroupsMadeForItAsARemote() throws Exception {
        startBound();
        List<DeviceListBean> remote = new CopyOnWriteArrayList<>();
        mesh.createGroupToRemote(BULB, 2, into(remote), null);
        List<Integer> groups = remote.get(0).getSubList().stream().map(DeviceListBean::getIdInt).collect(Collectors.toList());
        assertEquals(2, new HashSet<>(groups).size());
        List<Integer> finish = new CopyOnWriteArrayList<>();
        mesh.addGroupListToRemote(BULB, groups, into(finish));
        await(() -> finish.size() == 1);
        assertEquals(List.of(FINISH), finish);
    }

    @Test
    public void theGatewayScansAndJoinsAWlan() throws Exception {
        startBound();
        List<WlanBean> scanned = new CopyOnWriteArrayList<>();
        List<Integer> finish = new CopyOnWriteArrayList<>();
        link(GATEWAY);
        mesh.scanWlan(GATEWAY, null, all(scanned), into(finish));
        await(() -> finish.size() == 1);
        assertEquals(List.of("HomeNet ENC 72", "Guest OPEN 40", "Office-5G ENC 23"), scanned.stream()
                .map(w -> w.getSsid() + " " + w.getType() + " " + w.getLevel()).collect(Collectors.toList()));
        List<DeviceListBean> joined = new CopyOnWriteArrayList<>();
        mesh.connectWlan(GATEWAY, Map.of("ssid", "HomeNet", "key", "home-pass-1"), into(joined), into(finish));
        await(() -> finish.size() == 2);
        assertEquals(List.of(GATEWAY), ids(joined));
        assertEquals(List.of(FINISH, FINISH), finish);
    }

    @Test
    public void unbindingResetsEveryLightToTheFactoryMesh() throws Exception {
        startBound();
        List<List<DeviceListBean>> unbound = new CopyOnWriteArrayList<>();
        mesh.unbindDevice(List.of(BULB, GATEWAY), into(unbound), null, null);
        await(() -> unbound.size() == 1);
        assertEquals(List.of(BULB, GATEWAY), ids(unbound.get(0)));
        JXHome.pass(500);
        assertEquals(List.of(BULB, STRIP, GATEWAY), discover(null));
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
}
