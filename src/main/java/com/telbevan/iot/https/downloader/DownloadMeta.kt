/*
 * One download's URL and path, plus the file name and completion flag set as it finishes.
 */
package com.telbevan.iot.https.downloader

data class DownloadMeta(
    val url: String,
    val path: String,
    var fileName: String? = null,
    var completed: Boolean = false,
)
