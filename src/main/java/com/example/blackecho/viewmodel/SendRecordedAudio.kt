/*
 * Reads a recorded audio file, stores it as Base64 in a JSON payload, encrypts it with the view
 * model's key, and then sends it over the socket or queues it in the outbox when offline. It then
 * appends a local copy to the message list and deletes the file, and any exception is logged and
 * ends the remaining steps.
 */
package com.example.blackecho.viewmodel

import android.util.Base64
import android.util.Log

import com.example.blackecho.crypto.EncryptionService
import com.example.blackecho.data.ChatMessage
import com.example.blackecho.network.WebSocketService

import java.io.File
import java.util.UUID

import kotlinx.coroutines.flow.update

import org.json.JSONObject

// Body of the coroutine launched by stopRecordingAndSend: encrypts the recorded clip and sends it to the current channel.
internal fun ChatViewModel.sendRecordedAudio(file: File) {
    try {
        val bytes = file.readBytes()
        // NO_WRAP keeps the Base64 text free of line breaks, so it fits in one JSON string value.
        val base64Audio = Base64.encodeToString(bytes, Base64.NO_WRAP)
        
        val payloadJson = JSONObject().apply {
            put("text", "[VOICE MESSAGE]")
            put("senderName", _displayName.value)
            put("audioContent", base64Audio)
        }

        val ciphertext = EncryptionService.encrypt(payloadJson.toString(), encryptionKey)
        val messageId = UUID.randomUUID().toString()
        // A selected peer wins over a group: groupId is set only when no peer is selected, so peer
        // "p1" with group "g1" sends to "p1" with a null groupId.
        val msg = WebSocketService.EncryptedMessage(
            messageId,
            ciphertext,
            System.currentTimeMillis(),
            userId,
            _selectedPeerId.value,
            groupId = if (_selectedPeerId.value == null) _selectedGroupId.value else null,
            senderName = _displayName.value
        )
        // When offline, the message is added to the outbox instead of being dropped.
        if (_isConnected.value) webSocketService.sendMessage(msg) else outbox.update { it + msg }

        // With no peer or group selected, the local copy is filed under "GLOBAL".
        val currentChannel = _selectedPeerId.value ?: _selectedGroupId.value ?: "GLOBAL"
        // The local copy reuses messageId, but it reads the clock again, so its timestamp may
        // differ slightly from the one that was sent.
        val outgoing = ChatMessage(
            id = messageId,
            content = "[VOICE MESSAGE]",
            timestamp = System.currentTimeMillis(),
            senderId = userId,
            isOwnMessage = true,
            channelId = currentChannel,
            channelName = currentChannelName(),
            audioContent = base64Audio
        )
        _messages.value = _messages.value + outgoing

        // Cleanup output file
        file.delete()
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to send audio", e)
    }
}
