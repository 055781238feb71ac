/*
 * Wraps a message task so that it always completes, either when the task itself reports success or
 * when a timer runs out. Calls to onMessage, finished and onFinishListener pass straight to the
 * wrapped task. run starts the task and then a timer. The timer subscription is disposed the first
 * time a result is forwarded, so the wrapped task's onComplete is reached at most once per run.
 */
package com.telbevan.iot.ext.mqtt.itask

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.library.log.logd
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class TimeoutTaskDelegate(private val messageTask: MessageTask) : MessageTask by messageTask {

    /**
     * Invoked at most once, after which it is cleared.
     */
    var onCompleteListener: (() -> Unit)? = null
    /**
     * The timer subscription. While it is set and not yet disposed, no result has been forwarded.
     */
    private var disposed: Disposable? = null
    private val TAG = "TimeoutTaskD"

    override fun run() {
        logd(TAG, "run messageTask:${messageTask.javaClass.simpleName}")
        var timeout: Long? = null
        if (messageTask is TimeoutTask) {
            timeout = messageTask.timeout
        }
        // A task that is not a TimeoutTask gets 5 * 1000 = 5000 ms.
        timeout = timeout ?: 5 * 1000L
        messageTask.run()
        disposed = Observable.just(0).delay(timeout, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()) //在计算线程计时
                .observeOn(AndroidSchedulers.mainThread()) //在主线程回调超时
                .subscribe({ onComplete(FinishStates.Timeout) }, {}, {})
        // Replaces the wrapped task's listener. A true report ends the task early with Finish, and
        // a false report is ignored.
        messageTask.onFinishListener = {
            if (it) {
                doOnComplete(FinishStates.Finish)
            }
        }
    }

    override fun onComplete(obj: Any?) {
        logd(TAG, "onComplete isDisposed:${disposed?.isDisposed} finished:${finished} state:${obj} ")
        onCompleteListener?.invoke()
        onCompleteListener = null
        // If the wrapped task has already finished, the listener still fires and nothing is
        // forwarded.
        if (messageTask.finished) return
        doOnComplete(obj)
    }

    private fun doOnComplete(obj: Any?) {
        logd(TAG, "doOnComplete messageTask:${messageTask.javaClass.simpleName}")
        if (messageTask.finished) {
            onCompleteListener?.invoke()
            onCompleteListener = null
            return
        }
        // Disposing before forwarding means a late timer tick or a second finish report finds the
        // subscription disposed and does nothing.
        if (disposed != null && !disposed!!.isDisposed) {
            disposed?.dispose()
            messageTask.onComplete(obj)
        }
    }


}
