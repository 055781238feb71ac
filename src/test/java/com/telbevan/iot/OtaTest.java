package com.telbevan.iot;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.telbevan.iot.api.NetFlag;
import com.telbevan.iot.api.OtaMode;
import com.telbevan.iot.api.OtaSession;
import com.telbevan.iot.api.OtaState;
import com.telbevan.iot.api.bean.DeviceListBean;
import com.telbevan.iot.api.bean.OtaStateBean;
import com.telbevan.iot.ext.mqtt.MqttManager;
import com.telbevan.iot.ext.mqtt.MqttOtaHandler;
import com.telbevan.smarthome.JXHome;
import com.telbevan.smarthome.Js;
import com.telbevan.smarthome.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Firmware upgrades: the check against the cloud's catalogue, then the upgrade itself. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private static final String PLUG = "5ccf7f0a1b03", LIGHT = "5ccf7f0a1b01";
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

    private Js.Result promise(String module, String method, Object... args) throws Exception {
        Js.Result result = new Js.Result();
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = result;
        JXHome.call(activity, module, method, all);
        return result.await();
    }

    private void awaitEvent(String part) {
        for (int i = 0; i < 1500; i++) {
            for (String event : events) if (event.contains(part)) return;
            JXHome.pass(10);
        }
        throw new AssertionError("No event with " + part + " in " + events);
    }

    @Test
    public void aCloudDeviceIsCheckedThenUpgraded() throws Exception {
        String email = "ota" + System.nanoTime() + "@example.com";
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
        JXHome.call(activity, "RNIotOtaHandler", "init");
        promise("RNAccountManager", "register", email, "pw-1", "en_US").value();
        promise("RNAccountManager", "login", email, "pw-1").value();
        for (int i = 0; i < 1000 && !events.toString().contains(PLUG); i++) JXHome.pass(10);
        // The plug has a newer firmware in the catalogue, the light none.
        ArrayList<Object> results = ((ReadableArray) promise("RNIotOtaHandler", "checkOtaAvailable",
                List.of(PLUG, LIGHT), null).value()).toArrayList();
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().contains("\"deviceId\":\"" + PLUG + "\",")
                && results.get(0).toString().contains("\"newVersion\":\"1.4.0\""));
        awaitEvent("\"otaState\":" + OtaState.READY.getState());
        promise("RNIotOtaHandler", "startOta", PLUG, Map.of()).value();
        awaitEvent("\"otaState\":" + OtaState.UPGRADING.getState());
        awaitEvent("\"otaState\":" + OtaState.SUCCESS.getState() + ",\"extData\":{\"swVersion\":\"1.4.0\"");
    }

    @Test
    public void aSessionExpiresTenMinutesAfterItsStart() {
        OtaSession session = new OtaSession(PLUG, OtaMode.DO_ON_REMOTE, NetFlag.WAN, OtaState.READY,
                null, null, null, null, null, null, null, null);
        assertFalse(session.getExpired());
        session.setStartTime(System.currentTimeMillis() - 10 * 60 * 1000 + 5_000);
        assertFalse(session.getExpired());
        session.setStartTime(System.currentTimeMillis() - 10 * 60 * 1000);
        assertTrue(session.getExpired());
    }

    @Test
    public void theCloudsStateNamesReachListenersAsStates() {
        MqttManager manager = new MqttManager();
        MqttOtaHandler handler = (MqttOtaHandler) manager.getOtaHandler();
        List<String> got = new ArrayList<>();
        handler.addOtaListener((deviceId, state, progress, info) -> {
            got.add(deviceId + " " + state + " " + progress + " " + info);
            return Unit.INSTANCE;
        });
        DeviceListBean downloading = new DeviceListBean();
        downloading.setDeviceId(PLUG);
        OtaStateBean state = new OtaStateBean();
        state.setState("downloading");
        state.setProgress(40);
        state.setNewVersion("1.4.0");
        downloading.setOtaState(state);
        DeviceListBean noState = new DeviceListBean();
        noState.setDeviceId(LIGHT);
        manager.getOtaStateListener().invoke(List.of(downloading, noState));
        assertEquals(List.of(PLUG + " " + OtaState.DOWNLOADING.getState() + " 40 {newVersion=1.4.0}"), got);
    }
}
