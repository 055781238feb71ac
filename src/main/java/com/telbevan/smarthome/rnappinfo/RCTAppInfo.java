/*
 * Exposes build and package details to React Native JavaScript under the module name "RCTAppInfo".
 * getAppInfo fills a map with the version code, version name, flavor and debug flag from
 * BuildConfig. It then reads the app's display label through getPackageInfo and resolves the
 * promise with all of these values.
 */
package com.telbevan.smarthome.rnappinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.telbevan.smarthome.BuildConfig;

public class RCTAppInfo extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "RCTAppInfo";
    private Context context;

    public RCTAppInfo(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }


    @ReactMethod
    public void getAppInfo(Promise promise){
        WritableMap result = Arguments.createMap();
        result.putInt("versionCode", BuildConfig.VERSION_CODE);
        result.putString("versionName", BuildConfig.VERSION_NAME);
        result.putString("flavor", BuildConfig.FLAVOR);

        result.putBoolean("debug", BuildConfig.DEBUG);
        // getPackageInfo returns null when the lookup fails, so info.applicationInfo then throws a
        // NullPointerException. That exception is caught here and turned into a promise rejection
        // instead of a crash, and the BuildConfig values set above are not sent in that case.
        try {
            PackageInfo info = getPackageInfo(context);
            ApplicationInfo applicationInfo = info.applicationInfo;
            String appName = applicationInfo.loadLabel(context.getPackageManager()).toString();
            result.putString("appName", appName);
            promise.resolve(result);
        }catch (NullPointerException e){
            promise.reject(e);
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        // Any exception from the package manager is logged and swallowed, leaving pi null for the
        // caller to handle.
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




    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
