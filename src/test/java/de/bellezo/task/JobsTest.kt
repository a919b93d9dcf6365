package de.bellezo.task

import de.bellezo.task.node.NodeFactory
import de.bellezo.task.service.ArgumentService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * One test a job, each run through NodeFactory as Main does.
 */
class JobsTest {

    private val printService get() = ServiceLocator.SERVICES[PrintService::class.java]

    @BeforeEach
    fun setUp() {
        ServiceLocator.SERVICES.clear()
        ServiceLocator.SERVICES.register()
        ServiceLocator.SERVICES.registerTestServices()
    }

    /** Runs the node that NodeFactory picks for [args] and returns its error message. */
    private fun run(vararg args: String): String? {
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
}
