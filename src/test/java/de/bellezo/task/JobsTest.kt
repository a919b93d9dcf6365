/*
 * Drives every command end to end: each test copies the shipped vault into a temporary folder,
 * points the ENV_ system properties at it and registers the services again. It then passes
 * arguments through NodeFactory, run() and done(), and checks both the vault's files and the text
 * PrintService collected. All services live in the shared ServiceLocator.SERVICES, so any change
 * to a property needs services() afterwards before it takes effect. Editor and calculator are set
 * to cat, so opening a file needs no user, and the tests expect the file's text in the output.
 */
package de.bellezo.task

import de.bellezo.task.node.NodeFactory
import de.bellezo.task.node.OpenNode
import de.bellezo.task.node.TicketNode
import de.bellezo.task.service.ArgumentService
import de.bellezo.task.service.ExecutorService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import de.bellezo.task.util.ColorText
import de.bellezo.task.util.SetupException
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One test a job, each run through NodeFactory as Main does, then the rules the jobs rest on.
 */
class JobsTest {

    /**
     * JUnit creates this folder anew for each test and deletes it afterwards.
     */
    @TempDir
    lateinit var tmp: File

    /** A copy of the shipped vault; the dot in its path must not cut any file name. */
    private val vault get() = File(tmp, "a.b/vault")

    /**
     * Looked up on each use rather than stored, so it follows the registrations that services()
     * makes anew.
     */
    private val printService get() = ServiceLocator.SERVICES[PrintService::class.java]

    /**
     * Only the parent folders are created, so a test can write into folders the shipped vault
     * lacks; the file itself is not created.
     */
    private fun file(path: String) = File(vault, path).also { it.parentFile.mkdirs() }

    /**
     * Everything PrintService buffered since the last clear(), so only the last run() when read
     * after it.
     */
    private val out get() = printService.toString()

    @BeforeEach
    fun setUp() {
        // Relies on the working directory holding the shipped vault; a fresh copy per test keeps
        // one test's file changes out of the next.
        File("vault").copyRecursively(vault)
        // The services read these properties when they are registered, so they must be set before
        // services() runs.
        System.setProperty("ENV_VAULT", vault.path)
        System.setProperty("ENV_EDITOR", "cat")
        System.setProperty("ENV_CALCULATOR", "cat")
        System.setProperty("ENV_PWD", "test-Passwort")
        services()
    }

    /** Registers the services anew, as a new start of the program does. */
    private fun services() {
        // Cleared first; setupErrors expects register() on a locator that was not cleared to throw
        // SetupException.
        ServiceLocator.SERVICES.clear()
        ServiceLocator.SERVICES.register()
        ServiceLocator.SERVICES.registerTestServices()
    }

    /** Runs the node that NodeFactory picks for [args] and returns its error message. */
    private fun run(vararg args: String): String? {
        // Without this, output from an earlier run() in the same test would satisfy the later
        // contains() checks.
        printService.clear()
        val node = NodeFactory(ArgumentService(arrayOf(*args))).createNode()
        // run() returns null on success or an error message, and done() then prints the buffer, so
        // done() must come after run().
        val result = node.run()
        node.done()
        return result
    }

    @Test
    fun usage() {
        assertNull(run("-h"))
        // The Git id must be filled in, not printed as null.
        assertTrue(out.contains("Git id: ") && !out.contains("Git id: null"), out)
        assertTrue(out.contains("Arguments: -h"), out)
        assertTrue(out.contains("rm xyz.svg    -> Moves drawing file xyz.drawio.svg to .trash"), out)
    }

    @Test
    fun daily() {
        file("def/1999-12-31.adoc").writeText("== Aufgaben\n* alt\n== Notizen\n")
        file("def/2000-01-01.adoc").writeText("== Aufgaben\n* alt\n== Notizen\n")
        file("def/2000-01-02.adoc").writeText("= Alt\n== Aufgaben\n* offen _THEMA_\n== Notizen\nvorbei\n")
        // No arguments creates today's daily note from the newest earlier note: only that note's
        // open tasks under Aufgaben are carried over, not its title, its Notizen text or the older
        // notes' tasks.
        assertNull(run())
        val today = LocalDate.now()
        val daily = file("def/${today.format(DateTimeFormatter.ISO_LOCAL_DATE)}.adoc")
        val text = daily.readText()
        assertTrue(text.startsWith("= ${today.format(DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMAN))}"), text)
        assertTrue(text.contains("== Aufgaben\n* offen _THEMA_\n"), text)
        assertFalse(text.contains("alt") || text.contains("vorbei"), text)
        // Both earlier notes with these names end up in .daily and leave def.
        assertTrue(file(".daily/2000-01-01.adoc").exists() && file(".daily/2000-01-02.adoc").exists())
        assertFalse(file("def/2000-01-02.adoc").exists())
        assertTrue(out.contains("* offen _THEMA_"))

        daily.appendText("mine\n")
        // A second run on the same day leaves the existing daily note and the text appended to it
        // unchanged.
        assertNull(run())
        assertEquals(text + "mine\n", daily.readText())
    }

