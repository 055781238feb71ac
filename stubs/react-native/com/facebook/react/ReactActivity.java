/*
 * Stand-in of the React Native bridge (react-android needs JNI libraries built for Android, which
 * do not load on a JVM): only the members this project calls, backed by plain Java objects.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the native modules of the application's packages, keyed by name, as the bridge does
 * before it starts the JS component named by getMainComponentName().
 */
public abstract class ReactActivity extends Activity {
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactApplicationContext reactContext = new ReactApplicationContext(getApplicationContext());
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                nativeModules.put(module.getName(), module);
            }
        }
    }

    /** The native modules the JS side can reach, by name. */
    public Map<String, NativeModule> getNativeModules() {
        return nativeModules;
    }
}
