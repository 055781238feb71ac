/*
 * Keeps the running mqtt tasks: runTask wraps each task in a TimeoutTaskDelegate, adds it to the
 * list and starts it, and its completion removes it again.
 */
package com.telbevan.iot.ext.mqtt

import com.telbevan.iot.ext.mqtt.itask.MessageTask
import com.telbevan.iot.ext.mqtt.itask.TimeoutTaskDelegate
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 任务集合
 */
val taskList: CopyOnWriteArrayList<MessageTask> = CopyOnWriteArrayList()

/**
 * 执行任务
 *
 * @param task 任务
 */
fun runTask(task: MessageTask) {
    TimeoutTaskDelegate(task).also { delegate ->
        //注册完成回调
        delegate.onCompleteListener = {
            removeTask(task)
        }
        //添加到集合里
        taskList.add(task)
        // The task is added before run, so a task that completes at once is still found and
        // removed.
        delegate.run()
    }
}

/**
 * 删除任务
 *
 * @param task 任务
 */
fun removeTask(task: MessageTask) {
    taskList.remove(task)
}
