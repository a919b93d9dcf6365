@file:JvmName("ExecutorServiceKt")

package de.bellezo.task.service

const val EXECUTE_TEXT = "Execute:"

const val SIMULATE_TEXT = "Simulate:"
