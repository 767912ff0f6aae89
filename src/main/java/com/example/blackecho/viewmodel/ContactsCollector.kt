/*
 * Publishes the contact id set unchanged and also as a Friend list, one entry per id in the set's
 * iteration order, each with a name derived from its id.
 */
package com.example.blackecho.viewmodel

import com.example.blackecho.auth.UserIdentity

import kotlinx.coroutines.flow.FlowCollector

internal class ContactsCollector(private val viewModel: ChatViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        viewModel._addedContacts.value = value
        viewModel._friends.value = value.map { id: String ->
            ChatViewModel.Friend(
                userId = id,
                displayName = UserIdentity.funnyNameForUser(id)
            )
        }
    }
}
