/*
 * Builds random strings that mix uppercase letters, lowercase letters and digits.
 */
package com.telbevan.iot.library.utils

import java.util.Random

class StringUtils {
    companion object {
        /**
         * 随机生成字符串
         */
        fun randomString(length: Int): String {
            val random = Random()
            val buf = StringBuffer()
            for (i in 0 until length) {
                // Each position picks one of the three kinds with equal odds; a length of 0 gives
                // an empty string.
                when (random.nextInt(3)) {
                    // Rounding random*25 gives 0 to 25, so the codes run from 65 to 90, which is
                    // 'A' to 'Z'.
                    0 -> buf.append((Math.round(Math.random() * 25 + 65)).toChar())//大写字母
                    1 -> buf.append((Math.round(Math.random() * 25 + 97)).toChar())//小写字母
                    2 -> buf.append(Random().nextInt(10))// 数字
                }
            }
            return buf.toString()
        }
    }
}
