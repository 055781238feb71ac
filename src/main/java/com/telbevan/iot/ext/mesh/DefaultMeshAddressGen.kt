/*
 * Hands out mesh addresses in 1..254 that are not already in use, either picked at random or taken
 * lowest first.
 */
package com.telbevan.iot.ext.mesh

import kotlin.math.floor

class DefaultMeshAddressGen(private val random: Boolean = true) : MeshAddressGenerator {

    override val allAddressList: List<Int> = (1 until 255).toList()

    override fun newAddress(num: Int, inUsedAddressList: List<Int>): List<Int> {
        if (num <= 0) {
            return emptyList()
        }
        val freeAddresses = allAddressList.minus(inUsedAddressList).toMutableList()
        // An empty list means either num <= 0 or too few free addresses; no partial result is ever
        // returned.
        if (freeAddresses.size < num) {
            return emptyList()
        }
        return if (random) {
            val result = ArrayList<Int>()
            for (i in 0 until num) {
                val index = floor(Math.random()*freeAddresses.size).toInt()
                result.add(freeAddresses[index])
                // Removing each pick keeps the results distinct, e.g. with free [3,4,5] and num 2
                // no address repeats.
                freeAddresses.removeAt(index)
            }
            result

        } else {
            // Lowest free first, e.g. in use [1,2] and num 2 gives [3,4]. The result is a view
            // over the local list.
            freeAddresses.subList(0,num)
        }
    }
}
