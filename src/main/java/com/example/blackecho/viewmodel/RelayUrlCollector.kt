/*
 * Stores a new relay URL and reconnects if the user wants a connection; an emitted URL equal to
 * the current one does nothing.
 */
package com.example.blackecho.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class RelayUrlCollector(private val viewModel: ChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (viewModel.currentRelayUrl != value) {
            viewModel.currentRelayUrl = value
            if (viewModel.userWantsConnection) {
                viewModel.connect()
            }
        }
    }
}
