/*
 * Switches note files between a plain ".dec.adoc" form and an ".enc.adoc" form in which only the
 * text below a begin tag is encrypted, and opens or creates such notes in the editor. run takes
 * one of two paths: it either encrypts every decrypted file under the root folder into its pendant
 * and deletes the plain file, or opens one node's thema file, decrypting it or creating it from a
 * template first when needed. Both directions split a file at the tag, transform the lower part
 * with the password, and write the result to the pendant path found by swapping the ending.
 */
package de.bellezo.task.node

import de.bellezo.task.service.EncryptionService
import de.bellezo.task.service.ExecutorService
import de.bellezo.task.service.FileService
import de.bellezo.task.service.PrintService
import de.bellezo.task.service.ServiceLocator
import de.bellezo.task.service.StaticFileService
import de.bellezo.task.service.EnvService
import de.bellezo.task.util.ColorText
import java.io.BufferedReader
import java.io.File
import java.io.FileReader

/**
 * A line containing this text anywhere splits a file: lines above stay plain and lines below are
 * transformed. concatParts writes the tag back on its own line.
 */
const val BEGIN_ENCRYPTED_TAG = "//-----BEGIN MESSAGE-----"
const val ENCRYPTED_FILE_ENDING = "enc.adoc"
const val DECRYPTED_FILE_ENDING = "dec.adoc"
const val THEMA_TOKEN = "_THEMA_"

/**
 * EncryptionNode works in two modes: <br />
 * Without a node name it encrypts all decrypted files in the project and deletes them. <br />
 * With a node name it opens the thema file of that node in the editor, decrypting it first if needed,
 * or creates a new decrypted thema file. <br />
 */
class EncryptionNode(private val nodeName: String?) : AbstractNode()
{

  /**
   * Every service is looked up on first use, so the service locator must be filled before run is
   * called.
   */
  private val executorService: ExecutorService by lazy { ServiceLocator.SERVICES.get<ExecutorService>() }
  private val printService: PrintService by lazy { ServiceLocator.SERVICES.get<PrintService>() }
  private val staticFileService: StaticFileService by lazy { ServiceLocator.SERVICES.get<StaticFileService>() }
  private val fileService: FileService by lazy { ServiceLocator.SERVICES.get<FileService>() }
  private val encryptionService: EncryptionService by lazy { ServiceLocator.SERVICES.get<EncryptionService>() }
  /**
   * Read only when the first encrypt or decrypt call runs.
   */
  private val password: String by lazy { ServiceLocator.SERVICES.get<EnvService>().password }

  /**
   * With a node name this node opens or creates a thema file,
   * without one it encrypts all decrypted files.
   */
  private val createOrOpenMode: Boolean = nodeName != null


  override fun run(): String? {
    if (createOrOpenMode) {
      createOrDecryptThema()
    } else {
      encryptAndDeleteAllDecrypted()
    }
    // Failure is read from the print service rather than from the branches, so errors it already
    // held also produce this message; null means success.
    if (printService.containsErrors()) return "Encryption failed!"
    return null
  }

  private fun encryptAndDeleteAllDecrypted() {
    // Only names ending in ".dec.adoc" are selected.
    val decFiles: List<File> = fileService.allFiles(staticFileService.rootDir, ArrayList(), false).filter { isDecrypted(it) }
    for (decFile: File in decFiles) {
      // With overwrite set to true, an existing ".enc.adoc" pendant is replaced. A file without
      // the tag, or with an empty part, throws here and ends the loop.
      encryptFile(decFile, true)
      // The plain file is removed only after its pendant was written; a failed delete prints
      // nothing.
      if (decFile.delete()) {
        printService.out("Deleted: ${decFile.getShortName()}")
      }
    }
    if (decFiles.isEmpty()) {
      printService.out("Nothing to encrypt")
    }
  }

  private fun createOrDecryptThema() {
    val themaFile = fileService.getThemaFile(nodeName!!)
    if (themaFile != null) {
      if (isEncrypted(themaFile)) {
        // For "x.enc.adoc" this is "x.dec.adoc" in the same folder. An existing one is opened as
        // it is and is not refreshed from the encrypted file.
        var decryptedFile = findPendant(themaFile)
        if (!decryptedFile.exists()) {
          // The pendant is known to be absent, so writeToPendant writes it and returns it even
          // though overwrite is false.
          decryptedFile = decryptFile(themaFile, false)
        }
        executorService.editor(decryptedFile)
      } else if (isDecrypted(themaFile)) {
        executorService.editor(themaFile)
      } else {
        printService.redLn("File ${themaFile.name} is not any crypted!")
        executorService.editor(themaFile)
      }
    } else {
      // No thema file yet, so create a new decrypted one and open it in the editor
      val newThemaFile = createDecryptedThemaFile()
      executorService.editor(newThemaFile)
    }
  }

  private fun createDecryptedThemaFile(): File {
    val themaDir = fileService.createThemaDir(nodeName!!)
    val thema = fileService.getThemaFromNode(nodeName)
    val decryptedFile = File(themaDir, "$thema.$DECRYPTED_FILE_ENDING")
    // An existing file is returned untouched, so the template never replaces a note.
    if (decryptedFile.exists()) return decryptedFile
    val noteTemplate = fileService.fileAsString(staticFileService.templateDecryptedFile)
    val withThema = noteTemplate.replace(THEMA_TOKEN, FileService.toTitleCase(thema))
    decryptedFile.writeText(withThema)
    return decryptedFile
  }

