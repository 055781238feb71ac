/*
 * Single entry point for the SDK. init keeps a weak reference to the context, installs a security
 * header interceptor on BuildApi, marks itself initialized and starts the IoT manager with the
 * account delegate. A successful login starts the IoT manager, and a logoff calls destroy. Public
 * properties are lazy views over the two managers and throw IllegalStateException if used before
 * init, a check made only on first access.
 */
package com.telbevan.iot

import android.content.Context
import com.telbevan.iot.api.AccountManager
import com.telbevan.iot.api.ExternalSceneManager
import com.telbevan.iot.api.IotController
import com.telbevan.iot.api.IotManager
import com.telbevan.iot.api.IotOtaHandler
import com.telbevan.iot.core.BuildConfig
import com.telbevan.iot.core.IotManagerDelegate
import com.telbevan.iot.core.IotManagerImpl
import com.telbevan.iot.https.AccountManagerImpl
import com.telbevan.iot.https.SecurityHeaderInterceptor
import com.telbevan.iot.https.api.BuildApi
import com.telbevan.iot.library.log.logd
import com.telbevan.iot.library.log.setDebugLogEnable
import java.io.IOException
import java.lang.ref.WeakReference

object JXIot {
    private val TAG = JXIot::class.java.simpleName

    /**
     * Held weakly, so the !! dereferences below throw NullPointerException if the context has been
     * collected before a manager is created.
     */
    internal lateinit var contextRef: WeakReference<Context>
    internal var initialize = false

    val accountManager: AccountManager by lazy { accountManagerImpl }

    internal val accountManagerImpl: AccountManagerImpl by lazy {
        if (!initialize) {
            throw IllegalStateException("Init JXIot first!")
        }
        AccountManagerImpl(contextRef.get()!!)
    }

    internal val iotManagerImpl: IotManagerImpl by lazy {
        BuildConfig.DEBUG_LOG_ENABLED.setDebugLogEnable()
        if (!initialize) {
            throw IllegalStateException("Init JXIot first!")
        }
        IotManagerImpl(contextRef.get()!!)
    }

    val iotManager: IotManager by lazy {
        if (!initialize) {
            throw IllegalStateException("Init JXIot first!")
        }
        IotManagerDelegate(iotManagerImpl)
    }

    val iotController: IotController by lazy {
        if (!initialize) {
            throw IllegalStateException("Init JXIot first!")
        }
        // A controller of any other type throws ClassCastException here on first access.
        iotManagerImpl.iotController as IotController
    }

    val externalSceneManager: ExternalSceneManager? by lazy { iotExternalSceneManager }

    internal val iotExternalSceneManager: ExternalSceneManager? by lazy {
        if (!initialize) {
            throw IllegalStateException("Init JXIot first!")
        }
        iotManagerImpl.iotExternalSceneManager
    }

    val iotOtaHandler: IotOtaHandler by lazy {
        if (!initialize) {
            throw IllegalStateException("Init JXIot first!")
        }
        iotManagerImpl.iotOtaHandler
    }

    @Throws(IOException::class)
    fun init(context: Context, configMap: Map<String, Any>? = null) {
        // Repeat calls do nothing until destroy clears the flag.
        if (initialize) {
            return
        }
        contextRef = WeakReference(context)
        BuildApi.headerInterceptor = SecurityHeaderInterceptor(context)
        // Set before the next step reaches the lazy managers, whose guards would otherwise throw.
        initialize = true

        // Once the IoT manager finishes init, its callback calls autoLogin.
        iotManagerImpl.with(accountManagerImpl.accountDelegate).init(contextRef.get()!!, configMap) {
            accountManagerImpl.autoLogin()
        }

        accountManagerImpl.loginCallBack({
            logd(TAG, "init loginCallBack onSuccess ")
            iotManagerImpl.start()
        })
        accountManagerImpl.logoffCallback({
            destroy()
        })
    }


    fun destroy() {
        // Cleared first so a later init runs again. Because lazy caches, that init reuses the same
        // manager instances destroyed below.
        initialize = false
        iotManagerImpl.destroy()
        accountManagerImpl.destroy()
    }
}
