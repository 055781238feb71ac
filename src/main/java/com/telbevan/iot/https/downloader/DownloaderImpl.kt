/*
 * Downloads batches of URLs into one directory with okdownload and relays each item's state to
 * registered callbacks as item, DownloadStatus code and optional percentage. downloadList binds
 * every URL into a queue set, reports items already complete on disk at once, and runs the rest in
 * a DownloadContext. Task callbacks find the matching DownloadMeta by URL, update it, then notify
 * listeners. Listeners must be added before downloadList to hear the immediate completion reports.
 */
package com.telbevan.iot.https.downloader

import com.telbevan.iot.library.log.logd
import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadContextListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist

import java.io.File

class DownloaderImpl : Downloader {
    private val TAG: String = "DownloaderImpl"

    /**
     * Runs a single item serially, using the item's own path as the target directory.
     */
    override fun download(data: DownloadMeta): Boolean =
        downloadList(listOf(data), data.path, false)

    /**
     * @param data the Item which will stop downloading.
     */
    override fun stop(data: DownloadMeta): Boolean = stopList(listOf(data))

    /**
     * Holds only the context from the latest downloadList call; each call replaces it.
     */
    private var downloadContext: DownloadContext? = null
    override fun downloadList(list: List<DownloadMeta>, path: String?, parallel: Boolean): Boolean {
        logd(TAG, "list $list path: $path")
        // The path must be non-null, since !! throws otherwise; 150 ms is the minimum gap between
        // progress callbacks for a task.
        val builder = DownloadContext.QueueSet()
            .setParentPathFile(File(path!!))
            .setMinIntervalMillisCallbackProcess(150)
            .commit()
        logd(TAG, "builder $builder")

        val downloadTaskList = ArrayList<DownloadTask>()
        list.forEach {
            // bind creates a task for the URL inside this queue set, so the task runs unless it is
            // unbound below.
            val task = builder.bind(it.url)
            // Files already complete are reported at once with progress 100 and never queued;
            // without a non-empty filename they stay queued, and their run reports them.
            if (StatusUtil.isCompleted(task)) {
                logd(TAG, "StatusUtil.isCompleted(task) file:${task.file} fileName:${task.filename} task:$task")

                // Already downloaded: report completion only if a local file name is known
                if (task.filename != null) {
                    val fileName = task.filename!!
                    if (fileName.isNotEmpty()) {
                        // Unbinding keeps the built context from downloading the finished file
                        // again.
                        builder.unbind(task)
                        it.fileName = task.filename
                        it.completed = true
                        listenerList.forEach { func ->
                            func.invoke(it, DownloadStatus.COMPLETED.status, 100)
                        }
                    }
                }
            } else {
                downloadTaskList.add(task)
            }
        }
        // Stops the context whose queue ended, never a newer one from a later downloadList call.
        builder.setListener(object : DownloadContextListener {
            override fun queueEnd(context: DownloadContext) {
                if (context.isStarted) {
                    context.stop()
                }
            }

            override fun taskEnd(
                context: DownloadContext,
                task: DownloadTask,
                cause: EndCause,
                realCause: java.lang.Exception?,
                remainCount: Int,
            ) {
                logd(TAG, "taskEnd url:${task.url} fileName:${task.filename}")
            }
        })
        // The context is built after the loop, so it holds only the tasks still bound.
        downloadContext = builder.build()

        val listener: DownloadListener1 = object : DownloadListener1() {
            override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {
                logd(TAG, "taskStart task:$task")
                // 当前任务开始下载
                val status = StatusUtil.getStatus(task)
                // Items are matched by URL, so with duplicate URLs only the first match is
                // updated. The stored status is mapped and sent with null progress. completed is
                // cleared here because an earlier run may have set it.
                list.find { it.url == task.url }?.let {
                    it.completed = false
                    listenerList.forEach { func ->
                        func.invoke(it, statusMapper(status).status, null)
                    }
                }
            }

            override fun taskEnd(
                task: DownloadTask,
                cause: EndCause,
                realCause: java.lang.Exception?,
                model: Listener1Assist.Listener1Model,
            ) {
                // 最终保存的状态
                val status = StatusUtil.getStatus(task);
                logd(TAG, "taskEnd statusOnStore:$status task:$task")

                list.find { it.url == task.url }?.let {
                    it.fileName = task.filename
                    // completed is true only when the stored status is COMPLETED; every other end
                    // leaves it false.
                    it.completed = status == StatusUtil.Status.COMPLETED
                    listenerList.forEach { func ->
                        func.invoke(it, statusMapper(status).status, null)
                    }
                }
            }

            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                // 更新这个task的进度条
                val status = StatusUtil.getStatus(task);
                logd(TAG, "progress statusOnStore:$status currentOffset:$currentOffset totalLength:$totalLength task:$task")

                list.find { it.url == task.url }?.let {
                    // Percentage uses float division and is truncated by toInt: 512 of 2048 bytes
                    // gives 0.25 * 100 = 25.
                    listenerList.forEach { func ->
                        func.invoke(it, DownloadStatus.RUNNING.status, ((currentOffset.toFloat() / totalLength) * 100).toInt())
                    }
                }
            }

            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
                logd(TAG, "connected task:$task")
                // 当前任务开始下载
            }

            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                logd(TAG, "retry task:$task cause:$cause")
            }
        }
        logd(TAG, "downloadList start")
        // The second argument asks for serial execution, so parallel = false runs tasks one after
        // another; this method returns true whatever the tasks' outcome.
        downloadContext?.start(listener, !parallel)
        logd(TAG, "downloadList return")
        return true
    }

    /**
     * Maps each of okdownload's five stored states to the DownloadStatus of the same name; ERROR
     * is never produced here.
     */
    private fun statusMapper(status: StatusUtil.Status): DownloadStatus {
        return when (status) {
            StatusUtil.Status.COMPLETED -> DownloadStatus.COMPLETED
            StatusUtil.Status.IDLE -> DownloadStatus.IDLE
            StatusUtil.Status.PENDING -> DownloadStatus.PENDING
            StatusUtil.Status.RUNNING -> DownloadStatus.RUNNING
            StatusUtil.Status.UNKNOWN -> DownloadStatus.UNKNOWN
        }
    }

    /**
     * Divides until the value fits an Int, with the divisor growing fivefold each pass:
     * 30,000,000,000 becomes 3,000,000,000 after dividing by 10, then 60,000,000 after dividing by
     * 50.
     */
    private fun reducePrecision(origin: Long): Int {
        if (origin <= Integer.MAX_VALUE) return origin.toInt()

        var divider = 10
        var origin = origin

        while (origin > Integer.MAX_VALUE) {
            origin /= divider
            divider *= 5
        }

        return origin.toInt()
    }

    /**
     * Shared by every downloadList call; callbacks run in insertion order.
     */
    private val listenerList = mutableListOf<(data: DownloadMeta, status: Int, progress: Int?) -> Unit>()
    override fun addListener(listener: (data: DownloadMeta, status: Int, progress: Int?) -> Unit) {
        // Removing first keeps each listener registered once and moves a re-added one to the end
        // of the call order.
        listenerList.remove(listener)
        listenerList.add(listener)
    }

    /**
     * @param listener which listener you want to remove.
     */
    override fun removeListener(listener: (data: DownloadMeta, status: Int, progress: Int?) -> Unit) {
        // Does nothing if the listener is absent; the same lambda instance given to addListener
        // must be passed here.
        listenerList.remove(listener)
    }

    override fun stopList(list: List<DownloadMeta>): Boolean {
        return true
    }
}
