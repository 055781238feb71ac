/*
 * Stand-in of the React Native bridge (react-android needs JNI libraries built for Android, which
 * do not load on a JVM): only the members this project calls, backed by plain Java objects.
 */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
    /** Constants the JS side reads from the module; none unless a module gives some. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
