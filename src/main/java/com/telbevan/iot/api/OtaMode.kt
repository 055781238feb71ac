/*
 * Lists the ways an OTA update may be carried out, with a lookup by name that does not throw.
 */
package com.telbevan.iot.api

enum class OtaMode {
    NONE,
    DO_ON_LOCAL,
    DOWNLOAD_THEN_ON_LOCAL,
    DO_ON_REMOTE,
    SELF_CHECK_THEN_ON_REMOTE,
    DIRECT_PUSH_ON_REMOTE;

    companion object {
        /**
         * Matches without regard to case; an unknown name prints the exception and returns NONE.
         */
        fun fromName(name: String): OtaMode {
            var om: OtaMode = NONE
            try {
                om = valueOf(name.uppercase())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return om
        }
    }
}
