/*
 * A mesh message task that also declares how long it may run.
 */
package com.telbevan.iot.ext.mesh.itask

interface TimeoutTask : MessageTask {

    /**
     * 超时时间（毫秒）
     */
    val timeout: Long
}
