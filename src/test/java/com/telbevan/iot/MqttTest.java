package com.telbevan.iot;

import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.telbevan.iot.api.FinishStates;
import com.telbevan.iot.api.bean.CommandListBean;
import com.telbevan.iot.api.bean.DeviceListBean;
import com.telbevan.iot.api.bean.OutputBean;
import com.telbevan.iot.api.bean.PayloadBean;
import com.telbevan.iot.ext.mqtt.IotHelper;
import com.telbevan.iot.ext.mqtt.MqttManager;
import com.telbevan.iot.ext.mqtt.MqttManagerKt;
import com.telbevan.iot.ext.mqtt.MsgBean;
import com.telbevan.iot.ext.mqtt.task.NCommonTask;
import com.telbevan.iot.ext.mqtt.task.SetOnOffTask;
import com.telbevan.smarthome.JXHome;
import com.telbevan.smarthome.Js;
import com.telbevan.smarthome.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Cloud devices over MQTT: the cloud's stand-in on mosquitto (stubs/start runs both). */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private static final String LIGHT = "5ccf7f0a1b01", CCT_LAMP = "5ccf7f0a1b02", PLUG = "5ccf7f0a1b03";
    private final List<String> events = new CopyOnWriteArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        ReactContext.jsEventListener = (name, data) -> events.add(name + " " + data);
        activity = JXHome.start();
    }

    @After
    public void tearDown() throws Exception {
        JXHome.call(activity, "RNIotManager", "destroy");
        ReactContext.jsEventListener = null;
    }

    /** A new account (with the cloud's seed devices), logged in, its devices synced. */
    private void login() throws Exception {
        String email = "mq" + System.nanoTime() + "@example.com";
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
        promise("RNAccountManager", "register", email, "pw-1", "en_US").value();
        promise("RNAccountManager", "login", email, "pw-1").value();
        awaitEvent("onDeviceSync", PLUG);
    }

    private Js.Result promise(String module, String method, Object... args) throws Exception {
        Js.Result result = new Js.Result();
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = result;
        JXHome.call(activity, module, method, all);
        return result.await();
    }

    private int code(String module, String method, Object... args) throws Exception {
        return ((Number) callback(module, method, args)).intValue();
    }

    private Object callback(String module, String method, Object... args) throws Exception {
        List<Object> got = new CopyOnWriteArrayList<>();
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = (Callback) values -> got.add(values[0]);
        JXHome.call(activity, module, method, all);
        for (int i = 0; i < 1000 && got.isEmpty(); i++) JXHome.pass(10);
        assertEquals(1, got.size());
        return got.get(0);
    }

    private String awaitEvent(String name, String part) {
        for (int i = 0; i < 1000; i++) {
            for (String event : events) if (event.startsWith(name + " ") && event.contains(part)) return event;
            JXHome.pass(10);
        }
        throw new AssertionError("No event " + name + " with " + part + " in " + events);
    }

    @Test
    public void loginConnectsTheCloudAndSyncsItsDevices() throws Exception {
        login();
        awaitEvent("onConnectionChanged", "\"netFlag\":4,\"state\":1");
        assertTrue(((ReadableArray) callback("RNIotManager", "getConnectedNets")).toArrayList().contains(4.0));
        assertTrue(callback("RNIotManager", "getAllDevices").toString().contains(CCT_LAMP));
        awaitEvent("onDeviceStateChanged", LIGHT);
    }

    @Test
    public void controlChangesTheCloudDevice() throws Exception {
        login();
        assertEquals(LIGHT, promise("RNIotController", "setOnOff", LIGHT, true, null).value());
        assertEquals(LIGHT, promise("RNIotController", "setBrightness", LIGHT, 30, null).value());
        awaitEvent("onDeviceStateChanged", "\\\"brightness\\\":30");
        assertEquals(LIGHT, promise("RNIotController", "setColor", LIGHT, 255, null).value());
        awaitEvent("onDeviceStateChanged", "\\\"spectrumRGB\\\":255");
        assertEquals(CCT_LAMP, promise("RNIotController", "setColorTemperature", CCT_LAMP, 4000, null).value());
        awaitEvent("onDeviceStateChanged", "\\\"temperature\\\":4000");
        assertEquals(String.valueOf(FinishStates.NotSupported.getState()),
                promise("RNIotController", "setOnOff", "no-such-device", true, null).rejection());
    }

    @Test
    public void devicesAreRenamedGroupedUnboundAndDeleted() throws Exception {
        login();
        assertTrue(promise("RNIotManager", "renameDevice", PLUG, "Coffee machine").value().toString().contains("Coffee machine"));
        assertEquals(0, code("RNIotManager", "addDeviceToGroup", List.of(LIGHT, CCT_LAMP), null, Map.of("name", "Upstairs")));
        awaitEvent("onAddDeviceToGroupResult", CCT_LAMP);
        assertEquals(0, code("RNIotManager", "removeDeviceFromGroup", List.of(PLUG), "1000000000000001"));
        awaitEvent("onRemoveDeviceFromGroupResult", "1000000000000001");
        assertEquals(0, code("RNIotManager", "unbindDevice", List.of(CCT_LAMP), false));
        awaitEvent("onDeviceUnbindResult", CCT_LAMP);
        assertEquals(PLUG, promise("RNIotManager", "deleteDevice", PLUG).value());
        awaitEvent("onDeviceDelete", PLUG);
        String all = callback("RNIotManager", "getAllDevices").toString();
        assertFalse(all.contains(PLUG) || all.contains(CCT_LAMP));
    }

    @Test
    public void scenesTakeDevicesAndRun() throws Exception {
        login();
        String scene = "2000000000000001";
        assertTrue(promise("RNIotExternalSceneManager", "addDevicesToScene", List.of(LIGHT), scene,
                Map.of("paramList", List.of(Map.of("on", true, "brightness", 40)))).value().toString().contains(LIGHT));
        assertEquals("s", promise("RNIotExternalSceneManager", "activateScene", scene).value());
        awaitEvent("onDeviceStateChanged", "\\\"brightness\\\":40");
        assertFalse(promise("RNIotExternalSceneManager", "removeDevicesFromScene", List.of(LIGHT), scene, null).value().toString().contains(LIGHT));
        assertEquals("s", promise("RNIotExternalSceneManager", "activateScene", "4105220726691187").value());
    }

    @Test
    public void theTopicFollowsOneDeviceAGroupOrSeveral() {
        IotHelper.INSTANCE.init(Map.of("userId", "u1", "groupId", "g1", "clientId", "App_a1"));
        MqttManager manager = new MqttManager();
        DeviceListBean group = new DeviceListBean();
        group.setDeviceId("grp-1");
        group.setType("GROUP");
        manager.onSyncDevices(List.of(group));
        assertEquals("Server/Dev_aabbcc/u1", manager.getTopicAndTargets(List.of("AA:BB:CC"), false).getTopic());
        assertEquals("Server/Grp_grp-1/u1", manager.getTopicAndTargets(List.of("grp-1"), false).getTopic());
        MqttManager.TopicAndTargets several = manager.getTopicAndTargets(List.of("d1", "d2"), false);
        assertEquals("Server/Grp_g1/u1", several.getTopic());
        assertEquals(List.of("d1", "d2"), several.getTargetList());
        assertEquals("Telbevan/App_a1/u1/compressed", IotHelper.INSTANCE.pubAppSelfRoutingKey(true));
    }

    @Test
    public void aCompressedSyncIsUnpacked() throws Exception {
        MqttManager manager = new MqttManager();
        manager.init(activity.getApplicationContext(), null, null);
        List<List<DeviceListBean>> synced = new ArrayList<>();
        manager.deviceProvideListener(devices -> { synced.add(devices); return Unit.INSTANCE; }, null, null);
        String json = "{\"requestId\":\"r1\",\"intent\":\"SYNC\",\"payload\":{\"devices\":[{\"deviceId\":\"" + LIGHT + "\"}]}}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        byte[] payload = Base64.encode(zipped.toByteArray(), Base64.NO_WRAP);
        manager.handleMessage$jxhome("Cloud/App_a1/u1/compressed", payload);
        JXHome.pass(50);
        assertEquals(LIGHT, synced.get(0).get(0).getDeviceId());
        manager.release();
    }

    @Test
    public void repliesMatchTheirRequestAndPartialOnesFinishAtTheTimeout() throws Exception {
        List<Object> results = new CopyOnWriteArrayList<>();
        List<Integer> finishes = new CopyOnWriteArrayList<>();
        SetOnOffTask task = new SetOnOffTask("Server/Grp_g1/u1", List.of("d1", "d2"), true, null,
                ids -> { results.add(new ArrayList<>(ids)); return Unit.INSTANCE; },
                state -> { finishes.add(state); return Unit.INSTANCE; }, 300L);
        MqttManagerKt.runTask(task);
        Field requestId = NCommonTask.class.getDeclaredField("requestId");
        requestId.setAccessible(true);
        assertFalse(task.onMessage((Object) reply("another-request", "d1")));
        assertTrue(task.onMessage((Object) reply((String) requestId.get(task), "d1")));
        assertTrue(finishes.isEmpty());
        JXHome.pass(600);
        assertEquals(List.of(List.of("d1")), results);
        assertEquals(List.of(FinishStates.Finish.getState()), finishes);
        assertFalse(MqttManagerKt.getTaskList().contains(task));
    }

    private static OutputBean reply(String requestId, String id) {
        CommandListBean command = new CommandListBean();
        command.setStatus("SUCCESS");
        command.setIds(List.of(id));
        PayloadBean payload = new PayloadBean();
        payload.setCommands(List.of(command));
        OutputBean bean = new OutputBean();
        bean.setRequestId(requestId);
        bean.setIntent("EXECUTE");
        bean.setPayload(payload);
        return bean;
    }

    @Test
    public void queuedMessagesOfTheSameTimeAreKeptApartAndRemovable() {
        ConcurrentSkipListSet<MsgBean> queue = new ConcurrentSkipListSet<>();
        MsgBean first = new MsgBean(1L, "Server", "a"), second = new MsgBean(1L, "Server", "b");
        queue.add(first);
        queue.add(second);
        assertEquals(2, queue.size());
        queue.removeAll(List.of(first));
        assertEquals(List.of(second), new ArrayList<>(queue));
    }
}
