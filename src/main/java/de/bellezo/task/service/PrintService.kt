/*
 * Buffers console messages, each tagged with a log level, and writes them out later. All colour
 * and level helpers go through add and return the service, so calls can be chained, and append
 * extends the last buffered message. print writes only messages not yet marked printed, so
 * repeated calls emit each message once. Debug output depends on the EnvService looked up lazily
 * from ServiceLocator. filter, get and toString read the whole buffer, including already printed
 * messages, until clear empties it.
 */
package de.bellezo.task.service

import de.bellezo.task.util.ColorText

class PrintService : Service {

    private val messages: MutableList<Message> = mutableListOf()
    /**
     * Lazy because register() creates PrintService before EnvService is registered, so a lookup
     * during construction would find no EnvService and throw.
     */
    private val envService by lazy { ServiceLocator.SERVICES.get(EnvService::class.java) }

    fun out(text: String): PrintService {
        return add(text, LogLevel.INFO)
    }

    fun outLn(text: String): PrintService {
        return add(text, LogLevel.INFO, true)
    }

    fun red(text: String): PrintService {
        return add(ColorText.red(text), LogLevel.INFO)
    }

    fun redLn(text: String): PrintService {
        return add(ColorText.red(text), LogLevel.INFO, true)
    }

    fun pur(text: String): PrintService {
        return add(ColorText.purple(text), LogLevel.INFO)
    }

    fun purLn(text: String): PrintService {
        return add(ColorText.purple(text), LogLevel.INFO, true)
    }

    fun link(text: String): PrintService {
        return add(ColorText.link(text), LogLevel.INFO)
    }

    fun linkLn(text: String): PrintService {
        return add(ColorText.link(text), LogLevel.INFO, true)
    }

    fun err(text: String): PrintService {
        return add(text, LogLevel.ERROR)
    }

    fun errLn(text: String): PrintService {
        return add(text, LogLevel.ERROR, true)
    }

    fun dbg(text: String): PrintService {
        return add(text, LogLevel.DEBUG)
    }

    fun dbgLn(text: String): PrintService {
        return add(text, LogLevel.DEBUG, true)
    }

    fun print() {
        messages.filter { !it.printed }.forEach {
            when (it.level) {

                LogLevel.INFO -> println(it.toString())
                LogLevel.ERROR -> System.err.println(ColorText.red(it.toString()))
                // Debug messages are marked printed even when debug is off, so switching debug on
                // later will not show them.
                LogLevel.DEBUG -> if (envService.isDebug) println(ColorText.yellow(it.toString()))
                else -> {}
            }
            it.printed = true
        }
    }

    fun clear() {
        messages.clear()
    }

    fun filter(level: LogLevel): List<String> {
        return messages.filter { it.level == level }.map { it.toString() }
    }

    operator fun get(logLevel: LogLevel): String {
        // Keeps messages whose numeric level is at least the given one and joins them with the
        // default ", " separator.
        return messages.filter { it.level.level >= logLevel.level }.joinToString { it.toString() }
    }

    fun getMessages(): List<Message> {
        // Returns the backing list itself, so callers see messages added later.
        return messages
    }

    private fun add(text: String, level: LogLevel, newLine: Boolean = false): PrintService {
        return if (newLine) {
            // Recurses once with newLine false, so the line break becomes part of the stored text.
            add(text + '\n', level)
        } else {
            messages.add(Message(level, text))
            return this
        }
    }

    fun append(text: String): PrintService {
        if (messages.isEmpty()) {
            messages.add(Message(LogLevel.INFO, text))
        } else {
            // With an empty buffer there is no message to extend, so a new INFO message is started
            // instead.
            messages.last().append(text)
        }
        return this
    }

    fun containsErrors(): Boolean {
        return messages.any { it.level == LogLevel.ERROR }
    }

    override fun toString(): String {
        // Colour codes are stripped before ERROR and DEBUG messages are wrapped in tags, and
        // messages are joined with ", ".
        return messages.joinToString { message ->
            val uncoloredMessage = ColorText.uncolor(message.toString())
            when (message.level) {
                LogLevel.ERROR -> "<error>$uncoloredMessage</error>"
                LogLevel.DEBUG -> "<debug>$uncoloredMessage</debug>"
                else -> uncoloredMessage
            }
        }
    }
}
