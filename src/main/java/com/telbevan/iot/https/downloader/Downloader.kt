package com.telbevan.iot.https.downloader

interface Downloader {
    /**
     * Returns once the downloads are queued; results arrive only through listeners, and completion
     * state is written back into each DownloadMeta.
     */
    fun downloadList(
        list: List<DownloadMeta>,
        path: String? = null,
        parallel: Boolean = false,
    ): Boolean

    /**
     * Single-item form of downloadList.
     */
    fun download(data: DownloadMeta): Boolean

    /**
     * @param list the list of target Item which will stop downloading.
     */
    fun stopList(list: List<DownloadMeta>): Boolean

    /**
     * @param data the Item which will stop downloading.
     */
    fun stop(data: DownloadMeta): Boolean

    /**
     * @param listener receives status and progress updates for all downloads
     */
    fun addListener(listener: (data: DownloadMeta, status: Int, progress: Int?) -> Unit)

    /**
     * @param listener which listener you want to remove.
     */
    fun removeListener(listener: (data: DownloadMeta, status: Int, progress: Int?) -> Unit)
}
