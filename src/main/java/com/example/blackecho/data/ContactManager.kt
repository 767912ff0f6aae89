/*
 * Stores a set of contact user IDs in a Preferences DataStore under one string-set key. The set is
 * exposed as a Flow and changed through read-modify-write edits, and a missing key reads as an
 * empty set everywhere.
 */
package com.example.blackecho.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class ContactManager(private val dataStore: DataStore<Preferences>) {

    companion object {
        private val CONTACTS_KEY = stringSetPreferencesKey("added_contacts")
    }

    val contacts: Flow<Set<String>> = dataStore.data
        .map { preferences ->
            preferences[CONTACTS_KEY] ?: emptySet()
        }

    suspend fun addContact(userId: String) {
        dataStore.edit { preferences ->
            val currentContacts = preferences[CONTACTS_KEY] ?: emptySet()
            // Set addition ignores an ID that is already present, so duplicates are never stored.
            preferences[CONTACTS_KEY] = currentContacts + userId
        }
    }

    suspend fun removeContact(userId: String) {
        dataStore.edit { preferences ->
            val currentContacts = preferences[CONTACTS_KEY] ?: emptySet()
            // Removing an ID that is absent leaves the set unchanged.
            preferences[CONTACTS_KEY] = currentContacts - userId
        }
    }

    suspend fun isContact(userId: String): Boolean {
        // first() reads one current snapshot instead of observing later changes.
        val currentContacts = dataStore.data.map { preferences ->
            preferences[CONTACTS_KEY] ?: emptySet()
        }.first()
        return currentContacts.contains(userId)
    }

    suspend fun clearAll() {
        dataStore.edit { preferences ->
            preferences.remove(CONTACTS_KEY)
        }
    }
}
