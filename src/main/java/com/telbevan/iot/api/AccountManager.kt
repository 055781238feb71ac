package com.telbevan.iot.api

/**
 * The user's account on the cloud. faulture receives a [FinishStates] state and, when known, a
 * message.
 */
interface AccountManager {
    /**
     * True once a user id has been stored, whether or not that session is still live.
     */
    val hasEverLogin: Boolean

    val loggedIn: Boolean

    fun login(account: String, password: String, completion: () -> Unit, faulture: (Int, String?) -> Unit)

    fun register(account: String, password: String, locale: String, completion: () -> Unit, faulture: (Int, String?) -> Unit)

    fun update(account: String, password: String, newPassword: String, completion: () -> Unit, faulture: (Int, String?) -> Unit)

    fun logoff(account: String, password: String, completion: () -> Unit, faulture: (Int, String?) -> Unit)

    fun deregister(account: String, password: String, completion: () -> Unit, faulture: (Int, String?) -> Unit)

    /**
     * The listener receives the outcome of each automatic login.
     */
    fun addAutoLoginListener(onResult: (String) -> Unit)

    fun removeAutoLoginListener(onResult: (String) -> Unit)

    fun destroy()
}
