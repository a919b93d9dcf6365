/*
 * Converts text to and from standard Base64, turning the string into bytes before encoding and the
 * decoded bytes back into a string.
 */
package de.bellezo.task.service

import java.util.Base64

class Base64Util {
    companion object {
        fun encode(input: String): String {
            val encoder = Base64.getEncoder()
            return encoder.encodeToString(input.toByteArray())
        }

        fun decode(input: String): String {
            val decoder = Base64.getDecoder()
            return String(decoder.decode(input))
        }
    }
}
