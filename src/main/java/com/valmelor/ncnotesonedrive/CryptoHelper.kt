/*
 * Decrypts a downloaded notes file into the JSON text that NoteParser reads. The key is derived
 * from the password and the salt stored in the file. The rest of the file is opened with AES-GCM,
 * and a failed authentication becomes InvalidPasswordException so callers can ask for the password
 * again.
 */
package com.valmelor.ncnotesonedrive

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** The password does not open the file: the GCM tag check failed. */
class InvalidPasswordException : Exception("Wrong password")

/**
 * A .ncnotes file is salt (16 bytes), IV (12 bytes), then the notes JSON in UTF-8 encrypted with
 * AES-256-GCM (128-bit tag at the end); the key is PBKDF2-HMAC-SHA256 over the password and the
 * salt, 100,000 iterations.
 */
object CryptoHelper {
    private const val SALT_SIZE = 16
    private const val IV_SIZE = 12
    private const val ITERATIONS = 100_000

    fun decrypt(bytes: ByteArray, password: String): String {
        val salt = bytes.copyOfRange(0, SALT_SIZE)
        // 256 is the key length in bits, so the derived key is 32 bytes and the cipher below runs
        // as AES-256.
        val keySpec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).encoded
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read in place from bytes[16..27]. The 128 is the tag length in bits.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, bytes, SALT_SIZE, IV_SIZE))
        val start = SALT_SIZE + IV_SIZE
        return try {
            // A wrong password and a changed file both fail the tag check, so both surface as
            // InvalidPasswordException.
            String(cipher.doFinal(bytes, start, bytes.size - start), Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            throw InvalidPasswordException()
        }
    }
}