    @Test
    fun create() {
        assertNull(run("n", "projekt/first-note"))
        // The title comes from the file name: first-note becomes First Note.
        assertEquals("= First Note\n\n", file("projekt/first-note.adoc").readText())
        // A name without a folder lands in def.
        assertNull(run("n", "plan"))
        file("def/plan.adoc").writeText("my text\n")
        // The .svg ending creates plan.drawio.svg from a template holding mxGraphModel, which cat
        // then shows.
        assertNull(run("n", "plan.svg"))
        assertTrue(out.contains("mxGraphModel"))
        assertNull(run("n", "plan.svg"))
        assertNull(run("n", "plan"))
        // Opening an existing note again never rewrites it.
        assertEquals("my text\n", file("def/plan.adoc").readText())
        assertTrue(out.contains("my text"))
        file("def/plan.drawio.svg").writeText("<svg/>")
        assertNull(run("n", "plan.svg"))
        assertEquals("<svg/>", file("def/plan.drawio.svg").readText())

        assertNull(run("n", "budget.xlsx"))
        // Spreadsheets are copied byte for byte from .inc/template.xlsx.
        assertArrayEquals(file(".inc/template.xlsx").readBytes(), file("def/budget.xlsx").readBytes())
        assertNull(run("n", "budget.xlsx"))
        assertFalse(printService.containsErrors(), out)
    }

    @Test
    fun openEncrypted() {
        // Opening an encrypted note writes a decrypted copy named .dec.adoc beside it.
        assertNull(run("e", "secret/passwords"))
        val decrypted = file("secret/passwords.dec.adoc")
        assertTrue(decrypted.readText().startsWith("= Passwords\n"))
        decrypted.writeText("open\n//-----BEGIN MESSAGE-----\ntop secret\n")
        // e without a name encrypts every .dec.adoc file and deletes it.
        assertNull(run("e"))
        assertFalse(decrypted.exists())

        assertNull(run("e", "secret/passwords"))
        // The round trip keeps the text but not its last line break.
        assertEquals("open\n//-----BEGIN MESSAGE-----\ntop secret", decrypted.readText())
        assertTrue(out.contains("top secret"))
        decrypted.writeText("edited")
        // An existing .dec.adoc copy is opened as it is, not replaced by a fresh decryption.
        assertNull(run("e", "secret/passwords"))
        assertEquals("edited", decrypted.readText())
    }

    @Test
    fun encryptAll() {
        file("secret/a.dec.adoc").writeText("open\n//-----BEGIN MESSAGE-----\ntop secret\n")
        file("def/b.dec.adoc").writeText("B\n//-----BEGIN MESSAGE-----\nhidden\n")
        assertNull(run("e"))
        assertFalse(file("secret/a.dec.adoc").exists() || file("def/b.dec.adoc").exists())
        val encrypted = file("secret/a.enc.adoc").readText()
        // Only the part after the marker line is hidden; the text before it stays readable.
        assertTrue(encrypted.startsWith("open\n//-----BEGIN MESSAGE-----\n"), encrypted)
        assertFalse(encrypted.contains("top secret"))
        assertFalse(file("def/b.enc.adoc").readText().contains("hidden"))

        assertNull(run("e"))
        // With no .dec.adoc left, a second run only reports that there is nothing to encrypt.
        assertTrue(out.contains("Nothing to encrypt"))
    }

