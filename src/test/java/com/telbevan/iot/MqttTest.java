/*
 * Robolectric tests that drive the app through its React Native bridge modules against a local
 * MQTT broker and cloud service, and that also exercise the MQTT classes of the SDK directly.
 * setUp starts the activity and an event recorder, and tearDown destroys the IoT manager and then
 * stops the recorder. Most bridge tests call login() first; the tests then make calls through Js
 * and JXHome and wait for the matching events. The lower-level tests build clients, managers,
 * tasks, message queues and OTA handlers by hand, feed them replies or payloads, and check the
 * callbacks, topics and state that result.
 */
package com.telbevan.iot;

import android.util.Base64;

import com.facebook.react.bridge.ReadableArray;
import com.google.gson.Gson;
import com.telbevan.iot.api.DeviceType;
import com.telbevan.iot.api.FinishStates;
import com.telbevan.iot.api.NetFlag;
import com.telbevan.iot.api.bean.CommandListBean;
import com.telbevan.iot.api.bean.DeviceListBean;
import com.telbevan.iot.api.bean.OtaStateBean;
import com.telbevan.iot.api.bean.OutputBean;
import com.telbevan.iot.api.bean.PayloadBean;
import com.telbevan.iot.api.bean.StatesBean;
import com.telbevan.iot.core.IotManagerImpl;
import com.telbevan.iot.ext.mqtt.IotHelper;
import com.telbevan.iot.ext.mqtt.MqttClient;
import com.telbevan.iot.ext.mqtt.MqttController;
import com.telbevan.iot.ext.mqtt.MqttManager;
import com.telbevan.iot.ext.mqtt.MqttOtaHandler;
import com.telbevan.iot.ext.mqtt.MsgBean;
import com.telbevan.iot.ext.mqtt.TasksKt;
import com.telbevan.iot.ext.mqtt.task.CompatCtrlTask;
import com.telbevan.iot.ext.mqtt.task.NCommonTask;
import com.telbevan.iot.ext.mqtt.task.RemoveDeviceFromGroupTask;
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
import kotlin.jvm.functions.Function4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Cloud devices over MQTT: the cloud's stand-in on mosquitto (stubs/start runs both). */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    /**
     * MAC-style ids of devices that each new account gets from the cloud; login() waits until the
     * plug appears, and the tests address the others afterwards.
     */
    private static final String LIGHT = "5ccf7f0a1b01", CCT_LAMP = "5ccf7f0a1b02", PLUG = "5ccf7f0a1b03";
    /**
     * Records bridge events; await(name, fragment, timeout) returns the text of the first matching
     * event and throws an AssertionError when none arrives in time.
     */
    private Js.Events events;
    private MainActivity activity;

    @Before
    public void setUp() {
        events = new Js.Events();
        activity = JXHome.start();
    }

    @After
    public void tearDown() throws Exception {
        // Each test's login() initialises RNIotManager again, so the manager is destroyed here,
        // before the event recorder is stopped.
        JXHome.call(activity, "RNIotManager", "destroy");
        events.stop();
    }

    /** A new account (with the cloud's seed devices), logged in, its devices synced. */
    private void login() throws Exception {
        // nanoTime makes the address unique, so register never meets an account left behind by an
        // earlier test against the same cloud.
        String email = "mq" + System.nanoTime() + "@example.com";
        // The manager is initialised before register and login; the flags value 7 is passed
        // exactly as given.
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
        Js.promise(activity, "RNAccountManager", "register", email, "pw-1", "en_US").value();
        Js.promise(activity, "RNAccountManager", "login", email, "pw-1").value();
        // The sync that names the plug is taken as proof that the account's devices reached the
        // SDK; it must arrive within 10 s.
        events.await("onDeviceSync", PLUG, 10000);
    }

    /**
     * Wraps bridge methods that answer through a callback with a numeric code; the value is cast
     * to Number because bridge numbers can arrive as Double, so 0.0 becomes 0.
     */
    private int code(String module, String method, Object... args) throws Exception {
        return ((Number) Js.callback(activity, module, method, args)).intValue();
    }

    @Test
    public void loginConnectsTheCloudAndSyncsItsDevices() throws Exception {
        login();
        // Matched as raw JSON text; getConnectedNets below returns doubles, which is why it is
        // checked for 4.0 rather than 4.
        events.await("onConnectionChanged", "\"netFlag\":4,\"state\":1", 10000);
        assertTrue(((ReadableArray) Js.callback(activity, "RNIotManager", "getConnectedNets")).toArrayList().contains(4.0));
        assertTrue(Js.callback(activity, "RNIotManager", "getAllDevices").toString().contains(CCT_LAMP));
        events.await("onDeviceStateChanged", LIGHT, 10000);
    }

    @Test
    public void aChangedUrlTakesEffectAtTheNextConnect() {
        MqttClient client = new MqttClient();
        client.init(activity.getApplicationContext());
        // Port 1 on localhost refuses the connection, so the first connect must fail.
        client.config(Map.of("url", "tcp://127.0.0.1:1", "clientId", "App_c" + System.nanoTime(),
                "userId", "u1", "token", "t1", "topicList", List.of()));
        client.connect();
        // JXHome.pass lets the given number of milliseconds go by, so the connect attempt can
        // settle.
        JXHome.pass(1000);
        assertFalse(client.isConnected());
        // Only the url is supplied here; the second connect still succeeds, which shows that
        // config merges new keys into the earlier settings instead of replacing them.
        client.config(Map.of("url", "tcp://127.0.0.1:6300"));
        client.connect();
        JXHome.pass(2000);
        assertTrue(client.isConnected());
        client.destroy();
    }

    @Test
    public void controlChangesTheCloudDevice() throws Exception {
        login();
        // Each control promise resolves with the id of the device it changed.
        assertEquals(LIGHT, Js.promise(activity, "RNIotController", "setOnOff", LIGHT, true, null).value());
        assertEquals(LIGHT, Js.promise(activity, "RNIotController", "setBrightness", LIGHT, 30, null).value());
        // The state JSON is nested as a string inside the event, so its quotes appear in the
        // recorded text as \" and the fragment has to escape them.
        events.await("onDeviceStateChanged", "\\\"brightness\\\":30", 10000);
        assertEquals(LIGHT, Js.promise(activity, "RNIotController", "setColor", LIGHT, 255, null).value());
        events.await("onDeviceStateChanged", "\\\"spectrumRGB\\\":255", 10000);
        assertEquals(CCT_LAMP, Js.promise(activity, "RNIotController", "setColorTemperature", CCT_LAMP, 4000, null).value());
        events.await("onDeviceStateChanged", "\\\"temperature\\\":4000", 10000);
        // An unknown id rejects the promise, and the rejection carries the NotSupported state code
        // as a string.
        assertEquals(String.valueOf(FinishStates.NotSupported.getState()),
                Js.promise(activity, "RNIotController", "setOnOff", "no-such-device", true, null).rejection());
    }

    @Test
    public void devicesAreRenamedGroupedUnboundAndDeleted() throws Exception {
        login();
        JXHome.pass(2000); // the cloud's second sync, which leaves the SDK its own copy of the group
        // A code of 0 means the request was accepted; the outcome arrives later as
        // onRemoveDeviceFromGroupResult.
        assertEquals(0, code("RNIotManager", "removeDeviceFromGroup", List.of(PLUG), "1000000000000001"));
        // The result event for the group must no longer list the plug.
        assertFalse(events.await("onRemoveDeviceFromGroupResult", "1000000000000001", 10000).contains(PLUG));
        assertTrue(Js.promise(activity, "RNIotManager", "renameDevice", PLUG, "Coffee machine").value().toString().contains("Coffee machine"));
        // No group id but a name, so the light and the lamp are put into a group called Upstairs.
        assertEquals(0, code("RNIotManager", "addDeviceToGroup", List.of(LIGHT, CCT_LAMP), null, Map.of("name", "Upstairs")));
        events.await("onAddDeviceToGroupResult", CCT_LAMP, 10000);
        assertEquals(0, code("RNIotManager", "unbindDevice", List.of(CCT_LAMP), false));
        events.await("onDeviceUnbindResult", CCT_LAMP, 10000);
        assertEquals(PLUG, Js.promise(activity, "RNIotManager", "deleteDevice", PLUG).value());
        events.await("onDeviceDelete", PLUG, 10000);
        // After the unbind and the delete, the SDK's device list must name neither device.
        String all = Js.callback(activity, "RNIotManager", "getAllDevices").toString();
        assertFalse(all.contains(PLUG) || all.contains(CCT_LAMP));
    }

    @Test
    public void scenesTakeDevicesAndRun() throws Exception {
        login();
        String scene = "2000000000000001";
        // paramList holds one parameter map per listed device, in the same order, so here the
        // light is stored with on and brightness 40.
        assertTrue(Js.promise(activity, "RNIotExternalSceneManager", "addDevicesToScene", List.of(LIGHT), scene,
                Map.of("paramList", List.of(Map.of("on", true, "brightness", 40)))).value().toString().contains(LIGHT));
        // Activation resolves with "s"; the brightness-40 state change that follows shows the
        // stored parameters were applied.
        assertEquals("s", Js.promise(activity, "RNIotExternalSceneManager", "activateScene", scene).value());
        events.await("onDeviceStateChanged", "\\\"brightness\\\":40", 10000);
        assertFalse(Js.promise(activity, "RNIotExternalSceneManager", "removeDevicesFromScene", List.of(LIGHT), scene, null).value().toString().contains(LIGHT));
        // A second scene id is activated as well, and it must resolve with "s" too.
        assertEquals("s", Js.promise(activity, "RNIotExternalSceneManager", "activateScene", "4105220726691187").value());
    }

    @Test
    public void aRenamedDeviceStaysInItsGroup() throws Exception {
        login();
        JXHome.pass(2000); // the cloud's second sync, which leaves the SDK its own copy of the group
        Js.promise(activity, "RNIotManager", "renameDevice", PLUG, "Coffee machine").value();
        // Reads the SDK's own device list through its internal accessor, then takes the group's
        // entry and checks its sub list after the rename.
        String group = JXIot.INSTANCE.getIotManagerImpl$jxhome().getDeviceList().stream()
                .filter(d -> "1000000000000001".equals(d.getDeviceId())).findFirst().get().getSubList().toString();
        assertTrue(group.contains(PLUG));
    }

    @Test
    public void aSceneLeftByOneDeviceKeepsTheNetOfTheOther() throws Exception {
        login();
        String scene = "2000000000000001";
        // Two devices and two parameter maps, matched by position.
        Js.promise(activity, "RNIotExternalSceneManager", "addDevicesToScene", List.of(LIGHT, CCT_LAMP), scene,
                Map.of("paramList", List.of(Map.of("on", true), Map.of("on", true)))).value();
        Object left = Js.promise(activity, "RNIotExternalSceneManager", "removeDevicesFromScene", List.of(LIGHT), scene, null).value();
        // The scene returned after removing the light is parsed as a DeviceListBean; its network
        // flags must be exactly WAN, because the lamp is still in it.
        assertEquals(Integer.valueOf(NetFlag.WAN.getFlag()), new Gson().fromJson(left.toString(), DeviceListBean.class).getNetworkFlags());
    }

    /** A bean of the SDK's device list, on the given nets and active on activeFlags. */
    private static DeviceListBean device(String id, DeviceType type, int networkFlags, int activeFlags) {
        DeviceListBean device = new DeviceListBean();
        device.setDeviceId(id);
        device.setType(type.name());
        device.setNetworkFlags(networkFlags);
        device.setStates(new StatesBean());
        device.getStates().setActiveFlags(activeFlags);
        return device;
    }

    @Test
    public void aGatewayReportedOfflineAgainLeavesTheWanOfTheOnlineOne() {
        // A fresh SDK instance, separate from the bridge's, so its device list holds only what the
        // test adds.
        IotManagerImpl sdk = new IotManagerImpl(activity.getApplicationContext());
        int meshWan = NetFlag.MESH.getFlag() | NetFlag.WAN.getFlag();
        DeviceListBean online = device("gw-1", DeviceType.GATEWAY, meshWan, NetFlag.WAN.getFlag());
        // Both gateways sit on MESH and WAN, but only gw-1 is active on WAN.
        sdk.getDeviceList().addAll(List.of(online, device("gw-2", DeviceType.GATEWAY, meshWan, 0)));
        DeviceListBean report = device("gw-2", DeviceType.GATEWAY, meshWan, 0);
        report.getStates().setOnline(false);
        // The offline report for gw-2 must leave gw-1's WAN active flag in place.
        sdk.handleOnStateChange$jxhome(NetFlag.WAN, List.of(report));
        assertEquals(Integer.valueOf(NetFlag.WAN.getFlag()), online.getStates().getActiveFlags());
    }

    @Test
    public void anUnbindThroughTheGatewayFinishes() throws Exception {
        login();
        JXHome.pass(2000); // the cloud's second sync first
        int mesh = NetFlag.MESH.getFlag();
        // A mesh-only light plus a gateway that is active on WAN, so the light's unbind has to
        // travel through the gateway; the call is expected to return Finish.
        JXIot.INSTANCE.getIotManagerImpl$jxhome().getDeviceList().addAll(List.of(device("024a58000001", DeviceType.LIGHT, mesh, 0),
                device("024a58000003", DeviceType.GATEWAY, mesh | NetFlag.WAN.getFlag(), NetFlag.WAN.getFlag())));
        assertEquals(FinishStates.Finish.getState(), code("RNIotManager", "unbindDevice", List.of("024a58000001"), false));
    }

    @Test
    public void theTopicFollowsOneDeviceAGroupOrSeveral() {
        // Sets the user, account group and client ids that the singleton builds its topics and
        // routing keys from.
        IotHelper.INSTANCE.init(Map.of("userId", "u1", "groupId", "g1", "clientId", "App_a1"));
        MqttManager manager = new MqttManager();
        DeviceListBean group = new DeviceListBean();
        group.setDeviceId("grp-1");
        group.setType("GROUP");
        // The sync tells the manager that grp-1 is a group, which decides the second topic below.
        manager.onSyncDevices(List.of(group));
        // One device id: colons are dropped and letters lowercased, so AA:BB:CC becomes
        // Dev_aabbcc.
        assertEquals("Server/Dev_aabbcc/u1", manager.getTopicAndTargets(List.of("AA:BB:CC"), false).getTopic());
        assertEquals("Server/Grp_grp-1/u1", manager.getTopicAndTargets(List.of("grp-1"), false).getTopic());
        // Several ids go to the account group g1's topic, and the ids themselves travel as the
        // target list.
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
        // The sync listener collects each device list the manager hands over.
        manager.deviceProvideListener(devices -> { synced.add(devices); return Unit.INSTANCE; }, null, null);
        String json = "{\"requestId\":\"r1\",\"intent\":\"SYNC\",\"payload\":{\"devices\":[{\"deviceId\":\"" + LIGHT + "\"}]}}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The payload is gzipped JSON wrapped in Base64 without line breaks, which is the form a
        // topic ending in /compressed carries.
        byte[] payload = Base64.encode(zipped.toByteArray(), Base64.NO_WRAP);
        manager.handleMessage$jxhome("Cloud/App_a1/u1/compressed", payload);
        // A short pass lets the handling, which runs off the calling thread, finish before the
        // check.
        JXHome.pass(50);
        assertEquals(LIGHT, synced.get(0).get(0).getDeviceId());
        manager.release();
    }

    @Test
    public void repliesMatchTheirRequestAndPartialOnesFinishAtTheTimeout() throws Exception {
        List<Object> results = new CopyOnWriteArrayList<>();
        List<Integer> finishes = new CopyOnWriteArrayList<>();
        // A group topic with two targets and a 300 ms timeout.
        SetOnOffTask task = new SetOnOffTask("Server/Grp_g1/u1", List.of("d1", "d2"), true, null,
                ids -> { results.add(new ArrayList<>(ids)); return Unit.INSTANCE; },
                state -> { finishes.add(state); return Unit.INSTANCE; }, 300L);
        TasksKt.runTask(task);
        // requestId is private to NCommonTask, so it is read by reflection to build a reply that
        // matches.
        Field requestId = NCommonTask.class.getDeclaredField("requestId");
        requestId.setAccessible(true);
        // A reply that carries another request's id is refused, so onMessage returns false.
        assertFalse(task.onMessage((Object) reply("another-request", "d1")));
        assertTrue(task.onMessage((Object) reply((String) requestId.get(task), "d1")));
        // Only d1 has answered and d2 is still outstanding, so the task has not finished yet.
        assertTrue(finishes.isEmpty());
        // 600 ms is past the 300 ms timeout, so the task ends with the partial result [d1],
        // reports Finish once and leaves the task list.
        JXHome.pass(600);
        assertEquals(List.of(List.of("d1")), results);
        assertEquals(List.of(FinishStates.Finish.getState()), finishes);
        assertFalse(TasksKt.getTaskList().contains(task));
    }

    @Test
    public void compatAndGroupRepliesFinishAtOnceAndLeaveTheCallerTheirIds() throws Exception {
        List<List<String>> results = new CopyOnWriteArrayList<>();
        List<Integer> finishes = new CopyOnWriteArrayList<>();
        Field requestId = NCommonTask.class.getDeclaredField("requestId");
        requestId.setAccessible(true);
        CompatCtrlTask compat = new CompatCtrlTask("Server/Dev_aabbcc/u1",
                Map.of("byDeviceId", "AA:BB:CC", "compactCommands", List.of("0a01")),
                ids -> { results.add(ids); return Unit.INSTANCE; },
                state -> { finishes.add(state); return Unit.INSTANCE; }, 5000L);
        TasksKt.runTask(compat);
        // The reply names aabbcc, the compact form of the device id, and the compat task finishes
        // on this first reply.
        assertTrue(compat.onMessage((Object) reply((String) requestId.get(compat), "aabbcc")));
        RemoveDeviceFromGroupTask remove = new RemoveDeviceFromGroupTask("Server/Grp_g1/u1", List.of("d1"), "g1",
                ids -> { results.add(ids); return Unit.INSTANCE; },
                state -> { finishes.add(state); return Unit.INSTANCE; }, 5000L);
        TasksKt.runTask(remove);
        assertTrue(remove.onMessage((Object) reply((String) requestId.get(remove), "d1")));
        // Both tasks finished at once and handed the caller exactly the ids in their replies.
        assertEquals(List.of(List.of("aabbcc"), List.of("d1")), results);
        assertEquals(List.of(FinishStates.Finish.getState(), FinishStates.Finish.getState()), finishes);
    }

    /**
     * Builds an EXECUTE reply with one SUCCESS command that lists the single given id.
     */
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
        // Both messages share the time 1, so if the set compared them by time alone, the second
        // would be dropped as a duplicate.
        MsgBean first = new MsgBean(1L, "Server", "a"), second = new MsgBean(1L, "Server", "b");
        queue.add(first);
        queue.add(second);
        assertEquals(2, queue.size());
        // removeAll has to remove only the message that equals first, leaving second in the queue.
        queue.removeAll(List.of(first));
        assertEquals(List.of(second), new ArrayList<>(queue));
    }

    @Test
    public void aQueuedMessageIsNotResentOnceDelivered() {
        MqttManager manager = new MqttManager();
        manager.init(activity.getApplicationContext(), Map.of("userId", "u1", "token", "t1", "groupId", "g1",
                "clientId", "q" + System.nanoTime(), "host", "127.0.0.1"), null);
        List<String> sent = new CopyOnWriteArrayList<>();
        // Records the topic each time the queued message is actually delivered.
        manager.setOnMessageListener((topic, msg) -> { if (msg.equals("queued")) sent.add(topic); return Unit.INSTANCE; }, null);
        // Sent while the manager is still disconnected, so the message waits in the queue until a
        // connection exists.
        manager.send$jxhome("Server/Dev_queued/u1", "queued", true, null, null);
        manager.autoConnect(null);
        JXHome.pass(2000);
        // The number of deliveries made by the first connection.
        int sends = sent.size();
        assertTrue(sends > 0);
        manager.disconnect();
        JXHome.pass(500);
        // After the disconnect, the reconnect must not deliver the message again, so the count
        // stays the same.
        manager.autoConnect(null);
        JXHome.pass(2000);
        assertTrue(manager.getConnected());
        assertEquals(sends, sent.size());
        manager.release();
    }

    @Test
    public void anOtaListenerMayRemoveItselfWhileAStateIsDelivered() {
        MqttManager manager = new MqttManager();
        MqttOtaHandler ota = (MqttOtaHandler) manager.getOtaHandler();
        List<String> heard = new ArrayList<>();
        // Holding the lambda in a list lets it refer to itself so that it can unregister.
        List<Function4<String, Integer, Integer, Map<String, ?>, Unit>> once = new ArrayList<>();
        // Removes itself from inside the dispatch; the listener added after it must still be
        // called.
        once.add((id, state, progress, info) -> { heard.add("once"); ota.removeOtaListener(once.get(0)); return Unit.INSTANCE; });
        ota.addOtaListener(once.get(0));
        ota.addOtaListener((id, state, progress, info) -> { heard.add(id); return Unit.INSTANCE; });
        DeviceListBean plug = new DeviceListBean();
        plug.setDeviceId(PLUG);
        OtaStateBean downloading = new OtaStateBean();
        downloading.setState("DOWNLOADING");
        plug.setOtaState(downloading);
        manager.getOtaStateListener().invoke(List.of(plug));
        // Both listeners heard the state, in the order they were registered.
        assertEquals(List.of("once", PLUG), heard);
    }

    @Test
    public void pairsOfKeysWithoutIntsStillFinish() {
        MqttController controller = new MqttController();
        List<Integer> finishes = new ArrayList<>();
        // The values are Doubles, the way JS numbers arrive; both pairs must still call the finish
        // callback, each with NotSupported.
        controller.multiElementControl(LIGHT, Map.of("color", 255.0, "brightness", 40.0), null,
                state -> { finishes.add(state); return Unit.INSTANCE; });
        controller.multiElementControl(CCT_LAMP, Map.of("colorTemperature", 4000.0, "brightness", 40.0), null,
                state -> { finishes.add(state); return Unit.INSTANCE; });
        assertEquals(List.of(FinishStates.NotSupported.getState(), FinishStates.NotSupported.getState()), finishes);
    }
}
