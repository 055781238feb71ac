/*
 * Builds HTTP and MQTT host and address strings from the BaseModule passed to withBaseModule,
 * falling back to BuildConfig's host when the module's host is null or blank. Ports always come
 * from BuildConfig, chosen by isSecurity.
 */
package com.telbevan.iot

import com.telbevan.iot.core.BuildConfig
import com.telbevan.iot.https.module.BaseModule

class AddressHolder {
    companion object {

        /**
         * Reading this before withBaseModule has been called throws
         * UninitializedPropertyAccessException.
         */
        lateinit var baseModule: BaseModule

        fun withBaseModule(baseModule: BaseModule) {
            this.baseModule = baseModule
        }

        // Falls back to the default host when the module has none configured
        fun httpHost(): String {
            val host = baseModule.getHost()
            return if (host.isNullOrBlank()) {
                defaultHttpHost()
            } else host
        }

        /**
         * Follows httpHost, so a host set on the module also applies to MQTT.
         */
        fun mqttHost(): String {
            return httpHost()
        }

        fun httpAddress(isSecurity: Boolean = false): String {
            // With a module host of "h" and isSecurity true, this gives "h:" followed by
            // BuildConfig.HTTPS_PORT.
            return httpHost() + ":" + httpPort(isSecurity)
        }
        /**
         * Ignores the module's host entirely.
         */
        fun defaultHttpAddress(isSecurity: Boolean = false): String {
            return defaultHttpHost() + ":" + httpPort(isSecurity)
        }

        fun defaultHttpHost(): String {
            return BuildConfig.HTTP_HOST
        }

        fun httpPort(isSecurity: Boolean = false): Int {
            return if (isSecurity) BuildConfig.HTTPS_PORT else BuildConfig.HTTP_PORT
        }
    }
}
