/*
 * Opens a ticket note in the editor, creating it from the ticket template first if no file exists
 * yet. run asks getTicketFile for the ticket's .adoc file in the ticket directory and passes it to
 * the executor's editor. The services are looked up from the service locator on first use.
 */
package de.bellezo.task.node

import de.bellezo.task.service.ExecutorService
import de.bellezo.task.service.FileService
import de.bellezo.task.service.ServiceLocator
import de.bellezo.task.service.StaticFileService
import java.io.File

class TicketNode(private val ticketNr: String) : AbstractNode() {

    private val staticFileService: StaticFileService by lazy { ServiceLocator.SERVICES.get(StaticFileService::class.java) }
    private val executorService: ExecutorService by lazy { ServiceLocator.SERVICES.get(ExecutorService::class.java) }
    private val fileService: FileService by lazy { ServiceLocator.SERVICES.get(FileService::class.java) }

    private val themaToken = "_THEMA_"

    override fun run(): String? {
        executorService.editor(getTicketFile())
        return null
    }

    private fun getTicketFile(): File {
        val ticket = File(staticFileService.ticketDir, "$ticketNr.adoc")
        // An existing ticket is returned untouched, so its content is never overwritten by the
        // template.
        if (ticket.exists()) return ticket
        val noteTemplate = fileService.fileAsString(staticFileService.templateTicketFile)
        // Case-sensitive replacement: for ticket 333, each _THEMA_ in the template becomes 333.
        val note = noteTemplate.replace(themaToken, ticketNr, false)
        ticket.writeText(note, Charsets.UTF_8)
        return ticket
    }
}
