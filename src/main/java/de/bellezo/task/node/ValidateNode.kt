/*
 * Scans every .adoc file under the root directory for AsciiDoc link: macros and reports each
 * target file that does not exist; hidden files are included when incHidden is set. A target is
 * resolved against the root, taken as an absolute path, or resolved against the document's folder.
 * A target without an extension is checked as an .adoc file. Broken links inside the root go to
 * err and the others to out, and run returns a failure message only when the print service holds
 * errors.
 */
package de.bellezo.task.node

import de.bellezo.task.service.FileService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import de.bellezo.task.service.StaticFileService
import de.bellezo.task.util.ColorText
import java.io.File

/**
 * Validates all links in all knowhow files
 */
class ValidateNode(private val incHidden: Boolean) : AbstractNode() {

    internal val printService: PrintService by lazy { ServiceLocator.SERVICES.get(PrintService::class.java) }
    private val staticFileService: StaticFileService by lazy { ServiceLocator.SERVICES.get(StaticFileService::class.java) }
    private val fileService: FileService by lazy { ServiceLocator.SERVICES.get(FileService::class.java) }

    override fun run(): String? {

        // Regex
        val asciiDocLinkPattern = Regex(
            "link:([^\\[\\s]+)\\[([^\\]]+)\\]", setOf(RegexOption.DOT_MATCHES_ALL)
        )

        // Search Files
        val rootDir = File(staticFileService.rootDir.absolutePath)
        val allFiles = fileService.allFiles(rootDir, mutableListOf(), incHidden)
        for (document in allFiles) {
            if (!document.name.endsWith(".adoc")) continue

            // Parse file lines
            var isSecret = false
            // Counts from 1, so the reported positions match the line numbers shown in an editor.
            var lineNr = 0
            document.inputStream().bufferedReader().forEachLine { line ->
                lineNr++

                // Skip message blocks
                if (line.startsWith("//-----BEGIN MESSAGE-----")) isSecret = true
                // isSecret is never reset within a document, so every line after the first message
                // marker is skipped; each new document starts again with false.
                if (isSecret) return@forEachLine

                // Find links
                asciiDocLinkPattern.findAll(line).forEach { matchResult ->
                    var relativeDocumentString = matchResult.groupValues[1]
                    val linkTitel = matchResult.groupValues[2]

                    // Resolve root paths
                    var linkedFileStringModified = when {
                        // With root /home/k, {root}/a/b becomes /home/k//a/b, and the doubled
                        // slash still resolves to the same file.
                        relativeDocumentString.startsWith("{root}") -> rootDir.path + "/" + relativeDocumentString.replaceFirst(
                            "{root}", ""
                        )

                        relativeDocumentString.startsWith("file://") -> relativeDocumentString.replaceFirst("file://", "")
                        relativeDocumentString.startsWith("/") -> relativeDocumentString
                        else -> document.parent + "/" + relativeDocumentString
                    }

                    // Skip directories
                    if (File(linkedFileStringModified).isDirectory) return@forEach

                    // Checks the file
                    linkedFileStringModified = modifyToAdocIfNeeded(linkedFileStringModified)
                    val linkedFile = File(linkedFileStringModified)
                    if (!linkedFile.exists()) {
                        if (linkedFile.isChildOf(rootDir)) {
                            printService.err("${ColorText.link(document.absolutePath)}:$lineNr ${ColorText.red("Broken link to $relativeDocumentString [$linkTitel]")}")
                        } else {
                            printService.out("${ColorText.link(document.absolutePath)}:$lineNr ${ColorText.red("Broken link to $relativeDocumentString [$linkTitel]")}")
                        }

                    }
                }
            }
        }

        // Failure depends only on the print service's error state, so broken links outside the
        // root, which go to out, do not fail validation.
        return if (printService.containsErrors()) "Validation failed!" else null
    }

    /**
     * Compares normalized absolute paths element by element: /root/a/../b counts as inside /root,
     * but /rootx does not.
     */
    fun File.isChildOf(parent: File): Boolean {
        val childAbsolute = this.absoluteFile.toPath().normalize()
        val parentAbsolute = parent.absoluteFile.toPath().normalize()
        return childAbsolute.startsWith(parentAbsolute)
    }

    /**
     * Only the text after the last slash is checked for a dot, so a dot in a folder name is
     * ignored: a/b.c/x becomes a/b.c/x.adoc, while a/x.svg stays as it is.
     */
    internal fun modifyToAdocIfNeeded(path: String): String {
        val lastPart =
            if (path.lastIndexOf('/') != -1) path.substring(path.lastIndexOf('/'))
            else path

        val hasExtension = lastPart.contains(".")
        return if (!hasExtension) "$path.adoc"
        else path
    }
}
