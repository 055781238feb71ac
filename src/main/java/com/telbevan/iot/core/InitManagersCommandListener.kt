/*
 * Passes each incoming command map to impl.handleOnCommand together with the NetFlag given at
 * construction.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.NetFlag

class InitManagersCommandListener(val flag: NetFlag, val impl: IotManagerImpl) : (Map<String, Any>) -> Unit{

    override fun invoke(command: Map<String, Any>) {
        impl.handleOnCommand(flag, command)
    }
}
