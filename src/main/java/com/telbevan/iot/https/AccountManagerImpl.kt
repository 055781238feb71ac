/*
 * Manages an account session: login, registration, password update, logoff and deregistration,
 * with the session kept across restarts. The lazily built accountModule is seeded from the "jxc"
 * preference store, including a token decrypted from its stored encrypted form. Every request goes
 * through accountDelegate, and each response is judged by the status of its first command. A
 * successful login stores the returned credentials and mesh settings through onLoginSuccess, while
 * logoff and deregister wipe them through onLogoff. A NetState listener calls autoLogin whenever
 * the network becomes available, and destroy releases that listener.
 */
package com.telbevan.iot.https

import android.content.Context
import android.net.NetworkInfo
import com.telbevan.iot.AddressHolder
import com.telbevan.iot.api.AccountManager
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.https.bean.ResponseBean
import com.telbevan.iot.https.module.AccountModule
import com.telbevan.iot.https.module.impl.AccountModuleDelegate
import com.telbevan.iot.https.module.impl.AccountModuleImpl
import com.telbevan.iot.library.utils.KeyStoreRSA
import com.telbevan.iot.library.utils.NetState
import com.telbevan.iot.library.utils.SpUtils
import com.telbevan.iot.utils.DeviceUuid

class AccountManagerImpl(val context: Context) : AccountManager {
    private val TAG = "AccountManagerImpl"
    /**
     * Process-wide login callbacks set by loginCallBack; they fire for both manual and automatic
     * logins, in addition to the per-call lambdas.
     */
    private var onSuccess: (() -> Unit)? = null
    private var onFail: ((Int) -> Unit)? = null
    private var onLogoffSuccess: (() -> Unit)? = null
    private var onLogoffFail: ((Int) -> Unit)? = null
    /**
     * Set true only by onLoginSuccess and cleared only by a successful logoff or deregister; it is
     * not persisted, so after a restart hasEverLogin can be true while loggedIn is false.
     */
    private var isCurrentLogin = false
    /**
     * Reacts only to non-null, available network info; every other state is ignored.
     */
    private val onStateChange: ((netInfo: NetworkInfo?) -> Unit) = {
        when {
            it != null && it.isAvailable -> {
                autoLogin()
            }
            else -> {
            }
        }
    }

