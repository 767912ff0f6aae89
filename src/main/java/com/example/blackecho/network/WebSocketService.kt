package com.example.blackecho.network

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

class WebSocketService {
    private var webSocket: WebSocket? = null
    private val client = OkHttpClient()
    
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    
    private val _messages = MutableStateFlow<List<EncryptedMessage>>(emptyList())
    val messages: StateFlow<List<EncryptedMessage>> = _messages.asStateFlow()

    private val _onlineUsers = MutableStateFlow<List<Peer>>(emptyList())
    val onlineUsers: StateFlow<List<Peer>> = _onlineUsers.asStateFlow()
    
    // Track the current connected URL to detect changes
    private var currentUrl: String? = null
    
    // Track subscribed channels to prevent duplicates
    private val subscribedChannels = mutableSetOf<String>()

    data class Peer(val id: String, val name: String)

    sealed class ConnectionState {
        object Connected : ConnectionState()
        object Disconnected : ConnectionState()
        object Connecting : ConnectionState()
        // Not a data class: each failure is a new value, so the StateFlow emits every one of them.
        class Error(val message: String) : ConnectionState()
    }
    
    data class EncryptedMessage(
        val id: String,
        val encryptedContent: String,
        val timestamp: Long,
        val senderId: String,
        val targetId: String? = null,
        val groupId: String? = null,
        val senderName: String? = null,
        val joinPassword: String? = null
    )
    
    // Synchronized with the listener's failure and close paths, so a refused connection cannot
    // clear the field before the new socket is stored in it.
    @Synchronized
    fun connect(url: String) {
        // If already connected/connecting to the same URL, do nothing
        if (webSocket != null && currentUrl == url) {
            return
        }
        
        // Close existing connection if any
        if (webSocket != null) {
            // disconnect() also empties messages, presence and the subscribed-channel set, so
            // switching URLs starts from a blank state.
            disconnect()
        }
        
        currentUrl = url
        _connectionState.value = ConnectionState.Connecting

        val request = Request.Builder()
            .url(url)
            .build()
        
        /**
         * Listener callbacks run on an OkHttp thread. Results are published only through StateFlow
         * values, which may be set from any thread.
         */
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _connectionState.value = ConnectionState.Connected
            }
            
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    
                    // Check for Presence Update
                    if (json.has("type") && json.getString("type") == "PRESENCE") {
                        val usersArray = json.getJSONArray("users")
                        val usersList = mutableListOf<Peer>()
                        for (i in 0 until usersArray.length()) {
                            val userStr = usersArray.getString(i)
                            // Entries are "id:name" or just a name
                            if (userStr.contains(":")) {
                                // limit = 2 keeps later colons in the name: "42:Ann:x" gives id
                                // "42" and name "Ann:x".
                                val parts = userStr.split(":", limit = 2)
                                usersList.add(Peer(id = parts[0], name = parts[1]))
                            } else {
                                // An entry with no colon gets an empty id.
                                usersList.add(Peer(id = "", name = userStr))
                            }
                        }
                        Log.d("WebSocketService", "Received Presence: ${usersList.size} users")
                        // Each presence frame replaces the whole list rather than merging into it.
                        _onlineUsers.value = usersList
                        return
                    }
                    
                    // Check for Auth Success
                    if (json.has("type") && json.getString("type") == "AUTH_SUCCESS") {
                        Log.d("WebSocketService", "Authentication successful")
                        return
                    }

                    // Check for a server-reported error
                    if (json.has("type") && json.getString("type") == "ERROR") {
                        val errorMsg = json.getString("message")
                        Log.e("WebSocketService", "Server Error: $errorMsg")
                        // The socket stays open and the field is kept, so the state reads Error
                        // while frames still arrive.
                        _connectionState.value = ConnectionState.Error(errorMsg)
                        return
                    }
                    
