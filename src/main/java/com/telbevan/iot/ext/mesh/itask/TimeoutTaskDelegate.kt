/*
 * Wraps a MessageTask so that it finishes on its own or by a timeout, whichever comes first. run
 * starts the wrapped task, then schedules a one-shot timer whose firing, delivered on the main
 * thread, calls onComplete with Timeout. It then replaces the wrapped task's finish listener so a
 * true signal completes with Finish. Both paths meet in doOnComplete, which forwards to the
 * wrapped task only while the timer is still live and disposes it first. This means the wrapped
 * task's onComplete is reached at most once per run. The finished flag and finish listener are
 * read and written straight through to the wrapped task.
 */
package com.telbevan.iot.ext.mesh.itask

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.library.log.logd
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class TimeoutTaskDelegate(private val messageTask: MessageTask) : MessageTask {

    private val TAG = "TimeoutTaskD"
    private var dispose: Disposable? = null

    var onCompleteListener: (() -> Unit)? = null

    override fun run() {
        logd(TAG,"run messageTask:${messageTask::class.java.simpleName}")
        // Only TimeoutTask instances supply their own timeout; any other task gets 5000 ms.
        val timeout = (messageTask as? TimeoutTask)?.timeout ?: 5000L
        messageTask.run()
        // Completes the task with Timeout unless it finishes first
        dispose = Observable.just(0).delay(timeout, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onComplete(FinishStates.Timeout)
            }, IgnoreErrorConsumer, Action { })

        // Overwrites any finish listener already set on the wrapped task; a false signal is
        // ignored.
        messageTask.onFinishListener = {
            if (it) {
                doOnComplete(FinishStates.Finish)
            }
        }
    }

    override var finished: Boolean
        get() = messageTask.finished
        set(value) {
            messageTask.finished = value
        }

    override var onFinishListener: ((Boolean) -> Unit)?
        get() = messageTask.onFinishListener
        set(value) {
            messageTask.onFinishListener = value
        }

    /**
     * The one-shot listener fires and is cleared before the finished check, so it runs even when
     * the wrapped task already finished.
     */
    override fun onComplete(data: Any?) {
        logd(TAG,"onComplete isDisposed:${dispose?.isDisposed} finished:$finished")
        onCompleteListener?.invoke()
        onCompleteListener = null
        if(messageTask.finished){
            return
        }
        doOnComplete(data)
    }

    private fun doOnComplete(data: Any?) {
        logd(TAG,"doOnComplete messageTask:${messageTask::class.java.simpleName}")
        onCompleteListener?.invoke()
        onCompleteListener = null
        // The disposed flag acts as the once-only guard: a second completion, or one before run
        // has set the timer (dispose still null), forwards nothing.
        if (dispose?.isDisposed == false) {
            dispose?.dispose()
            messageTask.onComplete(data)
        }
    }

    override fun onMessage(ops: Int, devAddress: Int, data: IntArray): Boolean {
        return messageTask.onMessage(ops, devAddress, data)
    }
}
