/*
 * Opens today's daily AsciiDoc note in the editor, building it first when it is missing. A new
 * note is the daily template with _THEMA_ set to the long German date and _LAST_AUFGABEN_ set to
 * the task block of the newest earlier note. Finding that note moves every dated note out of the
 * default directory into the daily directory, so only today's note stays behind.
 */
package de.bellezo.task.node

import de.bellezo.task.service.ExecutorService
import de.bellezo.task.service.FileService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import de.bellezo.task.service.StaticFileService
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class DailyNode : AbstractNode() {

  /**
   * The task block is the lines between a startBlock line and the next endBlock line, with both
   * marker lines left out.
   */
  private val startBlock = "== Aufgaben"
  private val endBlock = "== Notizen"
  private val lastWorkToken = "_LAST_AUFGABEN_"
  private val themaToken = "_THEMA_"

  private val executorService by lazy {
    ServiceLocator.SERVICES.get(ExecutorService::class.java)
  }

  private val printService by lazy {
    ServiceLocator.SERVICES.get(PrintService::class.java)
  }

  private val staticFileService by lazy {
    ServiceLocator.SERVICES.get(StaticFileService::class.java)
  }

  private val fileService by lazy {
    ServiceLocator.SERVICES.get(FileService::class.java)
  }

  private val longDateFormat = DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMAN)

  /**
   * Because yyyy-MM-dd names sort by name in date order, getDailyFileFromDefaultDir finds the
   * newest note by sorting names.
   */
  private val shortDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

  override fun run(): String? {
    executorService.editor(getCurrentDailyFile())
    return null
  }

  private fun getCurrentDailyFile(): File {
    val now = LocalDate.now()
    val longDate = now.format(longDateFormat)
    val shortDate = now.format(shortDateFormat)

    val fileName = "$shortDate.adoc"

    val currentDailyFile = File(staticFileService.defaultDir, fileName)

    // An existing note for today is opened unchanged, so later runs on the same day keep its
    // edits.
    if (!currentDailyFile.exists()) {
      val dailyTemplateString = fileService.fileAsString(staticFileService.templateDailyFile)
      val lastDailyFile = getDailyFileFromDefaultDir()
      val aufgabenBlock = getLastAufgabenblock(lastDailyFile)

      // _THEMA_ is replaced first, so the task block comes over unchanged.
      val dailyFileContent = dailyTemplateString
          .replace(themaToken, longDate)
          .replace(lastWorkToken, aufgabenBlock)

      currentDailyFile.writeText(dailyFileContent)
    }

    return currentDailyFile
  }

  private fun getDailyFileFromDefaultDir(): File? {
    // listFiles returns null when defaultDir cannot be listed, and !! then throws.
    val defaultFiles = staticFileService.defaultDir.listFiles()!!
    val dailyFilePattern = Regex("\\d{4}-\\d{2}-\\d{2}\\.adoc")

    val dailyFilesOnDefault = defaultFiles
        .filter { dailyFilePattern.matches(it.name) }
        .sortedWith(compareBy { it.name }) // ensures ascending order

    // After the loop, this holds the last matching file in name order, at its new place if it was
    // moved, or null if no name matched.
    var newestOldDaily: File? = null

    dailyFilesOnDefault.forEach { oldDaily ->
      newestOldDaily = File(staticFileService.dailyDir, oldDaily.name)
      val successfulMoved = oldDaily.renameTo(newestOldDaily!!)

      if (!successfulMoved) {
        printService.err("Problems while renaming old daily file ${oldDaily.name}.")
        // The file stays where it is, so its task block is read from there.
        newestOldDaily = oldDaily
      } else if (oldDaily.exists() && !oldDaily.delete()) {
        printService.err("Problems while deleting old daily file ${oldDaily.name}.")
      }
    }
    return newestOldDaily
  }

  private fun getLastAufgabenblock(file: File?): String {
    val buffer = StringBuilder()
    var startDetected = false

    // Without an earlier note, nothing is read and the token is replaced by an empty block.
    file?.forEachLine {
      if (it.startsWith(startBlock)) {
        startDetected = true
      }

      if (it.startsWith(endBlock)) {
        startDetected = false
      }

      // Each kept line gets a newline appended. Lines after endBlock are skipped until another
      // startBlock line appears.
      if (startDetected && !it.startsWith(startBlock) && !it.startsWith(endBlock)) {
        buffer.append("$it\n")
      }
    }

    return buffer.toString()
  }
}
