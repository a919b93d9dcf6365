package de.bellezo.task.service

/**
 * Ordered by level, so that PrintService[level] collects the messages at or above it.
 */
enum class LogLevel(val level: Int) {
    DEBUG(0),
    INFO(1),
    ERROR(2)
}
