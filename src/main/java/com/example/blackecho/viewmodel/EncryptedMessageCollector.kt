/*
 * Processes each batch of relay packets one by one. Packets whose id is already in the message
 * list are skipped, and read receipts update the message they point to. Other packets are
 * decrypted with the session key, filtered, unpacked from JSON when possible and appended. Every
 * step reads and replaces the shared _messages list, so a message appended earlier in the batch is
 * seen by later checks. An exception in one packet is logged, and the rest of the batch still
 * runs.
 */
package com.example.blackecho.viewmodel

import android.util.Log

import com.example.blackecho.crypto.EncryptionService
import com.example.blackecho.data.ChatMessage
import com.example.blackecho.network.WebSocketService

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────
//  Incoming relay messages — decrypt, handle read receipts, store new ones.
// ─────────────────────────────────────────────────────────────────────────

internal class EncryptedMessageCollector(private val viewModel: ChatViewModel) :
    FlowCollector<List<WebSocketService.EncryptedMessage>> {
    override suspend fun emit(value: List<WebSocketService.EncryptedMessage>) {
                value.forEach { msg ->
                    // Skip messages that were already processed
                    if (viewModel._messages.value.any { it.id == msg.id }) return@forEach
                    try {
                        // Read receipts are encrypted like messages: only one made with the
                        // session key marks the matching message as read.
                        if (msg.id.startsWith("READ_")) {
                            // A decrypt failure or a missing messageId or readerName throws and is
                            // caught by the outer handler, which logs it and moves on.
                            val json = JSONObject(EncryptionService.decrypt(msg.encryptedContent, viewModel.encryptionKey))
                            val messageId = json.getString("messageId")
                            val readerName = json.getString("readerName")

                            // Read receipts are never stored in _messages, so the id check above
                            // never skips them.
                            val currentList = viewModel._messages.value
                            val updatedList = currentList.map { m ->
                                if (m.id == messageId) {
                                    m.copy(
                                        readers = m.readers + readerName,
                                        expirationStartTimestamp = m.expirationStartTimestamp ?: System.currentTimeMillis(),
                                        // The sender's own copy now counts as read.
                                        isRead = m.isRead || m.isOwnMessage,
                                        readTimestamp = m.readTimestamp ?: System.currentTimeMillis().takeIf { m.isOwnMessage }
                                    )
                                } else m
                            }
                            viewModel._messages.value = updatedList
                            return@forEach
                        }

                        val decrypted = try {
                            EncryptionService.decrypt(msg.encryptedContent, viewModel.encryptionKey)
                        } catch (e: Exception) {
                            Log.e("ChatViewModel", "Decryption failed for packet ${msg.id} - ignoring", e)
                            return@forEach
                        }
                        // Own echoes are dropped only after decryption, so an undecryptable own
                        // packet is still logged as a failure.
                        if (msg.senderId == viewModel.userId) return@forEach
                        // Registration packets never reach the message list.
                        if (msg.id.startsWith("REG_")) return@forEach

                        var displayContent = decrypted
                        var actualSenderName = msg.senderName ?: "Ghost"
                        var audioEnvelope: String? = null
                        try {
                            // Only the keys present override the defaults. A JSON object without
                            // text shows its whole decrypted string, and a non-JSON body is shown
                            // raw.
                            val json = JSONObject(decrypted)
                            val type = json.optString("type")
                            if (type == "PRESENCE" || type == "REGISTRATION") return@forEach
                            // Read receipts are handled separately above
                            if (type == "READ_RECEIPT") return@forEach
                            if (json.has("text")) displayContent = json.getString("text")
                            if (json.has("senderName")) actualSenderName = json.getString("senderName")
                            if (json.has("audioContent")) audioEnvelope = json.getString("audioContent")
                        } catch (e: Exception) {
                            // Not JSON: the raw decrypted text is shown
                            displayContent = decrypted
                        }

                        // A blank sender name, whether from the packet or the JSON, falls back to
                        // Ghost.
                        actualSenderName = actualSenderName.ifBlank { "Ghost" }

                        val message = ChatMessage(
                            id = msg.id,
                            content = displayContent,
                            timestamp = msg.timestamp,
                            senderId = msg.senderId,
                            senderDisplayName = actualSenderName,
                            isOwnMessage = msg.senderId == viewModel.userId,
                            channelId = if (msg.targetId == viewModel.userId) msg.senderId else (msg.groupId ?: "GLOBAL"),
                            audioContent = audioEnvelope
                        )

                        if (viewModel._messages.value.none { it.id == message.id }) {
                            viewModel._messages.value = viewModel._messages.value + message
                        }
                    } catch (e: Exception) {
                        Log.e("ChatViewModel", "Failed to process message", e)
                    }
                }
    }
}
