package com.telbevan.iot.ext.mesh.itask

/**
 * A task that can give its command as the whole mesh frame, to be carried by another net.
 */
interface FullCommandBuilder {
    fun buildFullCommand(): ByteArray
}
