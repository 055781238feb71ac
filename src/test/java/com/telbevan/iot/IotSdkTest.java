/*
 * Checks what the IoT SDK answers before any login, with the phone on Wi-Fi. Each test starts
 * MainActivity and inits RNIotManager with CONFIG. Bridge calls are read back through Js.callback
 * or Js.promise and compared with FinishStates, NetFlag and the module's constants. Other tests
 * call SDK helpers directly: Logger formatting, NetWorkUtils callbacks, scene activation with a
 * bad member, name parsing under a Turkish locale and DeviceListBean ordering. tearDown destroys
 * the SDK after each test.
 */
package com.telbevan.iot;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.telbevan.iot.api.DeviceType;
import com.telbevan.iot.api.FinishStates;
import com.telbevan.iot.api.NetFlag;
import com.telbevan.iot.api.SceneType;
import com.telbevan.iot.api.bean.DeviceListBean;
import com.telbevan.iot.api.bean.ExecutionListBean;
import com.telbevan.iot.library.log.Logger;
import com.telbevan.iot.library.utils.NetWorkUtils;
import com.telbevan.smarthome.JXHome;
import com.telbevan.smarthome.Js;
import com.telbevan.smarthome.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.event.EventRecodingLogger;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The IoT SDK's modules before any login, the phone on Wi-Fi: the SDK's own answers. */
@RunWith(RobolectricTestRunner.class)
public class IotSdkTest {
    /**
     * setUp and the re-init test pass this same string, so both inits ask for the same networks.
     */
    private static final String CONFIG = "{\"requiredNetFlags\":7}";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = JXHome.start();
        JXHome.call(activity, "RNIotManager", "init", CONFIG);
    }

    @After
    public void tearDown() throws Exception {
        JXHome.call(activity, "RNIotManager", "destroy");
    }

    private Object callback(String module, String method, Object... args) throws Exception {
        return Js.callback(activity, module, method, args);
    }

    private String rejection(String module, String method, Object... args) throws Exception {
        return Js.promise(activity, module, method, args).rejection();
    }

    private static String code(FinishStates state) {
        return String.valueOf(state.getState());
    }

    @Test
    public void initListsOnlyTheWifiNetAndNoDevicesAndInitsAgainAfterDestroy() throws Exception {
        // A ReadableArray gives numbers back as doubles, so the LAN flag is cast to double for the
        // lists to be equal.
        List<Object> wifiOnly = List.of((double) NetFlag.LAN.getFlag());
        assertEquals(wifiOnly, ((ReadableArray) callback("RNIotManager", "getConnectedNets")).toArrayList());
        // No account has logged in, so the device list is empty.
        assertEquals(0, ((ReadableArray) callback("RNIotManager", "getAllDevices")).toArrayList().size());
        JXHome.call(activity, "RNIotManager", "destroy");
        // A second init after destroy must report the same single Wi-Fi net, which shows that
        // destroy leaves nothing stale behind.
        JXHome.call(activity, "RNIotManager", "init", CONFIG);
        assertEquals(wifiOnly, ((ReadableArray) callback("RNIotManager", "getConnectedNets")).toArrayList());
    }

    @Test
    public void constantsCarryTheSdkTables() {
        NativeModule module = activity.getNativeModules().get("RNIotManager");
        // getConstants is the map that JS reads as the module's constants. Each table inside it
        // maps names to their values.
        Map<String, Object> constants = ((com.facebook.react.bridge.BaseJavaModule) module).getConstants();
        assertTrue(constants.keySet().containsAll(List.of("ModuleEvents", "FinishStates", "ConnState", "NetFlag")));
        assertEquals(FinishStates.NotSupported.getState(), ((Map<?, ?>) constants.get("FinishStates")).get("NotSupported"));
    }

    @Test
    public void discoveryWithoutTheCloudReportsServerDisconnected() throws Exception {
        // With no login the cloud is not connected, so discoverDevice answers ServerDisconnected
        // through its callback. The value is compared as a double with a delta of 0.
        assertEquals((double) FinishStates.ServerDisconnected.getState(),
                ((Number) callback("RNIotManager", "discoverDevice", "mesh")).doubleValue(), 0);
    }

    @Test
    public void controlOfAnUnknownDeviceIsNotSupported() throws Exception {
        // The control setters are promises that reject with NotSupported for a device id the SDK
        // does not hold. The null fills the last argument.
        assertEquals(code(FinishStates.NotSupported), rejection("RNIotController", "setOnOff", "lamp-1", true, null));
        assertEquals(code(FinishStates.NotSupported), rejection("RNIotController", "setBrightness", "lamp-1", 50, null));
    }

    @Test
    public void deviceSceneAndOtaCallsOnAnUnknownDeviceReportNotFound() throws Exception {
        assertEquals(code(FinishStates.DeviceNotFound), rejection("RNIotManager", "renameDevice", "lamp-1", "Desk"));
        assertEquals(code(FinishStates.DeviceNotFound), rejection("RNIotManager", "deleteDevice", "lamp-1"));
        // The built-in scenes are added once the SDK starts after a login.
        assertEquals(code(FinishStates.DeviceNotFound), rejection("RNIotExternalSceneManager", "activateScene", "6668746143812314"));
        // The OTA handler has to be initialised on its own before checkOtaAvailable can answer.
        JXHome.call(activity, "RNIotOtaHandler", "init");
        assertEquals(code(FinishStates.DeviceNotFound), rejection("RNIotOtaHandler", "checkOtaAvailable", List.of("lamp-1"), null));
    }

    @Test
    public void theLoggerWritesTheArgumentPairsAndTheCause() {
        Queue<SubstituteLoggingEvent> written = new ArrayDeque<>();
        // SubstituteLogger and EventRecodingLogger put each event that Logger passes to SLF4J into
        // the written queue, where the test reads it back.
        Logger log = new Logger(new EventRecodingLogger(new SubstituteLogger("sdk", written, false), written));
        IllegalStateException cause = new IllegalStateException("no route");
        log.error("upload failed", cause, "deviceId", "lamp-1", "tries", 3);
        SubstituteLoggingEvent event = written.remove();
        // The arguments after the cause are taken in pairs and written as key=value inside
        // brackets. Text values are quoted and numbers are not, so "deviceId","lamp-1","tries",3
        // becomes deviceId="lamp-1", tries=3.
        assertEquals("upload failed [ deviceId=\"lamp-1\", tries=3 ]", event.getMessage());
        // The cause goes to the event's throwable and not into the message text.
        assertSame(cause, event.getThrowable());
    }

    @Test
    public void twoNetworkChecksWithOneCallbackAreBothAnswered() {
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        Function1<Boolean, Unit> callback = alive -> { answers.add(alive); return Unit.INSTANCE; };
        // Two checks share one callback object, and each must answer on its own. The loop polls up
        // to 500 times, 10 at a time, until both answers are in.
        NetWorkUtils.INSTANCE.isNetWorkAvailableOfGet("127.0.0.1", callback);
        NetWorkUtils.INSTANCE.isNetWorkAvailableOfGet("127.0.0.1", callback);
        for (int i = 0; i < 500 && answers.size() < 2; i++) JXHome.pass(10);
        assertEquals(2, answers.size());
    }

    @Test
    public void aSceneMemberWithoutAnIdFailsTheActivation() throws Exception {
        // The scene's only member has an execution but no deviceId. The scene is added straight to
        // IotManagerImpl's device list, so no cloud is needed.
        DeviceListBean member = new DeviceListBean(), scene = new DeviceListBean();
        member.setExecution(List.of(new ExecutionListBean()));
        scene.setDeviceId("scene-1");
        scene.setSubList(List.of(member));
        JXIot.INSTANCE.getIotManagerImpl$jxhome().getDeviceList().add(scene);
        // The scene itself is found, so the missing member id makes activation reject with Error
        // rather than DeviceNotFound.
        assertEquals(code(FinishStates.Error), rejection("RNIotExternalSceneManager", "activateScene", "scene-1"));
    }

    @Test
    public void namesParseTheSameInATurkishLocale() {
        Locale locale = Locale.getDefault();
        // In a Turkish locale a lower-case i becomes a dotted capital İ, so upper-casing with the
        // default locale would break the lookups of "light", "sigmesh" and "multi". The finally
        // block puts the locale back for the tests that follow.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(DeviceType.LIGHT, DeviceType.Companion.fromName("light"));
            assertEquals(NetFlag.SIGMESH, NetFlag.Companion.fromNet("sigmesh"));
            assertEquals(SceneType.MULTI, SceneType.Companion.fromName("multi"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void devicesSortByIdAndASortedSetKeepsOneOfEach() {
        // TreeSet orders by DeviceListBean's compareTo. Adding b, a, b gives a, b, so devices sort
        // by deviceId, and a second device with the same id is dropped as equal.
        TreeSet<DeviceListBean> set = new TreeSet<>();
        for (String id : List.of("b", "a", "b")) {
            DeviceListBean device = new DeviceListBean();
            device.setDeviceId(id);
            set.add(device);
        }
        List<String> ids = new ArrayList<>();
        for (DeviceListBean device : set) ids.add(device.getDeviceId());
        assertEquals(List.of("a", "b"), ids);
    }
}
