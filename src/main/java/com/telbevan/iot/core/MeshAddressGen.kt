/*
 * Picks unused mesh addresses from the range 1 to 255.
 */
package com.telbevan.iot.core

class MeshAddressGen {
    companion object {
        private val ALL_ADDR_LIST = (1..255).toList()

        fun getNewAddress(num: Int, inUsedAddressList: List<Int>): List<Int> {
            // Free addresses come lowest first, e.g. in use [1, 2] with num 2 gives [3, 4]; asking
            // for more than remain makes subList throw.
            return if (num <= 0) emptyList() else (ALL_ADDR_LIST - inUsedAddressList).subList(0, num)
        }
    }
}
