package com.telbevan.iot.ext.mesh

import com.telbevan.iot.ext.mesh.itask.MessageTask
import com.telbevan.iot.ext.mesh.itask.TimeoutTaskDelegate
import com.telbevan.iot.library.log.logd

import java.util.concurrent.CopyOnWriteArrayList

val taskList = CopyOnWriteArrayList<MessageTask>()

/**
 * The listener is set and the task is added before run, so even a synchronous completion can
 * remove the task.
 */
fun runTask(task: MessageTask) {
    val timeoutDelegate = TimeoutTaskDelegate(task)
    timeoutDelegate.setOnCompleteListener {
        removeTask(task)
    }
    taskList.add(task)
    timeoutDelegate.run()
}

fun removeTask(task: MessageTask) {
    taskList.remove(task)
    logd("MeshManager", "removeTask")
}
