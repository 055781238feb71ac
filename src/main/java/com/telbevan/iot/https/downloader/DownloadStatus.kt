package com.telbevan.iot.https.downloader

/**
 * Status codes passed to Downloader listeners as plain Ints.
 */
enum class DownloadStatus(
    val status: Int,
) {
    ERROR(-2),
    IDLE(-1),
    UNKNOWN(0),
    COMPLETED(1),
    RUNNING(2),
    PENDING(3),
    ;

    companion object {
        /**
         * Get the download status from its status code
         *
         * @param status
         * @return the matching status, or UNKNOWN if none matches
         */
        fun fromStatus(status: Int): DownloadStatus {
            // Linear scan over all values; any unmatched code, e.g. 5, yields UNKNOWN.
            try {
                for (item in values()) {
                    if (item.status == status) {
                        return item
                    }
                }
                return UNKNOWN
            } catch (e: Exception) {
                e.printStackTrace()
                return UNKNOWN
            }
        }
    }
}