                    // Frames without a handled type land here. A missing id, content, timestamp or
                    // senderId throws and the frame is dropped by the catch. joinPassword is never
                    // read from incoming frames.
                    val message = EncryptedMessage(
                        id = json.getString("id"),
                        encryptedContent = json.getString("encryptedContent"),
                        timestamp = json.getLong("timestamp"),
                        senderId = json.getString("senderId"),
                        targetId = if (json.has("targetId")) json.getString("targetId") else null,
                        groupId = if (json.has("groupId")) json.getString("groupId") else null,
                        senderName = if (json.has("senderName")) json.getString("senderName") else null
                    )
                    // Building a new list makes the StateFlow emit. Repeated ids are appended
                    // again. update is atomic against removeMessage on another thread.
                    _messages.update { it + message }
                } catch (e: Exception) {
                    // Malformed messages are ignored
                }
            }
            
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@WebSocketService) {
                // A late callback of a socket already replaced or closed here leaves the current one alone.
                if (this@WebSocketService.webSocket !== webSocket) return@synchronized
                _connectionState.value = ConnectionState.Error(t.message ?: "Connection failed")
                // 1000 is the normal-closure code.
                webSocket.close(1000, null)
                subscribedChannels.clear()
                this@WebSocketService.webSocket = null
                // Clear online users on disconnect
                _onlineUsers.value = emptyList()
            }
            
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@WebSocketService) {
                if (this@WebSocketService.webSocket !== webSocket) return@synchronized
                // Close code 4001, or a reason mentioning "password" in any case, is reported as
                // "Wrong password".
                if (code == 4001 || reason.contains("password", ignoreCase = true)) {
                    _connectionState.value = ConnectionState.Error("Wrong password")
                } else {
                    _connectionState.value = ConnectionState.Disconnected
                }
                // The server forgets subscriptions with the socket, so they are sent again after a reconnect.
                subscribedChannels.clear()
                this@WebSocketService.webSocket = null
                // Clear online users on disconnect
                _onlineUsers.value = emptyList()
            }
        })
    }
    
    fun disconnect() {
        webSocket?.close(1000, "Disconnecting")
        webSocket = null
        // This is set immediately. The closed socket's later callbacks are ignored.
        _connectionState.value = ConnectionState.Disconnected
        // Clear all state on disconnect
        _messages.value = emptyList()
        _onlineUsers.value = emptyList()
        // Clear subscribed channels
        subscribedChannels.clear()
    }
    
    fun sendMessage(message: EncryptedMessage) {
        val json = JSONObject().apply {
            put("id", message.id)
            put("encryptedContent", message.encryptedContent)
            put("timestamp", message.timestamp)
            put("senderId", message.senderId)
            if (message.targetId != null) put("targetId", message.targetId)
            if (message.senderName != null) put("senderName", message.senderName)
            if (message.groupId != null) put("groupId", message.groupId)
            if (message.joinPassword != null) put("joinPassword", message.joinPassword)
        }
        // Without a socket the frame is silently not sent.
        webSocket?.send(json.toString())
    }

    fun subscribeToChannel(channelId: String, userId: String) {
        // Check if already subscribed to prevent duplicates
        if (subscribedChannels.contains(channelId)) {
            Log.d("WebSocketService", "Already subscribed to channel: $channelId")
            return
        }
        
        val json = JSONObject().apply {
            put("type", "SUBSCRIBE")
            put("channelId", channelId)
            put("senderId", userId)
        }
        // The channel is recorded only when the frame is sent, so a later call retries an unsent one.
        if (webSocket?.send(json.toString()) == true) subscribedChannels.add(channelId)
        Log.d("WebSocketService", "Subscribed to channel: $channelId")
    }

    /**
     * Declares the checked exception for Java callers.
     */
    @Throws(JSONException::class)
    fun unsubscribeFromChannel(channelId: String, userId: String) {
        if (!subscribedChannels.contains(channelId)) {
            return // Not subscribed, nothing to do
        }
        
        val json = JSONObject().apply {
            put("type", "UNSUBSCRIBE")
            put("channelId", channelId)
            put("senderId", userId)
        }
        webSocket?.send(json.toString())
        subscribedChannels.remove(channelId)
        Log.d("WebSocketService", "Unsubscribed from channel: $channelId")
    }

    fun removeMessage(messageId: String) {
        // Removes every message with this id, not just the first.
        _messages.update { list -> list.filter { it.id != messageId } }
    }

}
