/*
 * Maps each network type to a name, a single-bit flag and a compat name, and gives static helpers
 * that set, clear and test those bits in an Int mask. Lookups by name go through fromNet, whose
 * NONE fallback has flag 0, so unknown names always test false.
 */
package com.telbevan.iot.api

enum class NetFlag(val net: String, val flag: Int, val compatNet: String) {
    NONE("none", 0x00000000, "none"),
    MESH("mesh", 0x00000001, "wan"),
    LAN("lan", 0x00000002, "wan"),
    WAN("wan", 0x00000004, "none"),
    ZIGBEE("zigbee", 0x00000008, "wan"),
    SIGMESH("sigmesh", 0x00000010, "wan");

    companion object {
        private const val TAG = "NetFlag"
        /**
         * Lower index means higher priority; NONE is not listed, so priorityOf returns -1 for it.
         */
        private var priority: Array<NetFlag> = arrayOf(WAN, LAN, ZIGBEE, SIGMESH, MESH)

        fun hasFlags(target: Int?, flags: Int): Boolean {
            // A null target counts as having no bits set. A multi-bit flags argument matches if
            // any one bit is shared, e.g. target 6 with flags 3 gives true.
            return target != null && target.and(flags) != 0
        }

        fun addFlags(target: Int? = null, vararg flags: Int): Int {
            var ti: Int = target ?: 0x00000000
            for (fi in flags) {
                ti = ti.or(fi)
            }
            return ti
        }

        fun clearFlags(target: Int? = null, vararg flags: Int): Int {
            var ti: Int = target ?: 0x00000000
            for (fi in flags) {
                // Each flag's bits are masked off and a null target starts from 0, e.g.
                // clearFlags(7, 2) gives 5.
                ti = ti.and(fi.inv())
            }
            return ti
        }

        fun fromNet(net: String): NetFlag {
            var nf: NetFlag = NONE
            try {
                // Matches the constant name without regard to case; an unknown name prints the
                // exception and falls back to NONE.
                nf = valueOf(net.uppercase())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return nf
        }

        fun fromFlag(flag: Int?): NetFlag {
            // Only an exact single value matches, so a combined mask such as 3, or null, yields
            // NONE.
            return values().firstOrNull { it.flag == flag } ?: NONE
        }

        // Names of the set flags rendered as an array string, e.g. "[MESH, LAN]"
        fun toNameStr(flags: Int): String {
            return values().filter { hasFlags(flags, it.flag) }.map { it.name }.toTypedArray().contentToString()
        }

        fun toNameList(flags: Int): List<String> {
            return values().filter { hasFlags(flags, it.flag) }.map { it.name }
        }

        fun toFlagList(flags: Int): List<NetFlag> {
            return values().filter { hasFlags(flags, it.flag) }
        }

        fun priorityOf(flags: NetFlag): Int {
            return priority.indexOf(flags)
        }

        fun isMeshSp(target: Int?): Boolean {
            return isNetSp(target, MESH.net)
        }

        fun isLanSp(target: Int?): Boolean {
            return isNetSp(target, LAN.net)
        }

        fun isWanSp(target: Int?): Boolean {
            return isNetSp(target, WAN.net)
        }

        fun isZigbeeSp(target: Int?): Boolean {
            return isNetSp(target, ZIGBEE.net)
        }

        fun isSigMeshSp(target: Int?): Boolean {
            return isNetSp(target, SIGMESH.net)
        }

        fun isNetSp(target: Int?, net: String): Boolean {
            // e.g. isNetSp(6, "lan") looks up LAN's flag 2 and returns true.
            return hasFlags(target, fromNet(net).flag)
        }

        fun isNetSp(target: Int?, net: NetFlag): Boolean {
            return hasFlags(target, net.flag)
        }
    }
}
