/*
 * Writes a usage screen through the print service: a build identifier read from a bundled
 * git.properties resource, the current arguments, and a fixed table of command forms. run returns
 * null in every case.
 */
package de.bellezo.task.node

import de.bellezo.task.service.ArgumentService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import java.util.Properties

/**
 * Prints the git commit id, the arguments and the usage
 */
class UsageNode(private val argumentService: ArgumentService) : AbstractNode() {

    private val printService: PrintService by lazy { ServiceLocator.SERVICES.get(PrintService::class.java) }

    override fun run(): String? {
        // The id line goes through pur and all the other lines through out; it shows null when
        // git.properties is absent.
        printService.pur("Git id: ${getGitCommitId()}")
        // The text comes from the argument service's toString.
        printService.out("Arguments: $argumentService")
        printService.out("Usage:")
        printService.out("    <NO-ARGS>     -> Create or open daily document YYYY-mm-dd.adoc")
        printService.out("    XXX           -> Open XXX.adoc or XXX.drawio.svg")
        printService.out("    aaa/XXX       -> Open aaa/XXX.adoc or XXX.drawio.svg")
        printService.out("    n XXX         -> Create or open XXX.adoc or XXX.drawio.svg")
        printService.out("    n aaa/XXX     -> Create or open aaa/XXX.adoc or XXX.drawio.svg")
        printService.out("    n XXX.svg     -> Create or open XXX.drawio.svg")
        printService.out("    n XXX.xlsx    -> Create or open XXX.xlsx")
        printService.out("    e aaa/XXX     -> Create or open aaa/XXX.dec.adoc")
        printService.out("    e             -> Create or update all encrypted files and deletes all decrypted files.")
        printService.out("    ls abc        -> List knowhow files for directory abc")
        printService.out("    ld abc        -> List directory structure below abc")
        printService.out("    rm abc/xyz    -> Moves note file abc/xyz.adoc to .trash")
        printService.out("    rm xyz.svg    -> Moves drawing file xyz.drawio.svg to .trash")
        printService.out("    rm xyz.xlsx   -> Moves calculation file xyz.xlsx to .trash")
        printService.out("    333           -> Create or open ticket/333.adoc")
        printService.out("    g aaa/abc     -> Searches for abc in all files, case insensitive in aaa")
        printService.out("    h aaa/abc     -> Same as g but with hidden files in aaa")
        return null
    }

    private fun getGitCommitId(): String? {
        val properties = Properties()
        // use closes the stream, and the return inside the block yields the id; a missing resource
        // skips the block, so null is returned.
        javaClass.classLoader.getResourceAsStream("git.properties")?.use {
            properties.load(it)
            // Joins the abbreviated commit id and the short commit message with one space, for
            // example abc1234 Add note.
            return properties.getProperty("git.commit.id.abbrev") + ' ' + properties.getProperty("git.commit.message.short")
        }
        return null
    }
}