    @Test
    fun open() {
        file("def/alpha.adoc").writeText("Alpha text\n")
        file("projekt/beta.drawio.svg").writeText("<svg>beta</svg>")
        file("secret/gamma.dec.adoc").writeText("open\n//-----BEGIN MESSAGE-----\ngamma secret\n")
        assertNull(run("e"))
        // A bare name is matched regardless of case across the vault's folders.
        assertNull(run("ALPHA"))
        assertTrue(out.contains("Alpha text"), out)
        assertNull(run("projekt/beta"))
        assertTrue(out.contains("<svg>beta</svg>"), out)
        // The name of an encrypted note decrypts it first and then opens the copy.
        assertNull(run("gamma"))
        assertTrue(file("secret/gamma.dec.adoc").readText().contains("gamma secret"))
        assertTrue(out.contains("gamma secret"), out)

        // Two matches and no match fall back to the search.
        file("def/alpha.drawio.svg").writeText("<svg/>")
        assertNull(run("alpha"))
        assertTrue(out.contains("def/alpha.adoc:0") && out.contains("def/alpha.drawio.svg:0"), out)
        assertNull(run("omega"))
        assertTrue(out.contains("Nothing found for 'omega'"), out)

        // Neither an editor's full stderr nor a command's full stdout may block the run.
        val noisy = File(tmp, "noisy.sh").apply { writeText("#!/bin/sh\nhead -c 100000 /dev/zero >&2\n") }
        noisy.setExecutable(true)
        System.setProperty("ENV_EDITOR", noisy.path)
        services()
        assertTimeoutPreemptively(Duration.ofSeconds(20)) {
            assertNull(NodeFactory(ArgumentService(arrayOf("projekt/beta"))).createNode().run())
            // Sends 200000 characters through cat, so stdin and stdout must be handled together
            // for the full length to come back.
            assertEquals(200_000, ServiceLocator.SERVICES[ExecutorService::class.java].callProcess("x".repeat(200_000), listOf("cat")).length)
        }
        // The editor's stderr output is recorded as an error.
        assertTrue(printService.containsErrors())
    }

    @Test
    fun ticket() {
        // An argument of digits only creates and opens a note in .ticket titled with that number.
        assertNull(run("4711"))
        assertEquals("= Ticket 4711\n\n", file(".ticket/4711.adoc").readText())
        file(".ticket/4711.adoc").writeText("done\n")
        assertNull(run("4711"))
        assertTrue(out.contains("done"), out)
        assertNull(run("42"))
        assertEquals("= Ticket 42\n\n", file(".ticket/42.adoc").readText())
    }

    @Test
    fun list() {
        file("projekt/a.adoc").writeText("")
        file("projekt/z.adoc").writeText("")
        file("projekt/sub/deep.adoc").writeText("")
        file("projekt/z.adoc").setLastModified(1_000_000)
        file("projekt/sub").setLastModified(2_000_000)
        assertNull(run("ls"))
        // Folders are coloured blue, and a.adoc, written last, is drawn as the last entry.
        assertTrue(out.contains("├── z.adoc") && out.contains("├── <blue>sub<reset>") && out.contains("└── a.adoc"), out)
        assertTrue(out.contains("│   └── deep.adoc"), out)
        // Hidden folders and .gitkeep files are left out of the tree.
        assertFalse(out.contains(".inc") || out.contains(".gitkeep"), out)
        assertNull(run("ld", "projekt"))
        // ld lists only the folders below the given path.
        assertTrue(out.contains("sub") && !out.contains("z.adoc") && !out.contains("def"), out)
        // A missing path returns an error message naming the absolute vault path.
        assertEquals("missing does not exist in ${vault.absolutePath}", run("ls", "missing"))
    }

    @Test
    fun grep() {
        file("def/alpha.adoc").writeText("erste Zeile\nSuchwort hier\n//-----BEGIN MESSAGE-----\nsuchwort geheim\n")
        file("projekt/suchwort-liste.adoc").writeText("")
        file(".daily/2000-01-01.adoc").writeText("suchwort versteckt\n")
        // The pattern is matched as a regular expression regardless of case, with line numbers
        // starting at 1.
        assertNull(run("g", "SUCH.ORT"))
        assertTrue(out.contains("${ColorText.link(file("def/alpha.adoc").absolutePath)}:2 "), out)
        assertTrue(out.contains("suchwort-liste.adoc:0 <purple>Filename matches:"), out)
        // g skips the encrypted part of a note and the .daily folder.
        assertFalse(out.contains("geheim") || out.contains("versteckt"), out)
        // h also searches .daily but still skips encrypted parts.
        assertNull(run("h", "suchwort"))
        assertTrue(out.contains("versteckt") && !out.contains("geheim"), out)
        assertNull(run("g", "nix"))
        assertTrue(out.contains("Nothing found for 'nix'"), out)
    }