    /**
     * A decryption failure leaves the token empty rather than failing construction, so the module
     * still starts with the stored user id, locale and host.
     */
    private val accountModule: AccountModule by lazy {
        AccountModuleImpl(context).apply {
            setLocalTest(false)
            val userId = SpUtils.load(context, "userId", "jxc")
            val tokenEnc = SpUtils.load(context, "token_enc", "jxc")
            val locale = SpUtils.load(context, "locale", "jxc")
            val host = SpUtils.load(context, "host", "jxc")
            val token = if (userId.isNotEmpty() && tokenEnc.isNotEmpty()) {
                try {
                    // The key alias includes the user id, matching the alias onLoginSuccess used
                    // when it encrypted the token.
                    KeyStoreRSA.decrypt("tokenOf-$userId", tokenEnc)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            } else ""
            setStoredToken(token)
            setStoredUserId(userId)
            setStoredAppId(DeviceUuid.getInstallationIDWrapper(context).toValueMD5String(24))
            setLocale(locale)
            setHost(host)
            // Registers the fully configured module with AddressHolder, which must happen after
            // the stored values above are applied.
            AddressHolder.withBaseModule(this)
        }
    }

    // Created on first access; cleared again by destroy()
    private var netState: NetState? = null
        get() {
            if (field == null) {
                field = NetState(context)
            }
            return field
        }

    /**
     * Listeners receive "SUCCESS", "FAIL", or the exception's localized message from an automatic
     * login.
     */
    private val autoLoginList = mutableListOf<(stats: String) -> Unit>()

    /**
     * The first access forces accountModule's lazy initialisation, so stored credentials are
     * loaded before any request is sent.
     */
    val accountDelegate: AccountModule by lazy {
        AccountModuleDelegate(accountModule)
    }

    /**
     * The getter creates the NetState here; skipFirstState is set before the handler is attached.
     */
    init {
        netState?.skipFirstState = true
        netState?.onStateChange = onStateChange
    }

    /**
     * Derived from the stored user id, which survives restarts through preferences.
     */
    override val hasEverLogin: Boolean
        get() = accountModule.getStoredUserId().isNotEmpty()

    override val loggedIn: Boolean
        get() = isCurrentLogin

    override fun login(
        account: String,
        password: String,
        onSuccess: () -> Unit,
        onFail: ((finishState: Int, errorMessage: String?) -> Unit)
    ) {
        // onLoginSuccess runs before the caller's onSuccess, so by then credentials are stored and
        // loggedIn is true.
        accountDelegate.login(account, password, {
            when (it.payload?.commands?.get(0)?.status) {
                "SUCCESS" -> {
                    onLoginSuccess(it)
                    onSuccess()
                }
                else -> {
                    val errorCode = it.payload?.commands?.get(0)?.errorCode
                    // Exactly one of these two checks runs; for example, an errorCode string is
                    // mapped by FinishStates.fromName, while a null errorCode falls through to
                    // ServerError with a fixed message.
                    if (errorCode != null) {
                        val errorState = FinishStates.fromName(errorCode).state
                        onFail(errorState, null)
                        onLoginFail(errorState)
                    }
                    if (errorCode == null) {
                        onFail(FinishStates.ServerError.state, "errorCode 未知")
                        onLoginFail(FinishStates.ServerError.state)
                    }
                }
            }
        }, {
            // Request failures are always reported as ServerError, carrying the exception's
            // message.
            onFail(FinishStates.ServerError.state, it.localizedMessage)
            onLoginFail(FinishStates.ServerError.state)
        })
    }

    override fun register(
        account: String,
        password: String,
        locale: String,
        onSuccess: () -> Unit,
        onFail: ((finishState: Int, errorMessage: String?) -> Unit)
    ) {
        // Unlike login, registration stores nothing and fires no process-wide callbacks.
        accountDelegate.register(account, password, locale, {
            when (it.payload?.commands?.get(0)?.status) {
                "SUCCESS" -> {
                    onSuccess()
                }
                else -> {
                    val errorCode = it.payload?.commands?.get(0)?.errorCode
                    if (errorCode != null) {
                        val errorState = FinishStates.fromName(errorCode).state
                        onFail(errorState, null)
                    }
                    if (errorCode == null) {
                        onFail(FinishStates.ServerError.state, "errorCode 未知")
                    }
                }
            }
        }, {
            onFail(FinishStates.ServerError.state, it.localizedMessage)
        })
    }

    override fun update(
        account: String,
        password: String,
        newPassword: String,
        onSuccess: () -> Unit,
        onFail: ((finishState: Int, errorMessage: String?) -> Unit)
    ) {
        // Like register, this changes no stored session state.
        accountDelegate.update(account, password, newPassword, {
            when (it.payload?.commands?.get(0)?.status) {
                "SUCCESS" -> {
                    onSuccess()
                }
                else -> {
                    val errorCode = it.payload?.commands?.get(0)?.errorCode
                    if (errorCode != null) {
                        val errorState = FinishStates.fromName(errorCode).state
                        onFail(errorState, null)
                    }
                    if (errorCode == null) {
                        onFail(FinishStates.ServerError.state, "errorCode 未知")
                    }
                }
            }
        }, {
            onFail(FinishStates.ServerError.state, it.localizedMessage)
        })
    }

    override fun logoff(
        account: String,
        password: String,
        onSuccess: () -> Unit,
        onFail: ((finishState: Int, errorMessage: String?) -> Unit)
    ) {
        // Local credentials are wiped before the request, so they are gone even if the server then
        // rejects the logoff.
        onLogoff()
        accountDelegate.logoff(account, password, {
            when (it.payload?.commands?.get(0)?.status) {
                "SUCCESS" -> {
                    isCurrentLogin = false
                    onSuccess()
                    // The wipe repeats after success, and the process-wide onLogoffSuccess runs
                    // after the caller's onSuccess.
                    onLogoff()
                    onLogoffSuccess?.invoke()
                }
                else -> {
                    val errorCode = it.payload?.commands?.get(0)?.errorCode
                    if (errorCode != null) {
                        val errorState = FinishStates.fromName(errorCode).state
                        onFail(errorState, null)
                        onLogoffFail?.invoke(errorState)
                    }
                    if (errorCode == null) {
                        onFail(FinishStates.ServerError.state, "errorCode 未知")
                        onLogoffFail?.invoke(FinishStates.ServerError.state)
                    }
                }
            }
        }, {
            onFail(FinishStates.ServerError.state, it.localizedMessage)
            onLogoffFail?.invoke(FinishStates.ServerError.state)
        })
    }

    override fun deregister(
        account: String,
        password: String,
        onSuccess: () -> Unit,
        onFail: ((finishState: Int, errorMessage: String?) -> Unit)
    ) {
        // Mirrors logoff: local state is cleared up front, and again after a successful response.
        onLogoff()
        accountDelegate.deregister(account, password, {
            when (it.payload?.commands?.get(0)?.status) {
                "SUCCESS" -> {
                    isCurrentLogin = false
                    onSuccess()
                    onLogoff()
                    onLogoffSuccess?.invoke()
                }
                else -> {
                    val errorCode = it.payload?.commands?.get(0)?.errorCode
                    if (errorCode != null) {
                        val errorState = FinishStates.fromName(errorCode).state
                        onFail(errorState, null)
                        onLogoffFail?.invoke(errorState)
                    }
                    if (errorCode == null) {
                        onFail(FinishStates.ServerError.state, "errorCode 未知")
                        onLogoffFail?.invoke(FinishStates.ServerError.state)
                    }
                }
            }
        }, {
            onFail(FinishStates.ServerError.state, it.localizedMessage)
            onLogoffFail?.invoke(FinishStates.ServerError.state)
        })
    }

    override fun addAutoLoginListener(onResult: (stats: String) -> Unit) {
        autoLoginList.add(onResult)
    }

    override fun removeAutoLoginListener(onResult: (stats: String) -> Unit) {
        // The list is matched by equality, so the caller must pass the same function instance that
        // was added.
        autoLoginList.remove(onResult)
    }

    /**
     * Each call replaces both callbacks, and omitted arguments clear them.
     */
    fun loginCallBack(onSuccess: (() -> Unit)? = null, onFail: ((Int) -> Unit)? = null) {
        this.onSuccess = onSuccess
        this.onFail = onFail
    }

    /**
     * Replaces both logoff callbacks, which both logoff and deregister fire.
     */
    fun logoffCallback(onSuccess: (() -> Unit)? = null, onFail: ((Int) -> Unit)? = null) {
        this.onLogoffSuccess = onSuccess
        this.onLogoffFail = onFail
    }

    fun hasLogin(): Boolean {
        return accountModule.getStoredUserId().isNotEmpty()
    }

    /**
     * Returns true if a session already exists or a request was sent, and false only when no user
     * id is stored; the stored user id and token act as account and password.
     */
    fun autoLogin(): Boolean {
        if (isCurrentLogin) {
            return true
        }
        return if (hasLogin()) {
            accountDelegate.login(accountModule.getStoredUserId(), accountModule.getStoredToken(), {
                when (it.payload?.commands?.get(0)?.status) {
                    "SUCCESS" -> {
                        onLoginSuccess(it)
                        autoLoginList.forEach { method -> method("SUCCESS") }
                    }
                    else -> {
                        // A non-success status notifies listeners but does not call onLoginFail;
                        // only a request failure below does.
                        autoLoginList.forEach { method -> method("FAIL") }
                    }
                }
            }, {
                autoLoginList.forEach { method -> method(it.localizedMessage) }
                onLoginFail(FinishStates.ServerError.state)
            })
            true
        } else {
            false
        }
    }

    /**
     * No caller here passes userName or password, so the stored values come from the response.
     */
    private fun onLoginSuccess(resp: ResponseBean, userName: String? = null, password: String? = null) {
        var userId = resp.payload?.commands?.get(0)?.userId ?: ""
        var token = resp.payload?.commands?.get(0)?.token ?: ""
        val groupId = resp.payload?.commands?.get(0)?.groupId ?: ""
        val groupPassword = resp.payload?.commands?.get(0)?.groupPassword ?: ""
        val locale = resp.payload?.commands?.get(0)?.locale ?: ""
        val host = resp.payload?.commands?.get(0)?.host ?: ""
        // Falls back to the group id and group password when the response has no mesh object.
        val meshName = resp.payload?.commands?.get(0)?.mesh?.meshName ?: groupId
        val meshPassword = resp.payload?.commands?.get(0)?.mesh?.meshPassword ?: groupPassword
        val appKey =  resp.payload?.commands?.get(0)?.sigMesh?.appKey ?: ""
        val netKey =  resp.payload?.commands?.get(0)?.sigMesh?.netKey ?: ""
        if (userName != null) {
            userId = userName
        }
        if (password!= null) {
            token = password
        }
        // Empty values are skipped, so an earlier stored user id, token, locale or host stays in
        // place.
        if (userId.isNotEmpty()) {
            SpUtils.save(context, "userId", userId, "jxc")
            accountModule.setStoredUserId(userId)
        }
        if (token.isNotEmpty()) {
            // The token is persisted only in encrypted form, keyed per user
            KeyStoreRSA.generateKeyPair(context, "tokenOf-$userId")
            SpUtils.save(context, "token_enc", KeyStoreRSA.encrypt("tokenOf-$userId", token), "jxc")
            accountModule.setStoredToken(token)
        }
        if (locale.isNotEmpty()) {
            SpUtils.save(context, "locale", locale, "jxc")
            accountModule.setLocale(locale)
        }
        if (host.isNotEmpty()) {
            SpUtils.save(context, "host", host, "jxc")
            accountModule.setHost(host)
        }
        // Group, mesh and sig-mesh values are set even when empty, and only in memory; they are
        // not written to preferences.
        accountModule.setStoredGroupId(groupId)
        accountModule.setStoredGroupPassword(groupPassword)
        accountModule.setMeshName(meshName)
        accountModule.setMeshPassword(meshPassword)
        accountModule.setSigMeshAppKey(appKey)
        accountModule.setSigMeshNetKey(netKey)
        // The process-wide success callback runs before isCurrentLogin is set, so it still sees
        // loggedIn as false.
        onSuccess?.let { it() }
        isCurrentLogin = true
    }

    /**
     * Forwards the state to the process-wide login failure callback, if one is set.
     */
    private fun onLoginFail(state: Int) {
        onFail?.let { it(state) }
    }

    /**
     * Removes the four persisted keys and resets all in-memory credentials; locale and host become
     * null rather than empty.
     */
    private fun onLogoff() {
        SpUtils.remove(context, "userId", "jxc")
        SpUtils.remove(context, "token_enc", "jxc")
        SpUtils.remove(context, "locale", "jxc")
        SpUtils.remove(context, "host", "jxc")
        accountModule.setStoredUserId("")
        accountModule.setStoredGroupId("")
        accountModule.setStoredGroupPassword("")
        accountModule.setStoredToken("")
        accountModule.setMeshName("")
        accountModule.setMeshPassword("")
        accountModule.setSigMeshAppKey("")
        accountModule.setSigMeshNetKey("")
        accountModule.setLocale(null)
        accountModule.setHost(null)
    }

    /**
     * After the field is nulled, the getter would create a fresh NetState on its next read.
     */
    override fun destroy() {
        netState?.release()
        netState = null
    }
}
