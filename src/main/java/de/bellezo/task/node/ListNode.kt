package de.bellezo.task.node

import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import de.bellezo.task.service.StaticFileService
import de.bellezo.task.util.ColorText
import java.io.File

/**
 * Node implementation to list files found in the roots and sub-directories.
 *
 * @property dirName name of the sub-directory in which the search should be done
 * @property onlyDirs `true` to only show directories. `false` to show all files
 * @property columns number os colums in the output
 */
class ListNode(private val dirName: String?, private val onlyDirs: Boolean, private val columns: Int) : AbstractNode() {

    private val colSpace = 10
    private val printService by lazy { ServiceLocator.SERVICES[PrintService::class.java] }
    private val staticFileService by lazy { ServiceLocator.SERVICES[StaticFileService::class.java] }
    /**
     * Length of the blue prefix plus the reset code. coloredLength subtracts it to get the visible
     * width of a blue entry.
     */
    private val emptyBlue = "".blue().length

    override fun run(): String? {
        val dir = File(staticFileService.rootDir.absolutePath + "/" + ( dirName ?: "" ))
        if( !dir.exists() ) {
            return "$dirName does not exist in " + staticFileService.rootDir.absolutePath
        }
        val tree = mutableListOf(dir.absolutePath.blue())
        listDirectory(dir, "", tree, onlyDirs)
        val block = treeInCols(tree)
        printService.out(block)
        return null
    }

    /**
     * Lists all the files in the directory and the sub-directories. Each sub-directory will be checked by calling this method again.
     * Hidden files are skipped and the entries are sorted by their last modified date.
     *
     * @param parent directory which will be processed
     * @param pipeStack prefix for the current directory level to show the directory structure on the console
     * @param list list in which the output strings will be added
     * @param onlyDirs `true` only directories will be added to the list
     * @return list of strings with all the directories and files found
     */
    private fun listDirectory(parent: File, pipeStack: String, list: MutableList<String>, onlyDirs: Boolean): List<String> {
        // listFiles gives null when parent cannot be listed, and then nothing is added. Hidden
        // entries are skipped, plain files too with onlyDirs, and the oldest entry comes first.
        val children = parent.listFiles()
            ?.filter { !it.name.startsWith(".") }
            ?.filter { !(!it.isDirectory && onlyDirs) }
            ?.sortedBy { it.lastModified() }
        var childPipeStack: String
        // The last child gets the closing branch, and its subtree is indented with blanks instead
        // of a pipe.
        val maxIndex = children?.lastOrNull()
        children?.forEach {
            val cross = if( it == maxIndex ) "└── " else "├── "
            if(it.isDirectory) {
                list.add(pipeStack + cross + it.name.blue())
                // Empty directories are not descended into. This check also counts hidden entries.
                if( !it.listFiles().isNullOrEmpty() ) {
                    childPipeStack = pipeStack + if( it == maxIndex ) "    " else "│   "
                    listDirectory(it, childPipeStack, list, onlyDirs)
                }
            } else {
                list.add(pipeStack + cross + it.name)
            }
        }
        return list
    }

    /**
     * Prepare the list of directories and files to be shown. Split all the elements in columns of [columns] length.
     *
     * @param treeList list of strings showing the directory structure
     * @return formatted list from [treeList] as string
     */
    private fun treeInCols(treeList: List<String>): String {
        // Zero means one column per 20 entries, e.g. 45 entries give 3 columns.
        val columns = if( columns == 0) ( treeList.size / 20 ) + 1 else columns
        // E.g. 45 entries in 3 columns give 16 rows.
        val rows = ( treeList.size / columns ) + 1
        // treeList always holds the root entry, so maxBy finds a value. Padding against the raw
        // maximum gives every entry the same visible width.
        val colLength = treeList.maxBy { it.length }.length + colSpace
        val filledList = treeList.map {
            // use coloredLength function to respect ANSI color codes, since the blue() method added additional length to the string!
            val pad = " ".repeat( colLength - it.coloredLength() )
            it + pad
        }
        val out = StringBuffer()
        for(row in 0 until rows) {
            for(col in 0 until columns) {
                // Entries fill each column from top to bottom. With 16 rows, index 18 sits in row
                // 2 of column 1. Slots past the end stay empty.
                out.append( filledList.getOrNull(row + col * rows) ?: "" )
            }
            out.append("\n")
        }
        return out.toString()
    }

    /**
     * Get length from strings, including colored strings. Colored strings are detected by looking for ANSI codes.
     *
     * @receiver input string
     * @return length of the input string; respect color codes of color is used
     */
    private fun String.coloredLength() = if( contains( ColorText.ANSI_RESET ) ) length - emptyBlue else length

    /**
     * Extension function for [String] to return this string in blue
     *
     * @receiver input string
     * @return blue version of the input string
     */
    private fun String.blue() = ColorText.ANSI_BLUE + this + ColorText.ANSI_RESET
}
