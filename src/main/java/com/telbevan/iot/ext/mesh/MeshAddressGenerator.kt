package com.telbevan.iot.ext.mesh

/**
 * Hands out mesh addresses: num addresses of allAddressList that are not in inUsedAddressList.
 */
interface MeshAddressGenerator {
    val allAddressList: List<Int>

    fun newAddress(num: Int, inUsedAddressList: List<Int>): List<Int>
}
