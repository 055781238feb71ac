/*
 * Robolectric tests of firmware upgrades that use the same bridge and event harness as the MQTT
 * tests. They check the plug against the cloud catalogue and upgrade it, then find, bind and
 * upgrade a mesh bulb, stop that upgrade and run it again. Lower-level tests cover the downloader
 * handling two batches one after another, the mesh OTA handler accepting only one start and going
 * quiet after release, the ten-minute expiry of a session, and how cloud OTA state names are
 * translated into the OtaState codes that listeners receive.
 */
package com.telbevan.iot;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.telbevan.iot.api.NetFlag;
import com.telbevan.iot.api.OtaMode;
import com.telbevan.iot.api.OtaSession;
import com.telbevan.iot.api.OtaState;
import com.telbevan.iot.api.bean.DeviceListBean;
import com.telbevan.iot.api.bean.OtaStateBean;
import com.telbevan.iot.ext.mesh.MeshOtaHandler;
import com.telbevan.iot.ext.mqtt.MqttManager;
import com.telbevan.iot.ext.mqtt.MqttOtaHandler;
import com.telbevan.iot.https.downloader.DownloadMeta;
import com.telbevan.iot.https.downloader.DownloadStatus;
import com.telbevan.iot.https.downloader.DownloaderImpl;
import com.telbevan.meshlibtelink.MeshBasic;
import com.telbevan.smarthome.JXHome;
import com.telbevan.smarthome.Js;
import com.telbevan.smarthome.MainActivity;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.util.EventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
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
    /**
     * The bulb's id is a mesh device that discovery has to find; it is not a cloud seed device.
     */
    private static final String PLUG = "5ccf7f0a1b03", LIGHT = "5ccf7f0a1b01", BULB = "024a58000001";
    private Js.Events events;
    private MainActivity activity;

    @Before
    public void setUp() {
        events = new Js.Events();
        activity = JXHome.start();
    }

    @After
    public void tearDown() throws Exception {
        JXHome.call(activity, "RNIotManager", "destroy");
        events.stop();
    }

    /** The SDK and its OTA handler started, a new account logged in and its cloud devices synced. */
    private void login() throws Exception {
        String email = "ota" + System.nanoTime() + "@example.com";
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
        // Unlike the MQTT tests, the OTA handler module is initialised as well, before the account
        // is registered.
        JXHome.call(activity, "RNIotOtaHandler", "init");
        Js.promise(activity, "RNAccountManager", "register", email, "pw-1", "en_US").value();
        Js.promise(activity, "RNAccountManager", "login", email, "pw-1").value();
        events.await("onDeviceSync", PLUG, 10000);
    }

    @Test
    public void aCloudDeviceIsCheckedThenUpgraded() throws Exception {
        login();
        // The plug has a newer firmware in the catalogue, the light none.
        ArrayList<Object> results = ((ReadableArray) Js.promise(activity, "RNIotOtaHandler", "checkOtaAvailable",
                List.of(PLUG, LIGHT), null).value()).toArrayList();
        // Only the plug has an update, so the light is missing from the results.
        assertEquals(1, results.size());
        // The comma after the id keeps a longer id that merely starts with the same text from
        // matching.
        assertTrue(results.get(0).toString().contains("\"deviceId\":\"" + PLUG + "\",")
                && results.get(0).toString().contains("\"newVersion\":\"1.4.0\""));
        // The check leaves the plug in READY, and startOta then has to move it through UPGRADING
        // to SUCCESS with the new version reported.
        events.await("onOtaState", "\"otaState\":" + OtaState.READY.getState(), 15000);
        Js.promise(activity, "RNIotOtaHandler", "startOta", PLUG, Map.of()).value();
        events.await("onOtaState", "\"otaState\":" + OtaState.UPGRADING.getState(), 15000);
        events.await("onOtaState", "\"otaState\":" + OtaState.SUCCESS.getState() + ",\"extData\":{\"swVersion\":\"1.4.0\"", 15000);
    }

    /** The mesh bulb found, bound and linked. */
    private void bulbLinked() throws Exception {
        // A sync from the cloud ends a running scan, so discovery may need a second go.
        for (int tries = 1; ; tries++) {
            // Each attempt waits 5 s; the third failure is rethrown so that the test fails.
            JXHome.call(activity, "RNIotManager", "discoverDevice", "mesh", (Callback) values -> { });
            try {
                events.await("onDeviceDiscovered", BULB, 5000);
                break;
            } catch (AssertionError notYet) {
                if (tries == 3) throw notYet;
            }
        }
        JXHome.call(activity, "RNIotManager", "stopDiscoverDevice");
        Js.callback(activity, "RNIotManager", "bindDevice", List.of(BULB));
        JXHome.call(activity, "RNIotManager", "autoConnect", BULB);
        // The bulb counts as linked once the mesh connection event reports state 1.
        events.await("onConnectionChanged", "\"netFlag\":1,\"state\":1", 10000);
    }

    @Test
    public void aMeshLightGetsTheDownloadedFileAndCanBeStopped() throws Exception {
        login();
        bulbLinked();
        // The fragment includes the empty extData and the bulb's id, so the plug's READY event
        // cannot match it.
        String ready = "\"otaState\":" + OtaState.READY.getState() + ",\"extData\":{},\"deviceId\":\"" + BULB;
        Js.promise(activity, "RNIotOtaHandler", "checkOtaAvailable", List.of(BULB), null).value();
        events.await("onOtaState", ready, 15000);
        Js.promise(activity, "RNIotOtaHandler", "startOta", BULB, Map.of()).value();
        events.await("onOtaState", "\"otaState\":" + OtaState.UPGRADING.getState(), 10000);
        // Stopping has to bring the bulb back to IDLE; the trailing comma limits the match to that
        // exact state code.
        JXHome.call(activity, "RNIotOtaHandler", "stopOta", BULB, Map.of());
        events.await("onOtaState", "\"otaState\":" + OtaState.IDLE.getState() + ",", 10000);
        // Clearing the record keeps the next await from matching the READY event of the first
        // round.
        events.received.clear();
        Js.promise(activity, "RNIotOtaHandler", "checkOtaAvailable", List.of(BULB), null).value();
        events.await("onOtaState", ready, 15000);
        Js.promise(activity, "RNIotOtaHandler", "startOta", BULB, Map.of()).value();
        events.await("onOtaState", "\"otaState\":" + OtaState.SUCCESS.getState(), 15000);
    }

    @Test
    public void aBatchThatEndsLeavesTheNextBatchDownloading() throws Exception {
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
        // The second batch's file comes from a server that answers each request a second late.
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        late.createContext("/", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // If the server thread is interrupted, the exchange is left without a reply.
                return;
            }
            // The body is a declared 3 bytes, all zero, which is enough for a completed download.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        late.start();
        String dir = Files.createTempDirectory("ota").toString();
        String first = "http://127.0.0.1:6200/firmware/mesh8267-2.1.0.bin";
        String second = "http://127.0.0.1:" + late.getAddress().getPort() + "/late.bin";
        List<String> completed = new CopyOnWriteArrayList<>();
        DownloaderImpl downloader = new DownloaderImpl();
        downloader.addListener((meta, status, progress) -> {
            if (status == DownloadStatus.COMPLETED.getStatus()) completed.add(meta.getUrl());
            return Unit.INSTANCE;
        });
        // Two separate batches: the first ends quickly, and the second must still download even
        // though it only starts answering a second later.
        downloader.downloadList(List.of(new DownloadMeta(first, dir, null, false)), dir, false);
        downloader.downloadList(List.of(new DownloadMeta(second, dir, null, false)), dir, false);
        // Polls for up to 500 × 10 ms = 5 s, stopping as soon as both downloads have completed.
        for (int i = 0; i < 500 && completed.size() < 2; i++) JXHome.pass(10);
        late.stop(0);
        // Both downloads complete, in the order they were queued.
        assertEquals(List.of(first, second), completed);
    }

    @Test
    public void aMeshUpgradeStartsOnceAndNotAfterRelease() throws Exception {
        login();
        bulbLinked();
        MeshOtaHandler handler = (MeshOtaHandler) JXIot.INSTANCE.getIotManagerImpl$jxhome().getManager(NetFlag.MESH).getOtaHandler();
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // Collects the status of every device event that the mesh library reports while the test
        // runs.
        EventListener<String> light = event -> statuses.add(((DeviceEvent) event).getArgs().status);
        MeshBasic.INSTANCE.getTelinkContext().addEventListener(DeviceEvent.STATUS_CHANGED, light);
        assertTrue(handler.startOta(BULB, new byte[] {1, 2, 3}));
        // A second start for the same bulb is refused while the first is still running.
        assertFalse(handler.startOta(BULB, new byte[] {4, 5, 6}));
        // After release, six seconds go by and neither of the two status codes checked below may
        // appear.
        handler.release();
        JXHome.pass(6000);
        // The listener is removed before the assertion, so it never outlives the test.
        MeshBasic.INSTANCE.getTelinkContext().removeEventListener(light);
        assertFalse(statuses.toString(), statuses.contains(52) || statuses.contains(50));
    }

    @Test
    public void aSessionExpiresTenMinutesAfterItsStart() {
        OtaSession session = new OtaSession(PLUG, OtaMode.DO_ON_REMOTE, NetFlag.WAN, OtaState.READY,
                null, null, null, null, null, null, null, null);
        assertFalse(session.getExpired());
        // Five seconds short of ten minutes does not count as expired; at exactly ten minutes the
        // session has expired.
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
        // The cloud's state name comes in lowercase; it has to reach listeners as the DOWNLOADING
        // code, with progress 40 and the new version in the info map.
        state.setState("downloading");
        state.setProgress(40);
        state.setNewVersion("1.4.0");
        downloading.setOtaState(state);
        // A device without an OTA state produces no listener call, so only one line is expected.
        DeviceListBean noState = new DeviceListBean();
        noState.setDeviceId(LIGHT);
        manager.getOtaStateListener().invoke(List.of(downloading, noState));
        assertEquals(List.of(PLUG + " " + OtaState.DOWNLOADING.getState() + " 40 {newVersion=1.4.0}"), got);
    }
}
