/*
 * Sends account requests (login, logoff, password update, registration and deletion) to the
 * account API and hands each response to callbacks supplied by the caller. Every public method
 * follows the same path. It classifies the account string with typeFromProp and fills a
 * ReqPayloadBean with the matching account field, the password, and the flavor and stored token
 * from BaseModuleImpl. It then wraps the payload in an InputListBean tagged with a command name,
 * puts that in a RequestBean with a fresh request id, and calls the lazily built
 * AccountApiService. The call is subscribed on the RxJava io scheduler and observed on the Android
 * main thread, so next and error run on the UI thread.
 */
package com.telbevan.iot.https.module.impl

import android.content.Context

import com.telbevan.iot.api.https.bean.InputListBean
import com.telbevan.iot.api.https.bean.ReqPayloadBean
import com.telbevan.iot.api.https.bean.RequestBean
import com.telbevan.iot.api.https.bean.ResponseBean
import com.telbevan.iot.https.api.AccountApiService
import com.telbevan.iot.https.api.BuildApi
import com.telbevan.iot.https.module.AccountModule

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * 客户相关相关的实现接口
 *
 */

open class AccountModuleImpl(context: Context) : BaseModuleImpl(context), AccountModule {

    /**
     * Login type values; typeFromProp returns exactly one of these four, and login and update copy
     * the result into the payload's type field.
     */
    companion object {
        const val MOBILE = "MOBILE"             //手机登录
        const val EMAIL = "EMAIL"               //邮箱登录
        const val USERNAME = "USERNAME"         //用户名登录
        const val USERID = "USERID"             //用户id 登录
    }

    /**
     * Created by the first request that needs it, not when the module is constructed.
     */
    private val accountApiService: AccountApiService by lazy { BuildApi.buildAccountApiService(context, false) }

    /**
     * 解析参数 account 得到登录类型后登录
     * [account]可以为 手机号，邮箱，用户名,用户id (16位)
     */
    override fun login(
        account: String,
        password: String,
        next: (ResponseBean) -> Unit,
        error: (Throwable) -> Unit
    ) {
        // The payload starts empty; only the fields set below for the detected type are filled.
        val reqPayloadBean = ReqPayloadBean()
        //设置登录类型
        when (typeFromProp(account)) {
            // Username, mobile and email logins all send the password together with the token last
            // saved through setStoredToken.
            USERNAME -> {
                reqPayloadBean.username = account
                reqPayloadBean.password = password
                reqPayloadBean.type = USERNAME
                reqPayloadBean.token = getStoredToken()
            }
            MOBILE -> {
                reqPayloadBean.mobile = account
                reqPayloadBean.password = password
                reqPayloadBean.type = MOBILE
                reqPayloadBean.token = getStoredToken()
            }
            // A 16-digit user id logs in with the second argument sent as the token instead of a
            // password, and the stored token is not used.
            USERID -> {
                reqPayloadBean.userId = account
                reqPayloadBean.token = password
                reqPayloadBean.type = USERID
            }
            EMAIL -> {
                reqPayloadBean.email = account
                reqPayloadBean.password = password
                reqPayloadBean.type = EMAIL
                reqPayloadBean.token = getStoredToken()
            }
        }
        // flavor is the fixed value from getFlavor, added to every account request.
        reqPayloadBean.flavor = getFlavor()
        val inputListBean = InputListBean("LOGIN", reqPayloadBean)
        // getRequestId yields a new random UUID on each call, so every request carries its own id.
        val requestBean = RequestBean(getRequestId(), arrayListOf(inputListBean))
        // Runs the request on the io scheduler and delivers the response to next, or the failure
        // to error, on the main thread.
        accountApiService.login(requestBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = error,
                onNext = next
            )
    }

    override fun logoff(
        account: String,
        password: String,
        next: (ResponseBean) -> Unit,
        error: (Throwable) -> Unit
    ) {
        val reqPayloadBean = ReqPayloadBean()
        when (typeFromProp(account)) {
            USERNAME -> {
                reqPayloadBean.username = account
            }
            MOBILE -> {
                reqPayloadBean.mobile = account
            }
            EMAIL -> {
                reqPayloadBean.email = account
            }
        }
        // Unlike login, the password is always sent as password and the stored token as token,
        // whatever the detected type.
        reqPayloadBean.password = password
        reqPayloadBean.flavor = getFlavor()
        reqPayloadBean.token = getStoredToken()
        val inputListBean = InputListBean("LOGOFF", reqPayloadBean)
        val requestBean = RequestBean(getRequestId(), arrayListOf(inputListBean))
        accountApiService.logout(requestBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = error,
                onNext = next
            )
    }

