/*
 * Signals that encrypted text did not decrypt back to the original input.
 */
package de.bellezo.task.service

class DecryptionFailedException(message: String) : Exception(message)
