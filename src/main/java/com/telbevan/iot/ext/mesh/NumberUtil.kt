/*
 * Stateless helpers that pack and unpack integers, bytes and bit fields.
 */
package com.telbevan.iot.ext.mesh

/**
 * Reads big-endian with each byte unsigned, so bytes 0x01 and 0x02 from start give 0x0102 = 258.
 */
fun bytesToLong(s: ByteArray, start: Int, length: Int): Long {
    var value = 0L
    val endIndex = start + length
    var i = length - 1
    for (j in start until endIndex) {
        value += (s[j].toInt() and 0xFF).toLong() shl (8 * i--)
    }
    return value
}

/**
 * Returns exactly 16 entries, most significant bit first. Higher bits are ignored, so 5 ends in 1,
 * 0, 1.
 */
fun intToBitArray(value: Int): IntArray {
    val list = mutableListOf<Int>()
    for (i in 0..15) {
        list.add((value shr i).and(1))
    }
    return list.reversed().toIntArray()
}

/**
 * Bit positions are inclusive, so byte 0b1011_0000 with positions 4..7 gives 0b1011 = 11.
 */
fun byteToInt(s: Byte, bitStartPosition: Int, bitEndPosition: Int): Int {
    var value = 0
    val bitSize = bitEndPosition - bitStartPosition + 1
    val maxData = 1.shl(bitSize).toInt() - 1
    var i = bitSize - 1
    for (j in bitEndPosition downTo bitStartPosition) {
        value += (s.toInt() shr j).and(1) shl i--
    }
    return value.and(maxData)
}

/**
 * end is exclusive, so s = 0b1100 with start 2 and end 4 gives 3.
 */
fun intFromIntBits(s: Int, start: Int, end: Int): Int {
    var value = 0
    for (i in start until end) {
        value = value or (s shr i).and(1).shl(i)
    }
    return value.shr(start)
}

fun clearFlag(target: Int, flag: Int): Int {
    return target.and(flag.inv())
}


/**
 * low is read unsigned and high keeps its sign, so 0x12 and 0x34 give 0x1234.
 */
fun concat(high: Byte, low: Byte): Int {
    return (high.toInt() shl 8) or (0xff and low.toInt())
}


fun concat4(high4: Byte, low4: Byte): Int {
    return (high4.toInt() shl 4) or low4.toInt()
}

fun concatFlags(flag1: Int, flag2: Int, count1: Int, count2: Int): Int {
    var r = 0
    for (i in 0 until count1) {
        r = r or flag1.shr(i).and(1).shl(i)
    }
    for (i in 0 until count2) {
        r = r or flag2.shr(i).and(1).shl(i + count1)
    }
    return r
}

/**
 * high 8bits
 */
fun Int.high(): Int {
    return this.and(0xff00).shr(8)
}

/**
 * high 4bits
 */
fun Int.high4(): Int {
    return this.and(0xf0).shr(4)
}

/**
 * low 8bits
 */
fun Int.low(): Int {
    return this.and(0x00ff)
}

/**
 * low 4bits
 */
fun Int.low4(): Int {
    return this.and(0x000f)

}
