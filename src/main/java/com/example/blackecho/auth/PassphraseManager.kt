package com.example.blackecho.auth

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Twelve-word passphrases over the BIP-39 English word list (shipped inside the bitcoinj-core jar).
 */
object PassphraseManager {
    private const val WORD_COUNT = 12
    private const val WORD_LIST = "/org/bitcoinj/crypto/mnemonic/wordlist/english.txt"
    // A fixed salt, so every device derives the same key from the same words.
    private val KEY_SALT = "blackecho-session-key".toByteArray(Charsets.UTF_8)
    private const val KEY_ITERATIONS = 10000
    private const val KEY_SIZE = 256

    private val words: List<String> by lazy {
        PassphraseManager::class.java.getResourceAsStream(WORD_LIST)!!
            .bufferedReader(Charsets.UTF_8).useLines { lines -> lines.map { it.trim() }.filter { it.isNotEmpty() }.toList() }
    }
    private val wordSet: Set<String> by lazy { words.toHashSet() }

    /** Twelve different words, so each one's place in the list is its number. */
    fun generatePassphrase(): List<String> = words.shuffled(SecureRandom()).take(WORD_COUNT)

    fun validatePassphrase(passphrase: List<String>): Boolean =
        passphrase.size == WORD_COUNT && passphrase.all { it in wordSet }

    /** The same words always give the same id: the first 16 hex digits of their SHA-256. */
    fun generateUserId(passphrase: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(passphrase.joinToString(" ").toByteArray(Charsets.UTF_8))
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /** PBKDF2 over the words with a fixed salt: one password gives one AES-256 key on every device. */
    fun deriveKeyFromPassphrase(passphrase: List<String>): SecretKey {
        val spec = PBEKeySpec(passphrase.joinToString(" ").toCharArray(), KEY_SALT, KEY_ITERATIONS, KEY_SIZE)
        val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }
}
