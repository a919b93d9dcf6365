/*
 * Reports the first index where two strings differ, treating positions past the shorter string as
 * empty. For example, "abc" vs "ab" gives position 2: 'c' vs ''.
 */
package de.bellezo.task.service

internal class TextUtil {
    companion object {

        fun getDifferences(str1: String, str2: String): String {
            val maxLength = maxOf(str1.length, str2.length)
            for (i in 0 until maxLength) {
                val charFromStr1 = str1.getOrNull(i) ?: ""
                val charFromStr2 = str2.getOrNull(i) ?: ""
                if (charFromStr1 != charFromStr2) {
                    return "Difference start at position $i: '$charFromStr1' vs '$charFromStr2'"
                }
            }
            return "No differences found"
        }
    }
}
