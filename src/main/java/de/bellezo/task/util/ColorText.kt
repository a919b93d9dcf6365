/*
 * Wraps text in ANSI terminal color escape codes that always end with a reset, turns Windows-style
 * paths into file URLs, and maps the known escape codes back to readable tags.
 */
package de.bellezo.task.util

object ColorText {
    val ANSI_RESET = "\u001B[0m"
    val ANSI_BLACK = "\u001B[30m"
    val ANSI_RED = "\u001B[31m"
    val ANSI_GREEN = "\u001B[32m"
    val ANSI_YELLOW = "\u001B[33m"
    val ANSI_BLUE = "\u001B[34m"
    val ANSI_PURPLE = "\u001B[35m"
    val ANSI_CYAN = "\u001B[36m"
    val ANSI_WHITE = "\u001B[37m"

    fun red(text: String): String {
        return ANSI_RED + text + ANSI_RESET
    }

    fun yellow(text: String): String {
        return ANSI_YELLOW + text + ANSI_RESET
    }

    fun purple(text: String): String {
        return ANSI_PURPLE + text + ANSI_RESET
    }

    fun link(name: String): String {
        return "file:///" + name.replace('\\', '/')
    }

    /**
     * Text built by red() comes back as <red>text<reset>, and escape codes not listed here stay as
     * raw escapes.
     */
    fun uncolor(text: String): String {
        return text.replace(ANSI_RESET, "<reset>")
            .replace(ANSI_BLACK, "<black>")
            .replace(ANSI_RED, "<red>")
            .replace(ANSI_GREEN, "<green>")
            .replace(ANSI_YELLOW, "<yellow>")
            .replace(ANSI_BLUE, "<blue>")
            .replace(ANSI_PURPLE, "<purple>")
            .replace(ANSI_CYAN, "<cyan>")
            .replace(ANSI_WHITE, "<white>")
    }
}
