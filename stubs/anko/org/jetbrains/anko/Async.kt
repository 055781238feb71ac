/*
 * Replacement of the anko library's called surface (anko is not served): doAsync runs the task on
 * a background executor, runOnUiThread posts to the main thread.
 */
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AnkoAsyncContext<T>

private val executor: ExecutorService = Executors.newCachedThreadPool()

/** Runs task on a background thread; an exception it throws is dropped. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext<T>()
    executor.submit<Unit> { context.task() }
}

/** Runs f on the main thread: at once when called there, else posted to it. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
