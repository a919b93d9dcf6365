/*
 * Resolves fixed template files and working directories beneath a root directory taken from
 * EnvService.root. Each property builds its File on every read and throws SetupException if it is
 * missing or unreadable. A missing file therefore only surfaces when that property is used. The
 * root itself is resolved once, lazily, and is not checked.
 */
package de.bellezo.task.service

import de.bellezo.task.util.SetupException

import java.io.File

class StaticFileService : Service
{
    private val envService by lazy { ServiceLocator.SERVICES.get(EnvService::class.java) }
    // Evaluated once, so replacing EnvService after the first access does not change the root.
    private val _rootDir by lazy { File(envService.root) }

    val rootDir: File get()
    {
        return _rootDir
    }

    val defaultDir: File get() {
        return getFile(_rootDir, DEFAULT_DIR)
    }

    val templateNotesFile: File get()
    {
        return getFile(_rootDir, TEMPLATE_FILE)
    }

    val templateDailyFile: File get()
    {
        return getFile(_rootDir, TEMPLATE_DAILY)
    }

    val templateDecryptedFile: File get()
    {
        return getFile(_rootDir, TEMPLATE_DECRYPTED)
    }

    val templateTicketFile: File get()
    {
        return getFile(_rootDir, TEMPLATE_TICKET)
    }

    val templateSvgFile: File get()
    {
        return getFile(_rootDir, TEMPLATE_SVG)
    }

    val templateXlsxFile: File get()
    {
        return getFile(_rootDir, TEMPLATE_XLSX)
    }

    val dailyDir: File get()
    {
        return getFile(_rootDir, DAILY_DIR)
    }

    val ticketDir: File get()
    {
        return getFile(_rootDir, TICKET_DIR)
    }

    val trashDir: File get()
    {
        return getFile(_rootDir, TRASH_DIR)
    }

    private fun getFile(parent: File, path: String): File
    {
        // java.io.File treats the leading slash of the constants as relative to the parent, so
        // root /r with "/.daily/" becomes /r/.daily.
        val file = File(parent, path)
        if (file.exists() && file.canRead())
        {
            return file
        }
        throw SetupException("$path does not exist / readable")
    }

    companion object
    {
        // Extensions are stored without a leading dot.
        const val FILE_ENDING = "adoc"
        const val SVG_FILE_ENDING = "drawio.svg"
        const val XLSX_FILE_ENDING = "xlsx"

        const val TEMPLATE_FILE = "/.inc/template.adoc"
        const val TEMPLATE_TICKET = "/.inc/templateTicket.adoc"
        const val TEMPLATE_DAILY = "/.inc/templateDaily.adoc"
        const val TEMPLATE_DECRYPTED = "/.inc/template.dec.adoc"
        const val TEMPLATE_SVG = "/.inc/template.drawio.svg"
        const val TEMPLATE_XLSX = "/.inc/template.xlsx"

        const val DAILY_DIR = "/.daily/"
        const val TICKET_DIR = "/.ticket/"
        const val TRASH_DIR = "/.trash/"

        const val DEFAULT_DIR = "/def/"
    }
}
