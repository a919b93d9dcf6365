/*
 * Builds a node from the command-line arguments, runs it and ends the process. If the node returns
 * an error message, that message is printed through PrintService.err and the exit status is 1;
 * otherwise the exit status is 0.
 */
package de.bellezo.task

import de.bellezo.task.node.NodeFactory
import de.bellezo.task.node.NodeRunner
import de.bellezo.task.service.ArgumentService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import kotlin.system.exitProcess

class Main(args: Array<String>) {
  private val printService by lazy {
    ServiceLocator.SERVICES.get(PrintService::class.java)
  }

  /**
   * The args are registered as ArgumentService in the shared ServiceLocator, and whatever register
   * returns is handed to NodeFactory.
   */
  private val nodeFactory = NodeFactory(ServiceLocator.SERVICES.register(
      ArgumentService::class.java,
      serviceInstance = ArgumentService(args)
  ))

  fun main() {
    val node = nodeFactory.createNode()
    val errorMsg = node.run()

    if (errorMsg != null) {
      printService.err("$errorMsg\n")
      // exitProcess never returns, so done() has to run on each path before it.
      node.done()
      exitProcess(1)
    }

    node.done()
    exitProcess(0)
  }
}

/**
 * Entry point of the application.
 * @param args arguments for the main function.
 */
fun main(args: Array<String>) {
  Main(args).main()
}
