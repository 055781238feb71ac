/*
 * Pushes OTA download info to remote devices one session at a time and feeds each result back into
 * IotOtaHandlerImpl.onOtaState. Only unfinished sessions in a remote mode that have a URL or URL
 * bundle are pushed. A Finish result moves the session to PREPARING, and other results move it to
 * ERROR.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.OtaHandler
import com.telbevan.iot.api.OtaMode
import com.telbevan.iot.api.OtaSession
import com.telbevan.iot.api.OtaState
import com.telbevan.iot.api.RemoteOtaHandler
import com.telbevan.iot.library.log.logd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.pushOtaInfo(impl: IotOtaHandlerImpl, sessionList: List<OtaSession>, otaHandler: OtaHandler) {

    val realSessionList = sessionList.filter {
        !it.finished &&
                (it.mode == OtaMode.DO_ON_REMOTE || it.mode == OtaMode.DIRECT_PUSH_ON_REMOTE)
                && (it.url != null || it.urlBundles != null)
    }

    for (session in realSessionList) {
        // Awaiting here makes each push wait for PushOtaInfoDelay.run to return, so pushes are
        // spaced out in order.
        GlobalScope.async {
            PushOtaInfoDelay().run()
        }.await()

        val m = mutableMapOf<String, Any>()
        when {
            // url is used over urlBundles when both are set.
            session.url != null -> m["url"] = session.url!!
            session.urlBundles != null -> m["urlBundles"] = session.urlBundles!!
            else -> continue
        }
        // A null newVersion throws here and stops the remaining sessions.
        m["newVersion"] = session.newVersion!!

        // push to remote
        logd(impl.TAG, "doPushOtaInfo : pushRemoteOtaInfo :${session}")
        (otaHandler as RemoteOtaHandler).pushRemoteOtaInfo(session.deviceId, m, { PushSessionStateAction(session, impl).invoke() }) { state ->
            logd(impl.TAG, "doPushOtaInfo : pushRemoteOtaInfo : finish:${FinishStates.fromState(state)}")

            when (state) {
                FinishStates.Finish.state -> {
                    when (session.mode) {
                        OtaMode.DIRECT_PUSH_ON_REMOTE -> {
                            // The mode is switched before reporting, so later handling treats this
                            // session as DO_ON_REMOTE.
                            session.mode = OtaMode.DO_ON_REMOTE
                            impl.onOtaState(session, OtaState.PREPARING, false, null)
                        }
                        else -> impl.onOtaState(session, OtaState.PREPARING)
                    }
                }
                else -> impl.onOtaState(session, OtaState.ERROR)
            }
        }
    }
}
