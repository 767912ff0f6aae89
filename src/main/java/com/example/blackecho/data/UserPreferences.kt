/*
 * Keeps the user's name, id, voice preset, login flag and relay address in a Preferences
 * DataStore, and exposes each one as a Flow that emits again whenever the store changes. Each save
 * function is a suspend call that edits one key, while clear empties the whole store.
 */
package com.example.blackecho.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferences(private val dataStore: DataStore<Preferences>) {

    companion object {
        private val USERNAME_KEY = stringPreferencesKey("username")
        private val USER_ID_KEY = stringPreferencesKey("user_id")
        private val VOICE_PRESET_KEY = stringPreferencesKey("voice_preset")
        /**
         * The login flag is stored as a string key, not a boolean one.
         */
        private val IS_LOGGED_IN_KEY = stringPreferencesKey("is_logged_in")
        private val RELAY_URL_KEY = stringPreferencesKey("relay_url")
        /** JVM system property that points every default relay address at another relay. */
        const val RELAY_URL_PROPERTY = "blackecho.relay.url"
    }

    /**
     * Emits null until saveUsername runs, and again after clear.
     */
    val username: Flow<String?> = dataStore.data.map { it[USERNAME_KEY] }
    val userId: Flow<String?> = dataStore.data.map { it[USER_ID_KEY] }
    val voicePreset: Flow<String?> = dataStore.data.map { it[VOICE_PRESET_KEY] }
    /**
     * Only the exact string "true" counts, so a missing key reads as false.
     */
    val isLoggedIn: Flow<Boolean> = dataStore.data.map { it[IS_LOGGED_IN_KEY] == "true" }
    /**
     * Falls back to the relay setting or this address until a URL is saved, and again after clear.
     */
    val relayUrl: Flow<String> = dataStore.data.map { it[RELAY_URL_KEY] ?: System.getProperty(RELAY_URL_PROPERTY) ?: "ws://10.0.2.2:8080" }

    suspend fun saveUsername(name: String) {
        dataStore.edit { it[USERNAME_KEY] = name }
    }

    suspend fun saveUserId(userId: String) {
        dataStore.edit { it[USER_ID_KEY] = userId }
    }

    suspend fun saveVoicePreset(preset: String) {
        dataStore.edit { it[VOICE_PRESET_KEY] = preset }
    }

    suspend fun saveRelayUrl(url: String) {
        dataStore.edit { it[RELAY_URL_KEY] = url }
    }

    suspend fun setLoggedIn(loggedIn: Boolean) {
        // Writes the same strings that isLoggedIn compares against.
        dataStore.edit { it[IS_LOGGED_IN_KEY] = if (loggedIn) "true" else "false" }
    }

    suspend fun clear() {
        // Removes every key in one edit, including the saved relay URL and voice preset.
        dataStore.edit { it.clear() }
    }
}
