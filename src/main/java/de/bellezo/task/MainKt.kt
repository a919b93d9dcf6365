@file:JvmName("MainKt")

package de.bellezo.task

/**
 * Entry point of the application.
 * @param args arguments for the main function.
 */
fun main(args: Array<String>) {
  // Building Main registers the command-line arguments before any node runs.
  Main(args).main()
}
