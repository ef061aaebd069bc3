/*
 * Decrypts a Base64 string laid out as a 12-byte IV followed by AES-GCM ciphertext and its 128-bit
 * tag. The key is the SHA-256 hash of the passphrase, and the result is the UTF-8 text, or null on
 * any failure.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

object ManifestCrypto {
    private const val TAG = "MANIFEST_TN"
    private const val IV_LENGTH = 12
    private const val TAG_LENGTH_BITS = 128
    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    fun decrypt(encrypted: String, passphrase: String): String? {
        Log.d(TAG, "Decrypting manifest (${encrypted.length} chars)")

        try {
            val cipherBytes = Base64.decode(encrypted.trim(), Base64.DEFAULT)
            Log.d(TAG, "Base64 decoded: ${cipherBytes.size} bytes (iv=$IV_LENGTH + ciphertext=${cipherBytes.size - IV_LENGTH})")

            // Requires at least IV plus tag, 28 bytes. For example, 40 decoded bytes give a
            // 12-byte IV and 28 further bytes whose last 16 are the tag, leaving 12 bytes of
            // plaintext.
            if (cipherBytes.size < IV_LENGTH + (TAG_LENGTH_BITS / 8)) {
                Log.e(TAG, "Ciphertext too short: ${cipherBytes.size} bytes")
                return null
            }

            val digest = MessageDigest.getInstance("SHA-256")
            val keyBytes = digest.digest(passphrase.toByteArray(Charsets.UTF_8))
            val secretKey = SecretKeySpec(keyBytes, ALGORITHM)

            val iv = cipherBytes.copyOfRange(0, IV_LENGTH)
            val ciphertext = cipherBytes.copyOfRange(IV_LENGTH, cipherBytes.size)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH_BITS, iv))
            // doFinal verifies the tag, so a wrong passphrase or altered data throws, and the
            // catch below turns that into null.
            val decrypted = cipher.doFinal(ciphertext)

            val result = String(decrypted, Charsets.UTF_8)
            Log.d(TAG, "Decryption OK: ${result.length} chars")
            return result
        } catch (e: Exception) {
            Log.e(TAG, "Decryption failed: ${e.message}")
            return null
        }
    }
}
