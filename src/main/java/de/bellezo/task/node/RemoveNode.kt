/*
 * Moves one node file from its directory under the root into the same relative directory under the
 * trash root. run first picks the file ending from the name's suffix, then builds the source and
 * trash paths, finds a free trash name, copies the file, deletes the original and removes the
 * source directory if it is left empty. Services are looked up through ServiceLocator on first
 * use, so the locator must be filled before run is called.
 */
package de.bellezo.task.node

import de.bellezo.task.service.FileService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import de.bellezo.task.service.StaticFileService
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Node to remove a existing file.
 *
 * All the [File]-objects will be deleted and moved to a trash directory. To avoid name collision, a running number
 * is appended to the file name as long as a file with the same name already exists in the trash directory.
 */
class RemoveNode(private var nodeName: String) : AbstractNode() {
    private val printService by lazy { ServiceLocator.SERVICES[PrintService::class.java] }
    private val staticFileService by lazy { ServiceLocator.SERVICES[StaticFileService::class.java] }
    private val fileService by lazy { ServiceLocator.SERVICES[FileService::class.java] }
    /**
     * Lazy, so it is first computed at the sourceDir line, after run may have stripped the suffix
     * from nodeName.
     */
    private val dirName by lazy { fileService.getDirFromNode( nodeName, "/def/" ) }

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    override fun run(): String? {
        val fileEnding: String
        // For example, "plan.svg" becomes node "plan" with the file ending "drawio.svg".
        if( nodeName.endsWith(".svg") ) {
            nodeName = nodeName.removeSuffix(".svg")
            fileEnding = "drawio.svg"
        } else if( nodeName.endsWith("xlsx") ) {
            nodeName = nodeName.removeSuffix(".xlsx")
            fileEnding = "xlsx"
        } else {
            fileEnding = "adoc"
        }
        val sourceDir = File(staticFileService.rootDir.absolutePath + "/" + dirName)
        if( !sourceDir.exists() ) {
            printService.err( "Directory: " + sourceDir.absolutePath + " does not exist. Nothing do delete." )
            return null
        }
        val sourceFile = File(sourceDir, fileService.getThemaFromNode(nodeName) + "." + fileEnding)
        val trashDir = File(staticFileService.trashDir.absolutePath + "/" + dirName)
        if( !trashDir.exists() ) {
            trashDir.mkdirs()
        }
        var trashFile = File(trashDir, sourceFile.name )
        var i = 1
        // If "x.adoc" and "x-1.adoc" already exist in the trash, this tries "x-1.adoc" and then
        // settles on "x-2.adoc".
        while( trashFile.exists() ) {
            trashFile = File( trashDir, sourceFile.name.replace("." + fileEnding, "-" + i++ + "." + fileEnding ))
        }
        // The loop above makes sure the target is free, so copyTo never meets an existing file; a
        // missing source file makes it throw.
        sourceFile.copyTo( trashFile )
        if( !sourceFile.delete() ) {
            printService.err( "Error: Could not delete " + sourceFile.absolutePath )
            return null
        }
        // listFiles returns null when the path cannot be listed, so "== true" is needed to keep
        // the directory in that case.
        if( sourceDir.listFiles()?.isEmpty() == true ) {
            sourceDir.delete()
        }
        return null
    }
}
