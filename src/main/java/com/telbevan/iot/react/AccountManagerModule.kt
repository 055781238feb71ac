/*
 * Exposes account operations to React Native JavaScript under the module name "RNAccountManager".
 * Each bridge method forwards its arguments to JXIot's account manager and settles the JavaScript
 * promise from the callbacks. The completion callback resolves the promise with null, and the
 * faulture callback rejects it, using the numeric code turned into a string as the error code and
 * the description as the message.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.telbevan.iot.JXIot
import com.telbevan.iot.api.AccountManager

class AccountManagerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "RNAccountManager"
    }

    /**
     * Resolved lazily, on the first bridge call rather than when the module is built.
     */
    private val accountManager: AccountManager by lazy {
        JXIot.accountManager
    }

    /**
     * Example: a failure with code 3 and description "bad" rejects the promise with code "3" and
     * message "bad".
     */
    @ReactMethod
    fun login(account: String, password: String, promise: Promise) {
        accountManager.login(account, password, completion = {
            promise.resolve(null)
        }, faulture = { code, description ->
            promise.reject(code.toString(), description)
        })
    }

    /**
     * The locale is passed through unchanged, alongside the credentials.
     */
    @ReactMethod
    fun register(account: String, password: String, locale: String, promise: Promise) {
        accountManager.register(account, password, locale, completion = {
            promise.resolve(null)
        }, faulture = { code, description ->
            promise.reject(code.toString(), description)
        })
    }

    /**
     * Takes the current password to authorise the change, and the new password to set.
     */
    @ReactMethod
    fun update(account: String, password: String, newPassword: String, promise: Promise) {
        accountManager.update(
            account, password, newPassword,
            completion = {
                promise.resolve(null)
            }, faulture = { code, description ->
                promise.reject(code.toString(), description)
            })
    }

    @ReactMethod
    fun logoff(account: String, password: String, promise: Promise) {
        accountManager.logoff(account, password, completion = {
            promise.resolve(null)
        }, faulture = { code, description ->
            promise.reject(code.toString(), description)
        })
    }

    @ReactMethod
    fun deregister(account: String, password: String, promise: Promise) {
        accountManager.deregister(
            account, password,
            completion = {
                promise.resolve(null)
            }, faulture = { code, description ->
                promise.reject(code.toString(), description)
            })
    }
}
