package de.bellezo.task.node

import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator

/**
 * Base of all nodes: done() prints the messages that PrintService buffered during run().
 */
abstract class AbstractNode : NodeRunner {

  override fun done() {
    ServiceLocator.SERVICES.get(PrintService::class.java).print()
  }
}
