/*
 * Keeps a passphrase, given as a list of words, in encrypted shared preferences, and lets callers
 * read it back or clear it. Every public method runs on the IO dispatcher and turns any exception
 * into a false or null result instead of throwing.
 */
package com.example.blackecho.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecureStorage(private val context: Context) {
    companion object {
        private const val PREFS_NAME = "blackecho_secure_prefs"
        private const val PASSPHRASE_KEY = "encrypted_passphrase"
    }

    /**
     * The store is opened on first access, so creating the key and opening the file happen inside
     * the IO-dispatched calls rather than in the constructor.
     */
    private val encryptedPrefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    suspend fun savePassphrase(passphrase: List<String>): Boolean = withContext(Dispatchers.IO) {
        try {
            // The words are stored as one string, so ["a","b"] becomes "a|b", and getPassphrase
            // splits it back on the same separator.
            val passphraseString = passphrase.joinToString("|")
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so true means the edit was queued.
            encryptedPrefs.edit().putString(PASSPHRASE_KEY, passphraseString).apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getPassphrase(): List<String>? = withContext(Dispatchers.IO) {
        try {
            val passphraseString = encryptedPrefs.getString(PASSPHRASE_KEY, null)
            passphraseString?.split("|")?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun clearPassphrase(): Boolean = withContext(Dispatchers.IO) {
        try {
            encryptedPrefs.edit().remove(PASSPHRASE_KEY).apply()
            true
        } catch (e: Exception) {
            false
        }
    }
}
