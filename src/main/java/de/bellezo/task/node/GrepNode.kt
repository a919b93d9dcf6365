/*
 * Searches every file under the root directory for the search pattern, first in file names and
 * then in the lines of .adoc files, and prints each hit with the matched text in red. Hidden files
 * are searched only when incHidden is set. run builds the file list once, finds name matches, and
 * scans the content of only those files whose names did not match. printMatches prints content
 * hits before name hits. The services are fetched from the service locator on first use.
 */
package de.bellezo.task.node

import de.bellezo.task.service.FileService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import de.bellezo.task.service.StaticFileService
import de.bellezo.task.util.ColorText
import java.io.File

class GrepNode(private val search: String,
               private val incHidden : Boolean) : AbstractNode() {
    /**
     * Keeps hits in insertion order, and contains compares by File equality.
     */
    class Matches {
        data class Match(val file: File, val desc : String)

        private val matches = mutableListOf<Match>()
        fun add(file: File, desc : String) {
            matches.add(Match(file, desc))
        }
        fun contains(file: File) = matches.any { it.file == file }
        fun get(): List<Match> = matches
    }

    private val printService by lazy { ServiceLocator.SERVICES.get(PrintService::class.java)}
    private val staticFileService by lazy { ServiceLocator.SERVICES.get(StaticFileService::class.java)}
    private val fileService by lazy { ServiceLocator.SERVICES.get(FileService::class.java)}
    private val regexOptions by lazy { defaultRegexOptions() }
    /**
     * Search is used as a regex, not escaped; the .* on both sides lets matches() succeed when it
     * occurs anywhere, e.g. "foo" becomes ".*(?:foo).*".
     */
    internal val greedy by lazy {Regex(".*(?:$search).*", regexOptions)}
    /**
     * Has no .* padding, so replace colors only the matched parts, while greedy decides whether
     * the whole string matches.
     */
    internal val nonGreedy by lazy {Regex(search, regexOptions)}

    override fun run(): String? {
        val files = fileService.allFiles(staticFileService.rootDir, mutableListOf(), incHidden)
        val matchingFilenames = findMatchingFileNames(files)
        val matchingContent = findMatchingContent(files, matchingFilenames)

        printMatches(matchingContent, matchingFilenames)
        return null
    }

    private fun printMatches(matchingContent: Matches, matchingFilenames: Matches) {
        matchingContent.get().forEach { matchContent ->
            printService.out(matchContent.desc)
        }
        // A blank line separates content hits from name hits, but only when there are content
        // hits.
        if(matchingContent.get().isNotEmpty())
            printService.append("\n")
        matchingFilenames.get().forEach {  match ->
            printService.out(match.desc)
        }

        if(matchingContent.get().isEmpty() && matchingFilenames.get().isEmpty()) {
            printService.out("Nothing found for '$search'")
        }
    }

    private fun findMatchingFileNames(files: List<File>): Matches {
        val matchingFilenames = Matches()
        files.forEach { file ->
            val fileName = file.name.substringBefore('.')
            if(greedy.matches(fileName)) {
                val match = nonGreedy.replace(fileName) { ColorText.red(it.value) }
                matchingFilenames.add(file, "${ColorText.link(file.absolutePath)}:0 ${ColorText.purple("Filename matches:")} $match")
            } else if(search.contains(fileName, true) && fileName.isNotTooShort()) {
                // The file name is escaped so it is matched literally when it is colored within
                // the search text.
                val fileNameRegex = Regex(Regex.escape(fileName), regexOptions)
                val match = fileNameRegex.replace(search  ) { ColorText.red(it.value) }
                matchingFilenames.add(file, "${ColorText.link(file.absolutePath)}:0 ${ColorText.purple("Filename '$fileName' is in:")} $match")
            }
        }
        return matchingFilenames
    }

    private fun findMatchingContent(files: List<File>, matchingFilenames: Matches): Matches {
        val matchingContent = Matches()
        files.forEach { file ->
            if(matchingFilenames.contains(file))
                return@forEach
            if (file.name.endsWith(".adoc")) {
                val inputStream = file.inputStream()
                var lineNr = 0
                // The flag is declared inside the loop, so it starts false for each file and stays
                // set for the rest of that file once the marker line is seen.
                var isSecret = false
                // Line numbers count from 1, and forEachLine closes the reader when it finishes.
                inputStream.bufferedReader().forEachLine { line ->
                    lineNr++
                    // everything from the message marker on is never reported
                    if (line.startsWith("//-----BEGIN MESSAGE-----")) {
                        isSecret = true
                    }
                    if (greedy.matches(line) && !isSecret) {
                        val match = nonGreedy.replace(line) { ColorText.red(it.value) }
                        matchingContent.add(file, "${ColorText.link(file.absolutePath)}:$lineNr $match")
                    }
                }
            }
        }
        return matchingContent
    }

    /**
     * These options apply to both search regexes and to the escaped file-name regex.
     */
    private fun defaultRegexOptions(): Set<RegexOption> = hashSetOf<RegexOption>().apply {
        add(RegexOption.DOT_MATCHES_ALL)
        add(RegexOption.IGNORE_CASE)
    }
    private fun String.isNotTooShort(minLength : Int = 3) = this.length >= minLength
}
