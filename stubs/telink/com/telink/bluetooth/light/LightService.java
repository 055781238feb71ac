/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.telink.TelinkContext;
import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.MeshEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.util.Event;
import java.nio.charset.Charset;
import java.util.List;

/**
 * The SDK's radio side: scans, mesh updates, the link to one light (connect, login), commands into
 * the mesh and the lights' notifications, OTA. The lights are VirtualMesh's. Every call is carried
 * out on the main looper, a little later, as radio work is; results come back as TelinkContext
 * events and as the local broadcast ACTION_NOTIFICATION (EXTRA_NOTIFY: a NotificationInfo).
 */
public class LightService extends Service {
    private static final String TAG = "LightService";

    public static final String ACTION_NOTIFICATION = "com.telink.bluetooth.light.ACTION_NOTIFICATION";
    public static final String EXTRA_NOTIFY = "com.telink.bluetooth.light.EXTRA_NOTIFY";

    public static final int MODE_IDLE = 1;
    public static final int MODE_SCAN_MESH = 2;
    public static final int MODE_UPDATE_MESH = 4;
    public static final int MODE_AUTO_CONNECT_MESH = 8;
    public static final int MODE_OTA = 16;

    /** DeviceInfo.status values of EVENT_STATUS_CHANGED. */
    static final int STATUS_CONNECTING = 0;
    static final int STATUS_CONNECTED = 1;
    static final int STATUS_LOGINING = 2;
    static final int STATUS_LOGIN = 3;
    static final int STATUS_LOGOUT = 4;
    static final int STATUS_UPDATE_MESH_COMPLETED = 10;
    static final int STATUS_UPDATE_MESH_FAILURE = 12;
    static final int STATUS_OTA_COMPLETED = 50;
    static final int STATUS_OTA_FAILURE = 51;
    static final int STATUS_OTA_PROGRESS = 52;

    /** Radio timings, in milliseconds of the main looper's clock. */
    private static final long SCAN_STEP = 300;
    private static final long LINK_STEP = 150;
    private static final long UPDATE_STEP = 400;
    private static final long COMMAND_LATENCY = 20;
    private static final long REPLY_LATENCY = 40;
    private static final long OTA_STEP = 100;

    private final Object scanToken = new Object();
    private final Object linkToken = new Object();
    private final Object refreshToken = new Object();
    private final Object otaToken = new Object();

    private Handler handler;
    private VirtualMesh mesh;
    private volatile int mode = MODE_IDLE;
    private volatile VirtualMesh.Light linked;
    private volatile boolean loggedIn;
    private boolean notifying;
    private String sessionName;
    private String sessionPassword;
    private LeAutoConnectParameters autoParams;
    private long nextCommandSlot;
    private int sequence;

