/*
 * Turns each socket state into view-model updates. On Connected it sets the connected flag and
 * status, then registers presence and drains the outbox, in that order. On Disconnected or Error
 * it clears the connected and join-password flags and may schedule a reconnect. A reconnect
 * suspends inside emit, so the next state is not handled until the wait ends. userWantsConnection
 * is the shared switch: it allows retries, and once a password error clears it, it stops them.
 */
package com.example.blackecho.viewmodel

import com.example.blackecho.network.WebSocketService

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// ─────────────────────────────────────────────────────────────────────────
//  Connection lifecycle
//
//  On connect we register presence and drain the outbox. On error or
//  disconnect with userWantsConnection we retry after a short backoff. A
//  password error stops reconnecting.
// ─────────────────────────────────────────────────────────────────────────

internal class ConnectionMonitor(private val viewModel: ChatViewModel) : FlowCollector<WebSocketService.ConnectionState> {
    override suspend fun emit(value: WebSocketService.ConnectionState) {
                when (value) {
                    is WebSocketService.ConnectionState.Connected -> {
                        viewModel._isConnected.value = true
                        viewModel._connectionStatus.value = "CONNECTED"
                        // Both calls run only after the flags above are set, so they see the view
                        // model as connected.
                        viewModel.registerPresence()
                        viewModel.drainOutbox()
                    }
                    is WebSocketService.ConnectionState.Disconnected -> {
                        viewModel._isConnected.value = false
                        // Cleared on every drop, so the flag is false again before the next
                        // connect() runs.
                        viewModel.hasSentJoinPassword = false
                        if (viewModel.userWantsConnection) {
                            viewModel._connectionStatus.value = "RECONNECTING..."
                            // Waits 7000 ms. userWantsConnection is checked again afterwards
                            // because the user may have disconnected during the wait, and then no
                            // reconnect happens.
                            delay(5000 + 2000)
                            if (viewModel.userWantsConnection) viewModel.connect()
                        } else {
                            viewModel._connectionStatus.value = "DISCONNECTED"
                        }
                    }
                    is WebSocketService.ConnectionState.Error -> {
                        viewModel._isConnected.value = false
                        viewModel.hasSentJoinPassword = false
                        // A null message becomes empty text, which never matches the password
                        // check and falls through to the retry branches.
                        val errorMsg = value.message ?: ""
                        val isPasswordError = errorMsg.contains("password", ignoreCase = true) || 
                                             errorMsg.contains("Invalid join password", ignoreCase = true)
                        
                        if (isPasswordError) {
                            viewModel._connectionError.value = "Wrong password. Please check and try again."
                            // Clearing the switch makes the retry branches skip reconnecting.
                            viewModel.userWantsConnection = false
                            viewModel._connectionStatus.value = "DISCONNECTED"
                        } else if (viewModel.userWantsConnection) {
                            viewModel._connectionStatus.value = "RECONNECTING..."
                            delay(5000 + 2000)
                            if (viewModel.userWantsConnection) viewModel.connect()
                        } else {
                            viewModel._connectionStatus.value = "DISCONNECTED"
                        }
                    }
                    else -> {}
                }
    }
}
