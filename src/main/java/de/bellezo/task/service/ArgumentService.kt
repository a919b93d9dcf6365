/*
 * Wraps the command-line arguments and answers questions about the first two positions, throwing
 * IllegalArgumentException where a required argument is absent.
 */
package de.bellezo.task.service

class ArgumentService(private val args: Array<String>) : Service {

    /**
     * Reads args[0] without a size check, so with no arguments this and firstArgIs throw
     * ArrayIndexOutOfBoundsException instead of IllegalArgumentException.
     */
    fun firstArgIsNumber(): Boolean {
        return args[0].toIntOrNull() != null
    }

    fun firstArgIs(str: String): Boolean {
        return str == args[0]
    }

    fun firstArg(): String {
        if (args.isNotEmpty()) {
            return args[0]
        } else {
            throw IllegalArgumentException("Missing first argument")
        }
    }

    fun secondArg(): String {
        return if (args.size > 1) {
            args[1]
        } else {
            throw IllegalArgumentException("Missing second argument")
        }
    }

    fun secondOptional(): String? {
        return if (args.size > 1) {
            args[1]
        } else {
            null
        }
    }

    fun isEmptyArgument(): Boolean {
        return args.isEmpty()
    }

    override fun toString(): String {
        return args.joinToString()
    }

}
