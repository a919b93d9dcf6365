/*
 * Opens the topic file for nodeName in the editor, first creating it through FileService when
 * getThemaFile finds none; run always returns null, meaning no error.
 */
package de.bellezo.task.node

import de.bellezo.task.service.ExecutorService
import de.bellezo.task.service.FileService
import de.bellezo.task.service.ServiceLocator

class CreateNode(
    private val nodeName: String
) : AbstractNode() {

  /**
   * Lookups are lazy, so the locator is only queried when run first uses a service.
   */
  private val executorService by lazy {
    ServiceLocator.SERVICES.get(ExecutorService::class.java)
  }

  private val fileService by lazy {
    ServiceLocator.SERVICES.get(FileService::class.java)
  }

  override fun run(): String? {
    // Thema-Datei vorhanden => Editor öffnen, sonst neu anlegen.
    fileService.getThemaFile(nodeName)?.let {
      executorService.editor(it)
    } ?: run {
      executorService.editor(fileService.createThemaFile(nodeName))
    }

    return null
  }
}
