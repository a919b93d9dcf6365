package de.bellezo.task.node

/**
 * Marks where the encrypted body starts; everything above stays plain.
 */
const val BEGIN_ENCRYPTED_TAG = "//-----BEGIN MESSAGE-----"
const val ENCRYPTED_FILE_ENDING = "enc.adoc"
const val DECRYPTED_FILE_ENDING = "dec.adoc"
const val THEMA_TOKEN = "_THEMA_"
