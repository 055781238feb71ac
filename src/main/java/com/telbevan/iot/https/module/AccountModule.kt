/*
 * Declares the account requests a client can make, each taking account strings and returning
 * nothing; the outcome arrives through two callbacks, a ResponseBean to next or a Throwable to
 * error. As it extends BaseModule, every implementation also carries the stored token, IDs and
 * settings.
 */
package com.telbevan.iot.https.module

import com.telbevan.iot.api.https.bean.ResponseBean

interface AccountModule : BaseModule {

    fun login(
        account: String,
        password: String,
        next: (response: ResponseBean) -> Unit,
        error: (throwable: Throwable) -> Unit
    )

    fun register(
        account: String,
        password: String,
        locale: String,
        next: (response: ResponseBean) -> Unit,
        error: (throwable: Throwable) -> Unit
    )


    fun logoff(
        account: String,
        password: String,
        next: (response: ResponseBean) -> Unit,
        error: (throwable: Throwable) -> Unit
    )

    fun deregister(
        account: String,
        password: String,
        next: (response: ResponseBean) -> Unit,
        error: (throwable: Throwable) -> Unit
    )

    fun updateToken(
        account: String,
        password: String,
        next: (response: ResponseBean) -> Unit,
        error: (throwable: Throwable) -> Unit
    )

    /**
     * Takes the current password together with newPassword, so both reach the implementation in a
     * single call.
     */
    fun update(
        account: String,
        password: String,
        newPassword: String,
        next: (response: ResponseBean) -> Unit,
        error: (throwable: Throwable) -> Unit
    )
}
