/*
 * Gives React Native its native modules. The host is built once with the application and lists two
 * packages: an inline one that exposes the app-info and audio-manager modules, and the IoT
 * package. getReactNativeHost returns that same host on every call.
 */
package com.telbevan.smarthome;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.melvilio.rnaudiomgr.RCTAudioMgr;
import com.telbevan.iot.react.RNIotPackage;
import com.telbevan.smarthome.rnappinfo.RCTAppInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    return Arrays.<NativeModule>asList(new RCTAppInfo(reactContext), new RCTAudioMgr(reactContext));
                }

                @Override
                public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                    // The inline package adds modules only, so it returns an empty list of view
                    // managers.
                    return Collections.emptyList();
                }
            }, new RNIotPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
