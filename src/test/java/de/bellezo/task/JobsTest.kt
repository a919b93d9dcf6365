package de.bellezo.task

import de.bellezo.task.node.NodeFactory
import de.bellezo.task.service.ArgumentService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One test a job, each run through NodeFactory as Main does.
 */
class JobsTest {

    @TempDir
    lateinit var tmp: File

    /** A copy of the shipped vault; the dot in its path must not cut any file name. */
    private val vault get() = File(tmp, "a.b/vault")

    private val printService get() = ServiceLocator.SERVICES[PrintService::class.java]

    private fun file(path: String) = File(vault, path)

    @BeforeEach
    fun setUp() {
        File("vault").copyRecursively(vault)
        System.setProperty("ENV_VAULT", vault.path)
        System.setProperty("ENV_EDITOR", "cat")
        System.setProperty("ENV_CALCULATOR", "cat")
        System.setProperty("ENV_PWD", "test-Passwort")
        ServiceLocator.SERVICES.clear()
        ServiceLocator.SERVICES.register()
        ServiceLocator.SERVICES.registerTestServices()
    }

    /** Runs the node that NodeFactory picks for [args] and returns its error message. */
    private fun run(vararg args: String): String? {
        printService.clear()
        val node = NodeFactory(ArgumentService(arrayOf(*args))).createNode()
        val result = node.run()
        node.done()
        return result
    }

    @Test
    fun usage() {
        assertNull(run("-h"))
        val out = printService.toString()
        assertTrue(out.contains("Git id: "), out)
        assertTrue(out.contains("Arguments: -h"), out)
        assertTrue(out.contains("rm xyz.svg    -> Moves drawing file xyz.drawio.svg to .trash"), out)
    }

    @Test
    fun daily() {
        file("def/2000-01-01.adoc").writeText("== Aufgaben\n* alt\n== Notizen\n")
        file("def/2000-01-02.adoc").writeText("= Alt\n== Aufgaben\n* offen _THEMA_\n== Notizen\nvorbei\n")
        assertNull(run())
        val today = LocalDate.now()
        val daily = file("def/${today.format(DateTimeFormatter.ISO_LOCAL_DATE)}.adoc")
        val text = daily.readText()
        assertTrue(text.startsWith("= ${today.format(DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMAN))}"), text)
        assertTrue(text.contains("== Aufgaben\n* offen _THEMA_\n"), text)
        assertFalse(text.contains("alt") || text.contains("vorbei"), text)
        assertTrue(file(".daily/2000-01-01.adoc").exists() && file(".daily/2000-01-02.adoc").exists())
        assertFalse(file("def/2000-01-02.adoc").exists())
        assertTrue(printService.toString().contains("* offen _THEMA_"))

        daily.appendText("mine\n")
        assertNull(run())
        assertEquals(text + "mine\n", daily.readText())
    }

    @Test
    fun create() {
        assertNull(run("n", "projekt/first-note"))
        assertEquals("= First Note\n\n", file("projekt/first-note.adoc").readText())
        assertNull(run("n", "plan"))
        file("def/plan.adoc").writeText("my text\n")
        assertNull(run("n", "plan.svg"))
        assertTrue(printService.toString().contains("mxGraphModel"))
        assertNull(run("n", "plan.svg"))
        assertNull(run("n", "plan"))
        assertEquals("my text\n", file("def/plan.adoc").readText())
        assertTrue(printService.toString().contains("my text"))
        file("def/plan.drawio.svg").writeText("<svg/>")
        assertNull(run("n", "plan.svg"))
        assertEquals("<svg/>", file("def/plan.drawio.svg").readText())

        assertNull(run("n", "budget.xlsx"))
        assertArrayEquals(file(".inc/template.xlsx").readBytes(), file("def/budget.xlsx").readBytes())
        assertNull(run("n", "budget.xlsx"))
        assertFalse(printService.containsErrors(), printService.toString())
    }

    @Test
    fun openEncrypted() {
        assertNull(run("e", "secret/passwords"))
        val decrypted = file("secret/passwords.dec.adoc")
        assertTrue(decrypted.readText().startsWith("= Passwords\n"))
        decrypted.writeText("open\n//-----BEGIN MESSAGE-----\ntop secret\n")
        assertNull(run("e"))
        assertFalse(decrypted.exists())

        assertNull(run("e", "secret/passwords"))
        assertEquals("open\n//-----BEGIN MESSAGE-----\ntop secret", decrypted.readText())
        assertTrue(printService.toString().contains("top secret"))
        decrypted.writeText("edited")
        assertNull(run("e", "secret/passwords"))
        assertEquals("edited", decrypted.readText())
    }

    @Test
    fun encryptAll() {
        file("secret/a.dec.adoc").also { it.parentFile.mkdirs() }.writeText("open\n//-----BEGIN MESSAGE-----\ntop secret\n")
        file("def/b.dec.adoc").writeText("B\n//-----BEGIN MESSAGE-----\nhidden\n")
        assertNull(run("e"))
        assertFalse(file("secret/a.dec.adoc").exists() || file("def/b.dec.adoc").exists())
        val encrypted = file("secret/a.enc.adoc").readText()
        assertTrue(encrypted.startsWith("open\n//-----BEGIN MESSAGE-----\n"), encrypted)
        assertFalse(encrypted.contains("top secret"))
        assertFalse(file("def/b.enc.adoc").readText().contains("hidden"))

        assertNull(run("e"))
        assertTrue(printService.toString().contains("Nothing to encrypt"))
    }
}
