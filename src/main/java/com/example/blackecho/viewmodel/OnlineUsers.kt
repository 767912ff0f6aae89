/*
 * Builds the sorted online-name list as the union of server peer names, senders of messages from
 * the last ten minutes, and the own name when connected. Blanks are dropped, and the set removes
 * duplicates.
 */
package com.example.blackecho.viewmodel

import com.example.blackecho.data.ChatMessage
import com.example.blackecho.network.WebSocketService

internal fun onlineUsers(
    fromServer: List<WebSocketService.Peer>,
    msgs: List<ChatMessage>,
    connected: Boolean,
    name: String
): List<String> {
    val reachableNames = fromServer.map { it.name }.toMutableSet()
    val activeWindow = 10 * 60 * 1000L
    val now = System.currentTimeMillis()
    // With activeWindow at 600000 ms, a message 11 minutes old is ignored.
    msgs.filter { now - it.timestamp < activeWindow }.forEach { msg ->
        msg.senderDisplayName?.takeIf { it.isNotBlank() }?.let { reachableNames.add(it) }
    }
    if (connected && name.isNotBlank()) reachableNames.add(name)
    return reachableNames.filter { it.isNotBlank() }.sorted()
}
