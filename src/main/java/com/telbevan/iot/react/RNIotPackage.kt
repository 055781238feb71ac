/*
 * Lets a host app register this library's React Native modules by adding one package. Whenever
 * React creates a context, one new instance of each of the five modules is built with that
 * context. The package supplies no view managers.
 */
package com.telbevan.iot.react

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class RNIotPackage : ReactPackage {
    /**
     * Each module receives the same context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(
            IotManagerModule(reactContext),
            IotControllerModule(reactContext),
            AccountManagerModule(reactContext),
            IotExternalSceneManagerModule(reactContext),
            IotOtaHandlerModule(reactContext)
        )
    }
    /**
     * The list is empty because the package adds no UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<View, ReactShadowNode<*>>> {
         return mutableListOf()
    }


}
