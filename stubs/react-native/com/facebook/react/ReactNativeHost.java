/*
 * Stand-in of the React Native bridge (react-android needs JNI libraries built for Android, which
 * do not load on a JVM): only the members this project calls, backed by plain Java objects.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    protected ReactNativeHost(Application application) {
    }

    /** What the bridge asks of the host: its packages. */
    protected abstract List<ReactPackage> getPackages();
}
