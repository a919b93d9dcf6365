package de.bellezo.task.service

import de.bellezo.task.node.EncryptionNode
import java.io.File
import java.io.FileInputStream
import java.util.Locale

class FileService : Service {

	private val staticFileService: StaticFileService by lazy {
		ServiceLocator.SERVICES[StaticFileService::class.java]
	}

	/**
	 * Returns the file related to the given node. Only exports (xlsx), note (adoc) or drawio.svg files are searched;
	 * encrypted notes (enc.adoc) are returned decrypted.
	 * If several files are found that matches with the given node the node has a conflict and therefore null is returned.
	 * @param node The node/thema for the file.
	 * @return The file related to the given node or null if the file could not be found or several files exist (conflict).
	 */
	fun getThemaFile(node: String): File? {
		// A top-level node uses "" here, so the whole root tree is searched recursively.
		val themaDir = File("${staticFileService.rootDir.absolutePath}/${getDirFromNode(node, "")}")
		val thema = getThemaFromNode(node)
		val files = allFiles(themaDir, ArrayList(), false).filter {
			// Compares the name up to its first dot, ignoring case, so "Plan.xlsx" and "plan.adoc"
			// both match thema "plan" and count as a conflict.
			it.name.substringBefore('.').equals(thema, true)
		}
		if (files.size == 1) {
			val name = files[0].name
			return when {
				// Check ".enc.adoc" before ".adoc", because an encrypted note also ends with
				// ".adoc".
				name.endsWith(".enc.adoc") -> {
					EncryptionNode(node).decryptFile(files[0], false)
				}
				name.endsWith(".xlsx") || name.endsWith(".adoc") || name.endsWith(".drawio.svg") -> {
					files[0]
				}
				else -> null
			}
		}
		return null
	}

	/**
	 * Extracts a given thema/node from the full node path.
	 * @return This thema/node from the node path.
	 */
	fun getThemaFromNode(nodeName: String) = if (nodeName.contains('/')) nodeName.substringAfterLast('/') else nodeName


	/**
	 * Reads a given file and returns the file content as string.
	 * @param file The file to read.
	 * @return The file content as string.
	 */
	fun fileAsString(file: File): String {
		return FileInputStream(file).use { String(it.readBytes(), Charsets.UTF_8) }
	}

	/**
	 * Creates a new thema/node file in the dedicated directory.
	 * If the node has no directory part the file will be created in a default directory else in a directory that matches with
	 * the first part of a give node (path) line node/xxx/yyy.
	 * Depending on the given file ending the file is an xlsx, adoc or drawio.svg file.
	 * @property nodeName The name of the node the file is related to.
	 * @return The new file of the given type, or the existing file of that name, left as it is.
	 */
	fun createThemaFile(nodeName: String): File {
		val themaDir = createThemaDir(nodeName)
		val thema = getThemaFromNode(nodeName)
		// For example, "a/chart.svg" becomes "a/chart.drawio.svg"; names without ".svg" or ".xlsx"
		// become notes.
		return if (nodeName.endsWith(".svg")) createSvgThemaFile(themaDir, thema)
		else if (nodeName.endsWith(".xlsx")) createXlsxThemaFile(themaDir, thema)
		else createNodeThemaFile(themaDir, thema)
	}

	fun getDirFromNode(nodeName: String, alternative: String): String {
		// For example, "a/b/c" gives "a/b".
		return if (nodeName.contains('/')) nodeName.substringBeforeLast('/') else alternative
	}

	/**
	 * Creates a new dir that matches with a given node.
	 * If the matching dir already exists it is returned.
	 * If only a node without a parent (top-level node) is given the default thema dir is returned.
	 * @property nodeName The node for which the dir has to be created.
	 * @return The existing or created dir for the given thema/node.
	 */
	fun createThemaDir(nodeName: String): File {
		val dirName = getDirFromNode(nodeName, "/def/")
		val themaDir = File("${staticFileService.rootDir.absolutePath}/${dirName}")
		if (!themaDir.exists()) themaDir.mkdirs()
		return themaDir
	}

	/**
	 * Lists all files related to a given parent if the parent directory exists.
	 * @property parent The parent/directory to get all files for.
	 * @property files A mutable list of files to use/add the found files.
	 * @return The given list of files with all files from the given directory.
	 */
	fun allFiles(parent: File, files: MutableList<File>, incHidden: Boolean): MutableList<File> {
		parent.listFiles()
			?.filter {
				// Hidden directories are skipped unless incHidden is set. Entries named ".git" or
				// ".idea" are always skipped. Hidden files are kept.
				!((it.name.startsWith(".") && it.isDirectory && !incHidden) || it.name == ".git" || it.name == ".idea")
			}
			?.sortedBy { it.lastModified() }
			?.forEach {
				if (it.isDirectory) allFiles(it, files, incHidden)
				else files.add(it)
			}
		return files
	}

	private fun createSvgThemaFile(themaDir: File, nodeName: String): File {
		val newSvg = File(themaDir, nodeName.removeSuffix(".svg") + ".drawio.svg")
		// An existing drawing is left as it is.
		if (!newSvg.exists()) staticFileService.templateSvgFile.copyTo(newSvg)
		return newSvg
	}

	private fun createXlsxThemaFile(themaDir: File, nodeName: String): File {
		val newXlsx = File(themaDir, nodeName)
		if (!newXlsx.exists()) staticFileService.templateXlsxFile.copyTo(newXlsx)
		return newXlsx
	}

	private fun createNodeThemaFile(themaDir: File, nodeName: String): File {
		val node = File(themaDir, "$nodeName.adoc")
		// An existing note of the same name is left as it is.
		if (node.exists()) return node
		val noteTemplate = fileAsString(staticFileService.templateNotesFile)
		val note = noteTemplate.replace("_THEMA_", toTitleCase(nodeName))
		node.writeText(note)
		return node
	}

	companion object {
		/**
		 * Returns a String with every word having uppercase first character.
		 * All characters are converted to lowercase before.
		 * All dashes within a word are replaced by spaces.
		 * @property title The string to convert.
		 * @return The nice-styled title as string.
		 */
		fun toTitleCase(title: String): String {
			// For example, "my-first-NOTE" gives "My First Note".
			return title.split("-").joinToString(" ") {
				val w = it.lowercase()
				w.replaceFirstChar { c ->
					if (c.isLowerCase()) c.titlecase(Locale.getDefault())
					else c.toString()
				}
			}
		}
	}
}
