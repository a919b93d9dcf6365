/*
 * Wraps text into 60-character lines and undoes this by removing each newline that follows 60
 * non-newline characters.
 */
package de.bellezo.task.service

internal class TextFormatter {
    companion object {
        private const val LINE_LENGTH = 60

        fun insertNewLines(text: String): String {
            return text.chunked(LINE_LENGTH).joinToString("\n")
        }

        fun removeInsertedNewLines(text: String): String {
            return text.replace(Regex("(?<=.{$LINE_LENGTH})\n"), "")
        }
    }
}