    /**
     * Gives a directly created service its base Context (TelinkContext.startLightService creates
     * the service itself; see there).
     */
    public final void attachToHost(Context base) {
        attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        mesh = VirtualMesh.load();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        linked = null;
        loggedIn = false;
        notifying = false;
        mode = MODE_IDLE;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int getMode() {
        return mode;
    }

    protected boolean isLoggedIn() {
        return loggedIn;
    }

    /** The MAC of the light the phone is linked to, or null. */
    protected String getConnectedMac() {
        VirtualMesh.Light light = linked;
        return light == null ? null : light.mac;
    }

    // ---------------------------------------------------------------- scan and mesh update

    /**
     * Reports, one every SCAN_STEP, each light advertising the parameters' mesh name (or the
     * out-of-mesh name): the lights still in the factory mesh when that is the factory name.
     * Then EVENT_LE_SCAN_TIMEOUT when the timeout is over.
     */
    public void startScan(final LeScanParameters params) {
        run(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(scanToken);
                mode = MODE_SCAN_MESH;
                int seconds = params.integer("timeoutSeconds");
                List<VirtualMesh.Light> seen = bluetoothOn()
                        ? mesh.advertising(params.string("meshName"), params.string("outOfMeshName"))
                        : java.util.Collections.<VirtualMesh.Light>emptyList();
                long at = 0;
                for (final VirtualMesh.Light light : seen) {
                    at += SCAN_STEP;
                    later(scanToken, at, new Runnable() {
                        @Override
                        public void run() {
                            event(new LeScanEvent(LeScanEvent.LE_SCAN, light.info(new DeviceInfo(), 0)));
                        }
                    });
                }
                later(scanToken, Math.max(at + SCAN_STEP, seconds * 1000L), new Runnable() {
                    @Override
                    public void run() {
                        endScan();
                    }
                });
            }
        });
    }

    private void endScan() {
        handler.removeCallbacksAndMessages(scanToken);
        if (mode == MODE_SCAN_MESH) {
            mode = MODE_IDLE;
        }
        event(new LeScanEvent(LeScanEvent.LE_SCAN_TIMEOUT, null));
    }

    /** Ends a scan quietly (no event). */
    public void stopScan() {
        run(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(scanToken);
                if (mode == MODE_SCAN_MESH) {
                    mode = MODE_IDLE;
                }
            }
        });
    }

    /**
     * Drops the link, then moves each listed light, one every UPDATE_STEP, from the old mesh
     * name/password to the new ones at the DeviceInfo's meshAddress: EVENT_STATUS_CHANGED with
     * that same DeviceInfo, status 10 (done) or 12 (failed: the light refuses binding, is out of
     * reach or does not hold the old name/password); then EVENT_UPDATE_COMPLETED.
     */
    public void updateMesh(final LeUpdateParameters params) {
        run(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(scanToken);
                handler.removeCallbacksAndMessages(linkToken);
                autoParams = null;
                dropLink(true);
                mode = MODE_UPDATE_MESH;
                final String oldName = params.string("oldMeshName");
                final String oldPassword = params.string("oldPassword");
                final String newName = params.string("newMeshName");
                final String newPassword = params.string("newPassword");
                long at = 0;
                for (final DeviceInfo device : params.devices()) {
                    at += UPDATE_STEP;
                    later(linkToken, at, new Runnable() {
                        @Override
                        public void run() {
                            VirtualMesh.Light light = bluetoothOn() ? mesh.byMac(device.macAddress) : null;
                            boolean done = light != null && !light.refuseBind && light.inMesh(oldName, oldPassword)
                                    && !newName.isEmpty();
                            if (done) {
                                light.join(newName, newPassword, device.meshAddress);
                                device.meshName = newName;
                            }
                            device.status = done ? STATUS_UPDATE_MESH_COMPLETED : STATUS_UPDATE_MESH_FAILURE;
                            event(new DeviceEvent(DeviceEvent.STATUS_CHANGED, device));
                        }
                    });
                }
                later(linkToken, at + UPDATE_STEP / 2, new Runnable() {
                    @Override
                    public void run() {
                        mode = MODE_IDLE;
                        event(new MeshEvent(MeshEvent.UPDATE_COMPLETED));
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------- link

    /**
     * Links to the strongest light advertising the mesh name (or the given MAC) and logs in:
     * status 0 connecting, 1 connected, 2 logging in, 3 login (4 logout when the password is
     * wrong). When already logged in to that mesh (and that MAC), nothing happens. When no such
     * light is in reach, EVENT_OFFLINE after the timeout. A logout the app did not ask for (the
     * linked light reset) starts it again while in this mode.
     */
    public void autoConnect(final LeAutoConnectParameters params) {
        run(new Runnable() {
            @Override
            public void run() {
                autoConnectNow(params);
            }
        });
    }

    private void autoConnectNow(final LeAutoConnectParameters params) {
        handler.removeCallbacksAndMessages(scanToken);
        handler.removeCallbacksAndMessages(linkToken);
        autoParams = params;
        String name = params.string("meshName");
        String password = params.string("password");
        String mac = params.string("connectMac");
        VirtualMesh.Light current = linked;
        if (loggedIn && current != null && name.equals(sessionName)
                && password.equals(sessionPassword)
                && (mac == null || VirtualMesh.normalMac(mac).equals(VirtualMesh.normalMac(current.mac)))) {
            return;
        }
        dropLink(true);
        mode = MODE_AUTO_CONNECT_MESH;
        VirtualMesh.Light target = bluetoothOn() ? mesh.strongest(name, mac) : null;
        if (target == null) {
            later(linkToken, params.integer("timeoutSeconds") * 1000L, new Runnable() {
                @Override
                public void run() {
                    mode = MODE_IDLE;
                    event(new MeshEvent(MeshEvent.OFFLINE));
                }
            });
            return;
        }
        link(target, name, password, params.bool("autoEnableNotification"));
    }

    /** The GATT link alone: status 0 then 1, or 4 after the timeout when the light is not in reach. */
    public void connect(final String mac, final int timeoutSeconds) {
        run(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(linkToken);
                autoParams = null;
                VirtualMesh.Light current = linked;
                if (current != null && VirtualMesh.normalMac(mac).equals(VirtualMesh.normalMac(current.mac))) {
                    status(current, STATUS_CONNECTED);
                    return;
                }
                dropLink(true);
                final VirtualMesh.Light target = bluetoothOn() ? mesh.byMac(mac) : null;
                if (target == null) {
                    later(linkToken, timeoutSeconds * 1000L, new Runnable() {
                        @Override
                        public void run() {
                            DeviceInfo info = new DeviceInfo();
                            info.macAddress = mac;
                            info.status = STATUS_LOGOUT;
                            event(new DeviceEvent(DeviceEvent.STATUS_CHANGED, info));
                        }
                    });
                    return;
                }
                link(target, null, null, false);
            }
        });
    }

    /** Logs in on the current link with the 16-byte mesh name and password: status 2, then 3 or 4. */
    public void login(final byte[] meshName, final byte[] password) {
        run(new Runnable() {
            @Override
            public void run() {
                if (linked != null) {
                    login(text(meshName), text(password), false);
                }
            }
        });
    }

    private void link(final VirtualMesh.Light target, final String name, final String password,
                      final boolean notify) {
        status(target, STATUS_CONNECTING);
        later(linkToken, LINK_STEP, new Runnable() {
            @Override
            public void run() {
                linked = target;
                status(target, STATUS_CONNECTED);
                if (name != null) {
                    login(name, password, notify);
                }
            }
        });
    }

    private void login(final String name, final String password, final boolean notify) {
        final VirtualMesh.Light target = linked;
        status(target, STATUS_LOGINING);
        later(linkToken, LINK_STEP, new Runnable() {
            @Override
            public void run() {
                if (linked != target) {
                    return;
                }
                if (target.inMesh(name, password)) {
                    loggedIn = true;
                    sessionName = name;
                    sessionPassword = password;
                    status(target, STATUS_LOGIN);
                    if (notify) {
                        enableNotificationNow();
                    }
                } else {
                    dropLink(false);
                    status(target, STATUS_LOGOUT);
                }
            }
        });
    }

    /** Ends the link: status 4 for the linked light, and auto-connect mode is left. */
    public void disconnect() {
        run(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(linkToken);
                autoParams = null;
                mode = MODE_IDLE;
                dropLink(true);
            }
        });
    }

    /** Stops scanning and connecting and ends the link (status 4); the app always passes disconnect true. */
    public void idleMode(final boolean disconnect) {
        run(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(scanToken);
                handler.removeCallbacksAndMessages(linkToken);
                autoParams = null;
                mode = MODE_IDLE;
                dropLink(true);
            }
        });
    }

    private void dropLink(boolean announce) {
        VirtualMesh.Light was = linked;
        linked = null;
        loggedIn = false;
        notifying = false;
        sessionName = null;
        sessionPassword = null;
        handler.removeCallbacksAndMessages(refreshToken);
        handler.removeCallbacksAndMessages(otaToken);
        if (mode == MODE_OTA) {
            mode = MODE_IDLE;
            if (was != null) {
                otaStatus(was, STATUS_OTA_FAILURE, 0);
            }
        }
        if (was != null && announce) {
            status(was, STATUS_LOGOUT);
        }
    }

    public boolean requestConnectionPriority(int priority) {
        return linked != null;
    }

    // ---------------------------------------------------------------- notifications

    /** Turns the lights' notifications on; each light of the mesh then reports its status (0xDC). */
    public void enableNotification() {
        run(new Runnable() {
            @Override
            public void run() {
                enableNotificationNow();
            }
        });
    }

    private void enableNotificationNow() {
        if (loggedIn) {
            notifying = true;
            reportStatus(null);
        }
    }

    /** [1] asks every light of the mesh for its status (0xDC); [1, a, b, …] only those addresses (low bytes). */
    public void updateNotification(final byte[] data) {
        run(new Runnable() {
            @Override
            public void run() {
                reportStatus(data.length > 1 ? java.util.Arrays.copyOfRange(data, 1, data.length) : null);
            }
        });
    }

    /** The status rounds of updateNotification, repeated count times at the interval. */
    public void autoRefreshNotify(final LeRefreshNotifyParameters params) {
        run(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(refreshToken);
                int count = params.integer("repeatCount");
                long interval = params.integer("interval");
                for (int i = 1; i <= count; i++) {
                    later(refreshToken, interval * i, new Runnable() {
                        @Override
                        public void run() {
                            reportStatus(null);
                        }
                    });
                }
            }
        });
    }

    public void disableAutoRefreshNotify() {
        run(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(refreshToken);
            }
        });
    }

    private void reportStatus(byte[] addresses) {
        if (!loggedIn || !notifying) {
            return;
        }
        long at = 0;
        for (VirtualMesh.Light light : mesh.members(sessionName, sessionPassword)) {
            boolean asked = addresses == null;
            for (int i = 0; addresses != null && i < addresses.length; i++) {
                asked |= (addresses[i] & 0xFF) == (light.meshAddress & 0xFF);
            }
            if (asked) {
                notifyLater(light.status(at));
                at += REPLY_LATENCY;
            }
        }
    }

    private void notifyLater(final VirtualMesh.Reply reply) {
        later(null, REPLY_LATENCY + reply.delay, new Runnable() {
            @Override
            public void run() {
                if (!loggedIn || !notifying) {
                    return;
                }
                NotificationInfo info = new NotificationInfo();
                info.opcode = reply.opcode;
                info.src = reply.src.meshAddress;
                info.params = reply.params;
                info.deviceInfo = reply.src.info(new DeviceInfo(), 0);
                if (reply.deviceState) {
                    event(new NotificationEvent(NotificationEvent.GET_DEVICE_STATE, info));
                }
                Intent intent = new Intent(ACTION_NOTIFICATION);
                intent.putExtra(EXTRA_NOTIFY, info);
                LocalBroadcastManager.getInstance(LightService.this).sendBroadcast(intent);
            }
        });
    }

    // ---------------------------------------------------------------- commands

    /**
     * Sends opcode + params to a mesh address over the logged-in link (false when not logged
     * in). Immediate commands leave at once; the others keep AdvanceStrategy's command period
     * between each other. The lights addressed answer with notifications.
     */
    protected boolean sendCommand(byte opcode, int vendorId, final int address, byte[] params, boolean immediate) {
        if (!loggedIn) {
            return false;
        }
        final int op = opcode & 0xFF;
        final byte[] p = params.clone();
        long delay;
        synchronized (this) {
            long now = SystemClock.uptimeMillis();
            if (immediate) {
                delay = COMMAND_LATENCY;
            } else {
                long slot = Math.max(now, nextCommandSlot);
                nextCommandSlot = slot + AdvanceStrategy.getDefault().getCommandPeriod();
                delay = slot - now + COMMAND_LATENCY;
            }
        }
        later(null, delay, new Runnable() {
            @Override
            public void run() {
                if (!loggedIn || linked == null) {
                    return;
                }
                for (VirtualMesh.Reply reply : mesh.command(sessionName, sessionPassword, linked, op, address, p)) {
                    notifyLater(reply);
                }
                checkLink();
            }
        });
        return true;
    }

    /** After a command: if the linked light left the mesh (reset), the link drops, and auto-connect tries again. */
    private void checkLink() {
        final VirtualMesh.Light light = linked;
        if (light != null && !light.inMesh(sessionName, sessionPassword)) {
            later(linkToken, LINK_STEP * 2, new Runnable() {
                @Override
                public void run() {
                    if (linked != light) {
                        return;
                    }
                    LeAutoConnectParameters again = autoParams;
                    dropLink(true);
                    if (again != null) {
                        autoConnectNow(again);
                    }
                }
            });
        }
    }

    /**
     * The 20-byte command frame: sequence (3 bytes), source address (2, the phone: 0), destination
     * address (2, low first), opcode | 0xC0, vendor id (2, low first), 10 parameter bytes. The
     * stand-in has no session key: the frame is plain whatever encrypt says.
     */
    protected byte[] buildFrame(byte opcode, int vendorId, int address, byte[] params, boolean encrypt) {
        byte[] frame = new byte[20];
        int seq;
        synchronized (this) {
            seq = ++sequence;
        }
        frame[0] = (byte) seq;
        frame[1] = (byte) (seq >> 8);
        frame[2] = (byte) (seq >> 16);
        frame[5] = (byte) address;
        frame[6] = (byte) (address >> 8);
        frame[7] = (byte) (opcode | 0xC0);
        frame[8] = (byte) vendorId;
        frame[9] = (byte) (vendorId >> 8);
        System.arraycopy(params, 0, frame, 10, Math.min(10, params.length));
        return frame;
    }

    // ---------------------------------------------------------------- OTA

    /**
     * Firmware to the linked, logged-in light: status 52 with OtaDeviceInfo.progress 10 … 100,
     * one every OTA_STEP, then 50; 51 at once when not logged in, or when the link drops midway.
     */
    public void startOta(final byte[] firmware) {
        run(new Runnable() {
            @Override
            public void run() {
                final VirtualMesh.Light target = linked;
                if (!loggedIn || target == null || firmware.length == 0) {
                    if (target != null) {
                        otaStatus(target, STATUS_OTA_FAILURE, 0);
                    }
                    return;
                }
                mode = MODE_OTA;
                for (int i = 1; i <= 10; i++) {
                    final int progress = i * 10;
                    later(otaToken, OTA_STEP * i, new Runnable() {
                        @Override
                        public void run() {
                            otaStatus(target, STATUS_OTA_PROGRESS, progress);
                        }
                    });
                }
                later(otaToken, OTA_STEP * 11, new Runnable() {
                    @Override
                    public void run() {
                        mode = MODE_IDLE;
                        otaStatus(target, STATUS_OTA_COMPLETED, 100);
                    }
                });
            }
        });
    }

    private void otaStatus(VirtualMesh.Light light, int status, int progress) {
        OtaDeviceInfo info = new OtaDeviceInfo();
        light.info(info, status);
        info.progress = progress;
        event(new DeviceEvent(DeviceEvent.STATUS_CHANGED, info));
    }

    // ---------------------------------------------------------------- plumbing

    private void status(VirtualMesh.Light light, int status) {
        event(new DeviceEvent(DeviceEvent.STATUS_CHANGED, light.info(new DeviceInfo(), status)));
    }

    private void event(Event<String> event) {
        TelinkContext.getInstance().dispatchEvent(event);
    }

    private boolean bluetoothOn() {
        return LeBluetooth.getInstance().isEnabled();
    }

    private void run(Runnable work) {
        if (handler == null) {
            Log.w(TAG, "service not created; call ignored");
            return;
        }
        handler.post(work);
    }

    private void later(Object token, long delay, Runnable work) {
        handler.postAtTime(work, token, SystemClock.uptimeMillis() + delay);
    }

    private static String text(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return new String(bytes, 0, n, Charset.forName("UTF-8"));
    }
}
