/*
 * Encrypts text by shifting each character by a repeating password, then Base64-encodes the result
 * and breaks it into lines, while decryption runs the same steps in reverse. Every encryption is
 * decrypted again at once and compared, so a result that would not round-trip is never returned.
 */
package de.bellezo.task.service

class EncryptionService : Service {

    fun encrypt(plainText: String, password: String): String {
        val cipherText = transform(plainText, password, true)
        val encodedText = Base64Util.encode(cipherText)
        val newLinedText = TextFormatter.insertNewLines(encodedText)
        return checkDecryptable(plainText, newLinedText, password)
    }

    fun decrypt(cipherText: String, password: String): String {
        val unLinedText = TextFormatter.removeInsertedNewLines(cipherText)
        val decodedText = Base64Util.decode(unLinedText)
        val plainText = transform(decodedText, password, false)
        return plainText
    }

    // Shifts each character by the matching password character, forward to encrypt, backward to decrypt
    private fun transform(input: String, password: String, encrypt: Boolean): String {
        val result = StringBuilder()
        val pwdLength = password.length

        for (i in input.indices) {
            val charAt = input[i]
            // Example: with password "ab", characters at index 0, 2 and 4 shift by 'a' (97) and
            // those at index 1 and 3 by 'b' (98); an empty password makes the modulo throw
            // ArithmeticException.
            val shift = password[i % pwdLength].toInt()
            val direction = if (encrypt) 1 else -1
            val offset = (charAt.toInt() + direction * shift) % 65535
            result.append(offset.toChar())
        }

        return result.toString()
    }

    /**
     * Hands back the cipher text unchanged if it decrypts to the original, and otherwise throws
     * with both lengths and the differences.
     */
    private fun checkDecryptable(originalText: String, cipherText: String, password: String): String {
        val decryptedText = decrypt(cipherText, password)
        if (decryptedText != originalText) {
            throw DecryptionFailedException(
                "Size original: ${originalText.length} decrypted: ${decryptedText.length}" +
                        " ${TextUtil.getDifferences(originalText, decryptedText)}"
            )
        } else {
            return cipherText
        }
    }
}
