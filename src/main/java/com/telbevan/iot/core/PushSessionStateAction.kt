/*
 * Reports a successful OTA info push by moving the session to PREPARING.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.OtaMode
import com.telbevan.iot.api.OtaSession
import com.telbevan.iot.api.OtaState
import com.telbevan.iot.library.log.logd

class PushSessionStateAction(private val session: OtaSession,
                             private val handler: IotOtaHandlerImpl) {

    fun invoke() {

        logd(handler.TAG, "doPushOtaInfo : pushRemoteOtaInfo :success")
        // Direct-push sessions switch to DO_ON_REMOTE and use the extended state call.
        if (session.mode == OtaMode.DIRECT_PUSH_ON_REMOTE) {
            session.mode = OtaMode.DO_ON_REMOTE
            handler.onOtaState(session, OtaState.PREPARING, false, null)
        } else {
            handler.onOtaState(session, OtaState.PREPARING)
        }
    }

}
