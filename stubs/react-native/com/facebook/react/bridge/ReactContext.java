/*
 * Stand-in of the React Native bridge (react-android needs JNI libraries built for Android, which
 * do not load on a JVM): only the members this project calls, backed by plain Java objects.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReactContext extends ContextWrapper {
    /** What the JS side does with an event the native side emits. */
    public interface JSEventListener {
        void onEvent(String eventName, Object data);
    }

    /** The JS side; set by whoever hosts it. Events emitted while it is null are dropped. */
    public static volatile JSEventListener jsEventListener;

    private static final ExecutorService jsQueue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "js-queue");
        t.setDaemon(true);
        return t;
    });

    public ReactContext(Context base) {
        super(base);
    }

    public void runOnJSQueueThread(Runnable runnable) {
        jsQueue.execute(runnable);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> {
            JSEventListener listener = jsEventListener;
            if (listener != null) listener.onEvent(eventName, data);
        };
    }
}
