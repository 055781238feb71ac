/*
 * Supplies a new DownloaderImpl on each call, as a zero-argument factory.
 */
package com.telbevan.iot.core

import com.telbevan.iot.https.downloader.DownloaderImpl

internal object DownloaderProvider : Function0<DownloaderImpl> {
    override fun invoke(): DownloaderImpl = DownloaderImpl()
}