  /**
   * decrypts only the part after the begin tag of an encrypted file
   */
  fun decryptFile(encryptedFile: File, overwrite: Boolean): File {
    // require throws IllegalArgumentException for any name not ending in ".enc.adoc".
    require(isEncrypted(encryptedFile))
    val bothParts = splitFile(encryptedFile)
    val encryptedPart = bothParts.second
    val decryptedPart = encryptionService.decrypt(encryptedPart, password)
    val content = concatParts(bothParts.first, decryptedPart)
    // When an existing pendant is not overwritten, this returns the encrypted input file rather
    // than a decrypted one.
    return writeToPendant(encryptedFile, content, overwrite)
  }

  /**
   * encrypts only the part after the begin tag of a decrypted file
   */
  private fun encryptFile(decryptedFile: File, overwrite: Boolean): File {
    require(isDecrypted(decryptedFile))
    val bothParts = splitFile(decryptedFile)
    val decryptedPart = bothParts.second
    val encryptedPart = encryptionService.encrypt(decryptedPart, password)
    val content = concatParts(bothParts.first, encryptedPart)
    return writeToPendant(decryptedFile, content, overwrite)
  }

  private fun findPendant(file: File): File {
    return if (isDecrypted(file)) {
      // The name is cut at its first dot, so "a.b.dec.adoc" pairs with "a.enc.adoc", not
      // "a.b.enc.adoc".
      val encFilePath = file.getShortNamePath() + ".$ENCRYPTED_FILE_ENDING"
      File(encFilePath)
    } else if (isEncrypted(file)) {
      val encFilePath = file.getShortNamePath() + ".$DECRYPTED_FILE_ENDING"
      File(encFilePath)
    } else {
      throw IllegalArgumentException(ColorText.ANSI_RED + " File ${file.name} is not an encryption file! " + ColorText.ANSI_RESET)
    }
  }

  private fun isEncrypted(file: File): Boolean {
    return file.name.endsWith(".$ENCRYPTED_FILE_ENDING")
  }

  private fun isDecrypted(file: File): Boolean {
    return file.name.endsWith(".$DECRYPTED_FILE_ENDING")
  }

  private fun File.getShortNamePath(): String {
    // Cuts the name at its first dot and keeps its folder, so "/notes.d/a.enc.adoc" becomes "/notes.d/a".
    return File(this.absoluteFile.parentFile, getShortName()).path
  }

  private fun File.getShortName(): String {
    return this.name.substringBefore('.')
  }

  private fun writeToPendant(inFile: File, text: String, overwrite: Boolean): File {
    val pendantFile = findPendant(inFile)
    // Without overwrite, an existing pendant is kept. Only a decrypted pendant gets a sibling
    // "<short>_2.dec.adoc" holding the new text, and the input file is returned instead of any
    // written file.
    if (!overwrite && pendantFile.exists()) {
      printService.err(ColorText.ANSI_RED + " File: ${pendantFile.name} would be overwritten." + ColorText.ANSI_RESET)
      if (isDecrypted(pendantFile)) {
        val pendant2File = File(pendantFile.getShortNamePath() + "_2.$DECRYPTED_FILE_ENDING")
        printService.err(ColorText.ANSI_RED + " New content in: ${pendant2File.name} please delete manually")
        pendant2File.writeText(text)
      }
      return inFile
    } else {
      pendantFile.writeText(text)
      return pendantFile
    }
  }

  private fun concatParts(decrypted: String, encrypted: String): String {
    val sb = StringBuffer(10000)
    sb.append(decrypted)
    // The plain part already ends with a newline from splitFile, so the tag gets its own line. The
    // transformed part is appended without a trailing newline.
    sb.append("$BEGIN_ENCRYPTED_TAG\n")
    sb.append(encrypted)
    return sb.toString()
  }

  private fun splitFile(file: File): Pair<String, String> {
    val decryptedPart = StringBuffer(5000)
    val encryptedPart = StringBuffer(5000)
    var isDecrypted = true
    BufferedReader(FileReader(file))
      .use { br ->
        while (true) {
          val line = br.readLine() ?: break
          // Because this uses contains, a longer line holding the tag also switches parts. Every
          // tag line is dropped, including any later ones.
          if (line.contains(BEGIN_ENCRYPTED_TAG)) {
            isDecrypted = false
          } else if (isDecrypted) {
            // readLine strips line endings, so lines are rejoined with "\n" whatever the file
            // used.
            decryptedPart.append(line).append("\n")
          } else {
            encryptedPart.append(line).append("\n")
          }
        }
        if (encryptedPart.isEmpty() || decryptedPart.isEmpty()) {
          throw IllegalArgumentException("EncrpytePart: ${encryptedPart.length} or DecryptedPart: ${decryptedPart.length} are empty")
        }
        // Dropping the final newline keeps a round trip stable: "head\n//tag\nbody\n" splits into
        // "head\n" and "body" and is rebuilt as "head\n" + tag + "\n" + "body".
        if (encryptedPart[encryptedPart.lastIndex] == '\n') {
          // remove last newline
          encryptedPart.setLength(encryptedPart.length - 1)
        }
        // Checked again after trimming: a lower part made of one empty line is "\n" before the
        // trim and empty after it.
        if (decryptedPart.isEmpty() || encryptedPart.isEmpty()) {
          throw IllegalArgumentException("Decrypted size is: ${decryptedPart.length} and encrypted size is: ${encryptedPart.length}")
        }

      }
    return decryptedPart.toString() to encryptedPart.toString()
  }
}
