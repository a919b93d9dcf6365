/*
 * Signals a setup problem as an IllegalArgumentException, with an optional message and cause.
 */
package de.bellezo.task.util

class SetupException(message: String? = null, cause: Throwable? = null)
    : IllegalArgumentException(message, cause)
