/*
 * Maps each socket state to a status string and the connected flag, logs errors, and refreshes the
 * status message after every state, including states that no branch matches. It never reconnects;
 * it only labels the state.
 */
package com.example.blackecho.viewmodel

import android.util.Log

import com.example.blackecho.network.WebSocketService

import kotlinx.coroutines.flow.FlowCollector

// Mirrors the relay socket state into the connection status shown in the UI.
internal class ConnectionStateCollector(private val viewModel: ChatViewModel) :
    FlowCollector<WebSocketService.ConnectionState> {
    override suspend fun emit(value: WebSocketService.ConnectionState) {
                when (value) {
                    is WebSocketService.ConnectionState.Connected -> {
                        viewModel._connectionStatus.value = "CONNECTED"
                        viewModel._isConnected.value = true
                    }
                    is WebSocketService.ConnectionState.Connecting -> {
                        viewModel._connectionStatus.value = "CONNECTING..."
                    }
                    is WebSocketService.ConnectionState.Disconnected -> {
                        viewModel._connectionStatus.value = "DISCONNECTED"
                        viewModel._isConnected.value = false
                    }
                    is WebSocketService.ConnectionState.Error -> {
                        // A null message becomes UNKNOWN ERROR, which matches neither the password
                        // check nor the refused check, so the status ends as FAILED.
                        val errorMsg = value.message ?: "UNKNOWN ERROR"
                        if (errorMsg.contains("password", ignoreCase = true) ||
                            errorMsg.contains("Invalid join password", ignoreCase = true)
                        ) {
                            viewModel._connectionError.value = "Wrong password. Please check and try again."
                            viewModel._connectionStatus.value = "DISCONNECTED"
                        } else {
                            // The refused check is case-sensitive: "Connection refused" gives
                            // REFUSED, while "connection refused" gives FAILED.
                            viewModel._connectionStatus.value = if (errorMsg.contains("Connection refused")) {
                                "REFUSED"
                            } else {
                                "FAILED"
                            }
                        }
                        // The connected flag is cleared on every error, whether or not it is a
                        // password error.
                        viewModel._isConnected.value = false
                        Log.e("ChatViewModel", "WebSocket Error: $errorMsg")
                    }
                }
                // The status line follows the connection.
                viewModel.updateStatusMessage()
    }
}
