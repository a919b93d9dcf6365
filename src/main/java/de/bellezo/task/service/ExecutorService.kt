/*
 * Runs external programs, either to open a file in the configured editor or calculator or to run a
 * command with given standard input and capture its output. Its EnvService and PrintService are
 * fetched from ServiceLocator on first use, so both must be registered before any call. In
 * simulation mode callSync only logs the command it would run. Both run paths read standard output
 * on the calling thread while helper threads handle the other streams, then join them before
 * checking the result.
 */
package de.bellezo.task.service

import de.bellezo.task.util.ColorText

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

const val EXECUTE_TEXT = "Execute:"

const val SIMULATE_TEXT = "Simulate:"

class ExecutorService : Service {
    private val envService: EnvService by lazy { ServiceLocator.SERVICES.get(EnvService::class.java) }
    private val printService: PrintService by lazy { ServiceLocator.SERVICES.get(PrintService::class.java) }

    fun editor(openInEditor: File) {
        printService.out("Open: ${ColorText.link(openInEditor.absolutePath)}")
        // Files whose path ends in xlsx go to the calculator command, and all others go to the
        // editor.
        if (openInEditor.absolutePath.endsWith("xlsx")) {
            callSync(envService.calculator, openInEditor.absolutePath)
        } else {
            callSync(envService.editor, openInEditor.absolutePath)
        }
    }

    private fun callSync(vararg args: String) {
        val finalArgs = splitArguments(arrayOf(*args))

        if (envService.isSimulation) {
            printService.dbg("$SIMULATE_TEXT $EXECUTE_TEXT ${finalArgs.joinToString()}")
            return
        }

        printService.dbg("$EXECUTE_TEXT ${finalArgs.joinToString()}")

        val runtime = Runtime.getRuntime()
        val process = runtime.exec(finalArgs.toTypedArray())
        // Closing stdin at once lets the command see end of input instead of waiting for any.
        process.outputStream.close()
        // stderr is read beside stdout, so a full stderr pipe cannot block the command
        var error = ""
        val errorReader = thread { error = process.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() } }
        printService.outLn(
            process.inputStream.bufferedReader(
                Charsets.UTF_8
            ).use { it.readText() }
        )
        errorReader.join()
        process.waitFor()
        if (error.isNotEmpty()) printService.errLn(error)

    }

    // Splits a first argument containing spaces (e.g. a command with options) into separate arguments
    private fun splitArguments(args: Array<String>): List<String> {
        // Example: ["code --wait", "/tmp/a"] becomes ["code", "--wait", "/tmp/a"]; later arguments
        // are never split, and the first is split on single spaces only.
        val finalArgs = mutableListOf<String>()
        if (args.isNotEmpty() && args[0].contains(" ")) {
            finalArgs.addAll(args[0].split(" "))
            if (args.size > 1) {
                finalArgs.addAll(args.slice(1..args.size - 1))
            }
        } else {
            finalArgs.addAll(args)
        }
        return finalArgs
    }

    fun callProcess(stdIn: String, command: List<String>): String {
        val processBuilder = ProcessBuilder(command)
        // The command runs in the JVM's current working directory.
        processBuilder.directory(File("."))
        val process = processBuilder.start()

        // stdin is written and stderr read beside stdout, so no full pipe can block the command
        val stdinWriting = thread {
            process.outputStream.bufferedWriter(Charsets.UTF_8).use { stdinWriter ->
                stdinWriter.write(stdIn)
                stdinWriter.flush()
            }
        }
        val error = StringBuilder()
        val errorReading = thread {
            BufferedReader(InputStreamReader(process.errorStream)).use { errorReader ->
                error.append(errorReader.readText())
            }
        }
        val output = StringBuilder()
        process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            output.append(reader.readText())
        }
        stdinWriting.join()
        errorReading.join()
        // If the command is still running after 60 seconds, exitValue below throws
        // IllegalThreadStateException.
        process.waitFor(60, TimeUnit.SECONDS)

        // The captured stdout is returned whatever the exit code, and failures are only reported
        // through PrintService.
        if (process.exitValue() != 0) {
            printService.err("Calling ${command[0]} exit code: ${process.exitValue()}")
            printService.err("Error: $error")
        } else if (error.isNotEmpty()) {
            printService.out("${command[0]} returned: $error")
        }

        return output.toString()
    }

}
