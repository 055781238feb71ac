package com.telbevan.smarthome;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.bluetooth.BluetoothAdapter;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.telbevan.stubs.keystore.AndroidKeyStoreProvider;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the JS side's part for the JS app, which is not in this repository. It builds
 * MainActivity on a phone with the facts the code needs, then plays the calls file named by
 * -Djxhome.calls: each line "Module.method arg ..." with JSON arguments, "cb" for a Callback and
 * "promise" for a Promise that print what they get, or "wait MS" to let MS milliseconds pass.
 * Every event the native side emits is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class JXHome {
    private static final Gson gson = new Gson();

    /** Sets the phone's facts, then builds and starts MainActivity, as the phone's OS does. */
    public static MainActivity start() {
        AndroidKeyStoreProvider.install();
        startMqttService();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
        // The OS creates the providers the manifest declares when the process starts.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Free storage, which Robolectric reports as none unless told.
        ShadowStatFs.registerStats("/", 262144, 131072, 131072);
        connectWifi(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MqttService mqttService;

    /**
     * Starts paho's MqttService, ending the one before (as the phone's OS does when a process ends or
     * the app stops the service), and gives bindService its binder, which Robolectric would hand on
     * as null.
     */
    private static void startMqttService() {
        if (mqttService != null) mqttService.onDestroy();
        Application app = RuntimeEnvironment.getApplication();
        mqttService = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent(app, MqttService.class)));
    }

    /**
     * The phone is connected to a Wi-Fi network on this machine's loopback: its own address
     * 127.0.0.1, the gateway 127.0.0.2 (where stubs/wlan-device listens), the mask 255.0.0.0.
     */
    static void connectWifi(Context app) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address("127.0.0.1");
        dhcp.gateway = address("127.0.0.2");
        dhcp.netmask = address("255.0.0.0");
        dhcp.serverAddress = dhcp.gateway;
        dhcp.dns1 = dhcp.gateway;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeWifi");
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** An IPv4 address as DhcpInfo holds it: the first octet in the low byte. */
    private static int address(String dotted) {
        String[] octets = dotted.split("\\.");
        int address = 0;
        for (int i = 3; i >= 0; i--) address = address << 8 | Integer.parseInt(octets[i]);
        return address;
    }

    /** Lets real time pass while the main looper runs what falls due, as on the phone. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            if (stopped != null && MqttService.class.getName().equals(stopped.getComponent().getClassName())) {
                startMqttService();
            }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Calls a module's @ReactMethod as the bridge would, converting plain Java arguments. */
    public static void call(MainActivity activity, String module, String method, Object... args) throws Exception {
        NativeModule target = activity.getNativeModules().get(module);
        if (target == null) throw new IllegalArgumentException("No native module " + module);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class) && m.getParameterCount() == args.length) {
                Class<?>[] types = m.getParameterTypes();
                Object[] converted = new Object[args.length];
                for (int i = 0; i < args.length; i++) converted[i] = convert(args[i], types[i]);
                m.invoke(target, converted);
                return;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + module + "." + method + " with " + args.length + " arguments");
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object arg, Class<?> type) {
        if (arg == null || type.isInstance(arg) && !(arg instanceof Number)) return arg;
        if (type == ReadableMap.class) return Arguments.makeNativeMap((Map<String, Object>) arg);
        if (type == ReadableArray.class) return Arguments.makeNativeArray((List<Object>) arg);
        if (type == int.class || type == Integer.class) return ((Number) arg).intValue();
        if (type == double.class || type == Double.class) return ((Number) arg).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) arg).floatValue();
        if (type == long.class || type == Long.class) return ((Number) arg).longValue();
        return arg;
    }

    @Test
    public void play() throws Exception {
        String calls = System.getProperty("jxhome.calls");
        if (calls == null) throw new IllegalArgumentException("Give the calls file with -Djxhome.calls=FILE");
        ReactContext.jsEventListener = (name, data) -> System.out.println("event " + name + " " + Arguments.toJson(data));
        MainActivity activity = start();
        System.out.println("started " + activity.getMainComponentName() + " with " + activity.getNativeModules().keySet());
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> words = split(line);
            if (words.get(0).equals("wait")) {
                pass(Long.parseLong(words.get(1)));
                continue;
            }
            String name = words.get(0);
            String module = name.substring(0, name.indexOf('.'));
            String method = name.substring(name.indexOf('.') + 1);
            Object[] args = new Object[words.size() - 1];
            for (int i = 1; i < words.size(); i++) args[i - 1] = argument(name, words.get(i));
            System.out.println("call " + line);
            call(activity, module, method, args);
            pass(0);
        }
        System.out.flush();
    }

    private static Object argument(String name, String word) {
        if (word.equals("cb")) {
            return (Callback) values -> System.out.println(name + " -> cb " + Arguments.toJson(Arrays.asList(values)));
        }
        if (word.equals("promise")) {
            return new Promise() {
                public void resolve(Object value) { System.out.println(name + " -> resolve " + Arguments.toJson(value)); }

                public void reject(String code, String message) { System.out.println(name + " -> reject " + code + " " + message); }

                public void reject(String message) { System.out.println(name + " -> reject " + message); }

                public void reject(Throwable reason) { System.out.println(name + " -> reject " + reason); }
            };
        }
        return gson.fromJson(word, Object.class);
    }

    /** Splits a line into words, keeping each JSON value (object, array, string) whole. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
                continue;
            }
            int start = i, depth = 0;
            boolean quoted = false;
            for (; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted) {
                    if (c == '\\') i++;
                    else if (c == '"') quoted = false;
                } else if (c == '"') quoted = true;
                else if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') depth--;
                else if (Character.isWhitespace(c) && depth == 0) break;
            }
            words.add(line.substring(start, i));
        }
        return words;
    }
}