    @Test
    fun validate() {
        file("projekt/a.adoc").writeText("")
        file("def/b.adoc").writeText("")
        file("def/links.adoc").writeText(
            "link:{root}projekt/a.adoc[root] link:b[without ending]\nlink:../projekt[folder] link:/outside/x.adoc[outside]\n" +
                "//-----BEGIN MESSAGE-----\nlink:secret.adoc[secret]\n")
        // Links with {root}, without .adoc, to a folder, and inside the encrypted part all pass;
        // only the link to /outside is reported, once, and without the error tag, so run() still
        // returns null.
        assertNull(run("v"))
        assertTrue(out.contains("links.adoc:2 <red>Broken link to /outside/x.adoc [outside]"), out)
        assertEquals(2, out.split("Broken link").size, out)
        assertFalse(out.contains("secret") || out.contains("<error>"), out)

        file("projekt/c.adoc").writeText("text\nlink:gone[gone]\n")
        assertEquals("Validation failed!", run("v"))
        // The broken link in projekt/c.adoc is tagged as an error and makes run() return the
        // failure message.
        assertTrue(out.contains("<error>${ColorText.link(file("projekt/c.adoc").absolutePath)}:2 <red>Broken link to gone [gone]"), out)
    }

    @Test
    fun remove() {
        file("projekt/note.adoc").writeText("first")
        // The note moves to .trash under its relative path, and the folder it leaves empty is
        // removed.
        assertNull(run("rm", "projekt/note"))
        assertFalse(file("projekt").exists())
        file("projekt/note.adoc").writeText("second")
        assertNull(run("rm", "projekt/note"))
        assertEquals("first", file(".trash/projekt/note.adoc").readText())
        file("projekt/note.adoc").writeText("third")
        assertNull(run("rm", "projekt/note"))
        // When a name is already taken in .trash, the next moves get -1, then -2.
        assertEquals("second", file(".trash/projekt/note-1.adoc").readText())
        assertEquals("third", file(".trash/projekt/note-2.adoc").readText())

        assertNull(run("n", "plan.svg"))
        assertNull(run("n", "budget.xlsx"))
        assertNull(run("rm", "plan.svg"))
        assertNull(run("rm", "budget.xlsx"))
        // The .svg and .xlsx endings resolve to the same files that n created.
        assertTrue(file(".trash/def/plan.drawio.svg").exists() && file(".trash/def/budget.xlsx").exists())
        assertFalse(file("def/plan.drawio.svg").exists() || file("def/budget.xlsx").exists())

        assertNull(run("rm", "nowhere/x"))
        // A missing target is printed as an error, yet run() still returns null.
        assertTrue(printService.containsErrors() && out.contains("does not exist. Nothing do delete."), out)
    }

    @Test
    fun encryptionRules() {
        file("secret/a.dec.adoc").writeText("open\n//-----BEGIN MESSAGE-----\ntop secret\n")
        assertNull(run("e"))
        System.setProperty("ENV_PWD", "another")
        services()
        // Decrypting with another password raises no exception and does not reveal the text.
        assertNull(run("e", "secret/a"))
        assertFalse(file("secret/a.dec.adoc").readText().contains("top secret"))

        file("secret/plain.dec.adoc").writeText("no secret part\n")
        // A .dec.adoc file without the marker line makes e throw, and the file is kept.
        assertThrows(IllegalArgumentException::class.java) { run("e") }
        assertTrue(file("secret/plain.dec.adoc").exists())
    }

    @Test
    fun nodeFactory() {
        fun node(vararg args: String) = NodeFactory(ArgumentService(arrayOf(*args))).createNode()
        assertTrue(node("4711") is TicketNode)
        // Digits followed by a letter no longer count as a ticket number.
        assertTrue(node("4711a") is OpenNode)
        // n without a name fails while the node is being created.
        assertThrows(IllegalArgumentException::class.java) { node("n") }
    }

    @Test
    fun setupErrors() {
        file(".ticket").deleteRecursively()
        // A vault without a .ticket folder is a setup error.
        assertThrows(SetupException::class.java) { run("4711") }
        System.clearProperty("ENV_VAULT")
        services()
        // Without ENV_VAULT, registering succeeds and the error only surfaces when a command runs.
        assertThrows(SetupException::class.java) { run("ls") }
        assertThrows(SetupException::class.java) { ServiceLocator.SERVICES.register() }
    }
}
