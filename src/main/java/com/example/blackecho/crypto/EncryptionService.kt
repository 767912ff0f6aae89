/*
 * Encrypts strings with AES-256-GCM and appends an HMAC-SHA512 over the IV and ciphertext, both
 * keyed by the same SecretKey. encrypt emits Base64 of the IV, then the GCM output, then the HMAC.
 * decrypt splits that layout, checks the HMAC, then decrypts. keyToString and keyFromString carry
 * the key as Base64 text.
 */
package com.example.blackecho.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptionService {
    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val HMAC_ALGORITHM = "HmacSHA512"
    /**
     * Tag and IV lengths are in bytes; the tag is passed to GCMParameterSpec in bits.
     */
    private const val GCM_TAG_LENGTH = 16
    private const val GCM_IV_LENGTH = 12
    private const val KEY_SIZE = 256

    fun generateKey(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(ALGORITHM)
        keyGenerator.init(KEY_SIZE, SecureRandom())
        return keyGenerator.generateKey()
    }

    fun encrypt(plaintext: String, key: SecretKey): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val iv = ByteArray(GCM_IV_LENGTH)
        // Each call gets a fresh random IV, stored in front of the ciphertext so that decrypt can
        // recover it.
        SecureRandom().nextBytes(iv)
        val spec = GCMParameterSpec(GCM_TAG_LENGTH * 8, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)
        
        // GCM output is the plaintext length plus the 16-byte tag: "hi" gives 18 bytes, 30 with
        // the IV, 94 after the 64-byte HMAC, and 128 Base64 characters.
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val ivAndCiphertext = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, ivAndCiphertext, 0, iv.size)
        System.arraycopy(ciphertext, 0, ivAndCiphertext, iv.size, ciphertext.size)

        // GENERATE HMAC SIGNATURE FOR INTEGRITY
        val hmac = Mac.getInstance(HMAC_ALGORITHM)
        hmac.init(key)
        val signature = hmac.doFinal(ivAndCiphertext)

        val finalData = ByteArray(ivAndCiphertext.size + signature.size)
        System.arraycopy(ivAndCiphertext, 0, finalData, 0, ivAndCiphertext.size)
        System.arraycopy(signature, 0, finalData, ivAndCiphertext.size, signature.size)
        
        return Base64.encodeToString(finalData, Base64.NO_WRAP)
    }

    fun decrypt(encryptedData: String, key: SecretKey): String {
        val combined = Base64.decode(encryptedData, Base64.NO_WRAP)
        
        // VERIFY HMAC-SHA512 (64 bytes)
        val hmac = Mac.getInstance(HMAC_ALGORITHM)
        val sigLen = hmac.macLength 
        val contentLen = combined.size - sigLen
        // Input under 76 bytes (64 for the HMAC plus 12 for the IV) is rejected before the key is
        // used.
        if (contentLen < GCM_IV_LENGTH) throw IllegalArgumentException("Invalid data length")
        
        val ivAndCiphertext = ByteArray(contentLen)
        val receivedSignature = ByteArray(sigLen)
        System.arraycopy(combined, 0, ivAndCiphertext, 0, contentLen)
        System.arraycopy(combined, contentLen, receivedSignature, 0, sigLen)

        hmac.init(key)
        val calculatedSignature = hmac.doFinal(ivAndCiphertext)
        
        // The HMAC is checked before the cipher runs, so altered data fails with
        // SecurityException; GCM's doFinal then checks its own tag as well.
        if (!MessageDigest.isEqual(receivedSignature, calculatedSignature)) {
            throw SecurityException("HMAC-SHA512 Integrity Check Failed")
        }

        val iv = ByteArray(GCM_IV_LENGTH)
        val ciphertext = ByteArray(contentLen - GCM_IV_LENGTH)
        System.arraycopy(ivAndCiphertext, 0, iv, 0, GCM_IV_LENGTH)
        System.arraycopy(ivAndCiphertext, GCM_IV_LENGTH, ciphertext, 0, ciphertext.size)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_LENGTH * 8, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        
        val decryptedBytes = cipher.doFinal(ciphertext)
        return String(decryptedBytes, Charsets.UTF_8)
    }

    fun keyToString(key: SecretKey): String {
        return Base64.encodeToString(key.encoded, Base64.NO_WRAP)
    }

    /**
     * Inverse of keyToString: the decoded bytes become an AES SecretKeySpec as they are.
     */
    fun keyFromString(keyString: String): SecretKey {
        val keyBytes = Base64.decode(keyString, Base64.NO_WRAP)
        return SecretKeySpec(keyBytes, ALGORITHM)
    }
}
