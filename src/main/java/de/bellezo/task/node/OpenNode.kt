package de.bellezo.task.node

import de.bellezo.task.service.ExecutorService
import de.bellezo.task.service.FileService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Node to open file, specified from the first argument, to be opened in the editor.
 * If no file with this [nodeName] is found, fall back to grep through all file with [GrepNode]
 *
 * @property nodeName name of the file to be opened
 */
class OpenNode(private val nodeName: String) : AbstractNode() {
    /**
     * Services are looked up on first use, not when the node is built.
     */
    private val executorService by lazy { ServiceLocator.SERVICES[ExecutorService::class.java] }
    private val printService by lazy { ServiceLocator.SERVICES[PrintService::class.java] }
    private val fileService by lazy { ServiceLocator.SERVICES[FileService::class.java] }

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    override fun run(): String? {
        val themaFile = fileService.getThemaFile(nodeName)
        if( themaFile != null ) {
            printService.dbg( "OpenNode: Found file: " + themaFile.name )
            executorService.editor( themaFile )
        } else {
            printService.dbg( "OpenNode: No file found using $nodeName" )
            // Without a matching file, nodeName is used to grep. The grep result is discarded, so
            // run always returns null.
            GrepNode(nodeName, false).run()
        }
        return null
    }
}
