/*
 * Reports app information to React Native JavaScript through a promise. getAppInfo fills a map
 * with fixed version and debug values, then looks up the package's label through getPackageInfo
 * and resolves with the map. If that lookup fails, the promise is rejected instead.
 */
package com.melvilio.rnappinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class RCTAppInfo extends ReactContextBaseJavaModule {

    /**
     * Name JavaScript uses to find this module; getName returns it.
     */
    private static final String MODULE_NAME = "RCTAppInfo";

    private Context context;

    public RCTAppInfo(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void getAppInfo(Promise promise) {
        WritableMap map = Arguments.createMap();
        // These four values are constants and are not read from the package, so every call reports
        // the same version and debug flag.
        String versionName = "1.0";
        int versionCode = 1;
        String flavor = "";
        boolean debug = false;
        map.putInt("versionCode", versionCode);
        map.putString("versionName", versionName);
        map.putString("flavor", flavor);
        map.putBoolean("debug", debug);
        try {
            // getPackageInfo returns null on failure, so the dereference below throws
            // NullPointerException and the catch rejects the promise.
            PackageInfo info = getPackageInfo(context);
            String appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
            map.putString("appName", appName);
            promise.resolve(map);
        } catch (NullPointerException e) {
            promise.reject(e);
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}
