/*
 * Offers one OutputBean to each task in taskList in order, stopping at the first task whose
 * onMessage returns true.
 */
package com.telbevan.iot.ext.mqtt

import android.content.Context
import com.telbevan.iot.api.bean.OutputBean

internal class OutputExecuteCallback(private val outputBean: OutputBean) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        for (task in taskList) {
            if (task.onMessage(outputBean)) {
                break
            }
        }
    }
}
