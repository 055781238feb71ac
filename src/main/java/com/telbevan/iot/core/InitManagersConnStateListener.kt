/*
 * Forwards connection state changes to impl.mConnStateListener, adding the NetFlag fixed at
 * construction so the handler knows their source.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.ConnState
import com.telbevan.iot.api.NetFlag

class InitManagersConnStateListener(val flag: NetFlag, val impl: IotManagerImpl) : (ConnState) -> Unit{
    override fun invoke(state: ConnState) {
        impl.mConnStateListener(flag, state)
    }
}
