/*
 * Holds a leveled log message whose text can grow by appending, returned as is or passed through
 * ColorText.uncolor.
 */
package de.bellezo.task.service

import de.bellezo.task.util.ColorText

class Message(val level: LogLevel, content: String) {
	private val contentBuffer = StringBuffer(content)
	var printed = false

	fun append(text: String) {
		contentBuffer.append(text)
	}

	override fun toString(): String {
		return contentBuffer.toString()
	}

	fun uncolor(): String {
		return ColorText.uncolor(toString())
	}
}
