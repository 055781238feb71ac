package com.telbevan.iot.ext.mesh

import android.content.Context

/**
 * Hands the unbound devices to the caller; UnbindTask runs it on the main thread.
 */
internal class UnbindResultTask(private val task: UnbindTask) : (Context) -> Unit {
    override fun invoke(context: Context) {
        task.onResult?.invoke(task.list)
    }
}
