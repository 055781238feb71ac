/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.telink.bluetooth.event.ServiceEvent;
import com.telink.bluetooth.light.LightService;
import com.telink.util.Event;
import com.telink.util.EventListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry: holds the Context, starts the light service and delivers every event to the
 * listeners registered for its type, on the main looper (so under Robolectric they run when the
 * main looper is idled).
 */
public class TelinkContext {
    private static final String TAG = "TelinkContext";
    private static TelinkContext instance;

    private final Map<String, List<EventListener<String>>> listeners = new LinkedHashMap<>();
    private Handler mainHandler;
    private Context context;
    private LightService service;

    public static synchronized TelinkContext getInstance() {
        if (instance == null) {
            instance = new TelinkContext();
        }
        return instance;
    }

    public void doInit(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }
    }

    /**
     * Creates the service and calls its onCreate at once, on the calling thread, then announces
     * EVENT_SERVICE_CONNECTED. On a phone the SDK would go through startService/bindService; a
     * JVM host (Robolectric) never creates a started service by itself, so the stand-in creates
     * it directly, with the application as its base Context. A second call while a service runs
     * does nothing.
     */
    public synchronized void startLightService(Class<? extends LightService> serviceClass) {
        if (service != null) {
            return;
        }
        if (context == null) {
            throw new IllegalStateException("TelinkContext.doInit(context) must come first");
        }
        try {
            LightService created = serviceClass.getDeclaredConstructor().newInstance();
            created.attachToHost(context);
            created.onCreate();
            service = created;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + serviceClass.getName(), e);
        }
        dispatchEvent(new ServiceEvent(ServiceEvent.SERVICE_CONNECTED));
    }

    public synchronized void addEventListener(String type, EventListener<String> listener) {
        List<EventListener<String>> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** Removes the listener from every type it was registered for. */
    public synchronized void removeEventListener(EventListener<String> listener) {
        for (List<EventListener<String>> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /**
     * Posts the event to the main looper; the listeners registered for its type when it runs
     * are called in registration order.
     */
    public void dispatchEvent(final Event<String> event) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                List<EventListener<String>> targets;
                synchronized (TelinkContext.this) {
                    List<EventListener<String>> list = listeners.get(event.getType());
                    targets = list == null ? new ArrayList<EventListener<String>>() : new ArrayList<>(list);
                }
                Log.d(TAG, "event " + event + " to " + targets.size() + " listener(s)");
                for (EventListener<String> listener : targets) {
                    listener.performed(event);
                }
            }
        });
    }

    /** Stops the light service (its pending radio work is dropped) and announces EVENT_SERVICE_DISCONNECTED. */
    public void doDestroy() {
        LightService stopped;
        synchronized (this) {
            stopped = service;
            service = null;
        }
        if (stopped != null) {
            stopped.onDestroy();
            dispatchEvent(new ServiceEvent(ServiceEvent.SERVICE_DISCONNECTED));
        }
    }

    private synchronized Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