    override fun updateToken(
        account: String,
        password: String,
        next: (ResponseBean) -> Unit,
        error: (Throwable) -> Unit
    ) {

    }

    override fun update(
        account: String, password: String, newPassword: String,
        next: (ResponseBean) -> Unit,
        error: (Throwable) -> Unit
    ) {
        val reqPayloadBean = ReqPayloadBean()
        val type = typeFromProp(account)
        when (type) {
            USERNAME -> {
                reqPayloadBean.username = account
            }
            MOBILE -> {
                reqPayloadBean.mobile = account
            }
            EMAIL -> {
                reqPayloadBean.email = account
            }
        }
        // The current password and the new one travel in the same payload.
        reqPayloadBean.newPassword = newPassword
        reqPayloadBean.password = password
        reqPayloadBean.flavor = getFlavor()
        reqPayloadBean.token = getStoredToken()
        // Unlike logoff and deregister, update also sends the detected type.
        reqPayloadBean.type = type
        val inputListBean = InputListBean("UPDATE", reqPayloadBean)
        val requestBean = RequestBean(getRequestId(), arrayListOf(inputListBean))
        accountApiService.update(requestBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = error,
                onNext = next
            )
    }

    override fun register(
        account: String, password: String, locale: String,
        next: (ResponseBean) -> Unit,
        error: (Throwable) -> Unit
    ) {
        val reqPayloadBean = ReqPayloadBean()
        val type = typeFromProp(account)
        when (type) {
            USERNAME -> {
                reqPayloadBean.username = account
                // These literal strings are equal to the companion constants used by login and
                // update.
                reqPayloadBean.type = "USERNAME"
            }
            MOBILE -> {
                reqPayloadBean.mobile = account
                reqPayloadBean.type = "MOBILE"
            }
            EMAIL -> {
                reqPayloadBean.email = account
                reqPayloadBean.type = "EMAIL"
            }
        }
        reqPayloadBean.password = password
        reqPayloadBean.flavor = getFlavor()
        reqPayloadBean.token = getStoredToken()
        // The locale comes from the caller; the value kept by setLocale in BaseModuleImpl is not
        // read here.
        reqPayloadBean.locale = locale
        val inputListBean = InputListBean("REGISTER", reqPayloadBean)
        val requestBean = RequestBean(getRequestId(), arrayListOf(inputListBean))
        accountApiService.register(requestBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = error,
                onNext = next
            )
    }


    override fun deregister(
        account: String, password: String,
        next: (ResponseBean) -> Unit,
        error: (Throwable) -> Unit
    ) {
        val reqPayloadBean = ReqPayloadBean()
        val type = typeFromProp(account)
        when (type) {
            USERNAME -> {
                reqPayloadBean.username = account
            }
            MOBILE -> {
                reqPayloadBean.mobile = account
            }
            EMAIL -> {
                reqPayloadBean.email = account
            }
        }
        reqPayloadBean.password = password
        reqPayloadBean.flavor = getFlavor()
        reqPayloadBean.token = getStoredToken()
        // The payload is tagged DELETE and carries no type field.
        val inputListBean = InputListBean("DELETE", reqPayloadBean)
        val requestBean = RequestBean(getRequestId(), arrayListOf(inputListBean))
        accountApiService.deregister(requestBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = error,
                onNext = next
            )
    }

    /**
     * 根据内容来判断当前是那种类型的请求acount
     */
    private fun typeFromProp(prop: String): String {
        // Exactly 16 digits is a user id, and this test runs first; for example, 1234567890123456
        // gives USERID.
        val regIdType = if (prop.matches(Regex("^[0-9]{16}$"))) {
            USERID
        } else {
            when {
                // A letter followed by 5 to 20 letters, digits or underscores, so 6 to 21
                // characters in all; for example, alice_01 gives USERNAME.
                prop.matches(Regex("^[a-zA-Z]\\w{5,20}$")) -> USERNAME
                // Eleven digits starting with 13, 14, 15 (third digit not 4), 17, or 18 followed
                // by 0 or 5 to 9; for example, 13812345678 gives MOBILE. The username test runs
                // first, but no string matches both, since a username must start with a letter.
                prop.matches(Regex("^((17[0-9])|(14[0-9])|(13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$")) -> MOBILE
                //	email : 各段由数字,字母组成,段间可用 - | . _ 分隔
                prop.matches(Regex("""^([a-z0-9A-Z]+[-|._]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\.)+[a-zA-Z]{2,}$""")) -> EMAIL
                else -> USERNAME
            }
        }
        return regIdType
    }


}
