/*
 * Runs a WebSocket relay that sends JSON text frames from one peer to a single registered ID or to
 * every other peer, and sends binary frames to every other peer. A text frame may register a
 * sender ID and a display name, and these fill the maps that direct routing and the presence list
 * read. Presence is a sorted list of "id:name" entries. It goes to each new connection, to
 * everyone when a peer closes or a named and registered peer sends a frame, and to everyone every
 * 15 seconds from a timer. The maps are concurrent because server callbacks and the timer thread
 * both use them.
 */
package com.example.blackecho.network

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class RelayServer(
    port: Int,
    private val maxConnections: Int = Int.MAX_VALUE,
    private val tempDir: java.io.File? = null
) : WebSocketServer(InetSocketAddress("0.0.0.0", port)) {

    /**
     * Holds the connections accepted past the capacity check; its size is what maxConnections
     * limits, and every broadcast loops over it.
     */
    private val clients = ConcurrentHashMap.newKeySet<WebSocket>()
    /**
     * Maps a sender ID to its latest connection and is read only when delivering direct messages.
     */
    private val clientMap = ConcurrentHashMap<String, WebSocket>()
    /**
     * Reverse of clientMap; a connection can appear in presence only once it has an entry here.
     */
    private val connToIdMap = ConcurrentHashMap<WebSocket, String>()
    /**
     * An empty string means the connection has not claimed a name yet, which keeps it out of
     * presence.
     */
    private val userMap = ConcurrentHashMap<WebSocket, String>() // Track usernames
    /**
     * A daemon timer, so its thread does not keep the process alive; it is scheduled in onStart
     * and cancelled in stop.
     */
    private val presenceTimer = Timer(true)

    companion object {
        private const val TAG = "RelayServer"
    }

    /**
     * Only peers with both a non-blank name and an ID are listed, so a connection with ID "a1" and
     * name "Ann" appears as "a1:Ann"; sorting keeps the order the same from one broadcast to the
     * next.
     */
    private fun broadcastPresence() {
        val onlineUsers = userMap.entries
            .filter { it.value.isNotBlank() }
            .mapNotNull { (conn, name) ->
                val id = connToIdMap[conn]
                if (id != null) "$id:$name" else null
            }
            .sorted()
            
        val presenceMessage = JSONObject().apply {
            put("type", "PRESENCE")
            put("users", JSONArray(onlineUsers))
            put("count", onlineUsers.size)
        }
        val msg = presenceMessage.toString()
        android.util.Log.d(TAG, "Broadcasting presence to ${clients.size} clients. Users online: $onlineUsers")
        
        // Send only to clients that are still open
        for (client in clients) {
            if (client.isOpen) {
                try {
                    // A failed send is only logged, so one broken peer does not stop delivery to
                    // the rest.
                    client.send(msg)
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Failed to send presence to ${client.remoteSocketAddress}")
                }
            }
        }
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // With maxConnections 3 and three connections held, a fourth is closed here and never
        // enters any map, so removing it later changes nothing.
        if (clients.size >= maxConnections) {
            android.util.Log.w(TAG, "Connection rejected: Max connections ($maxConnections) reached")
            conn.close(CloseFrame.NORMAL, "Server full (Max $maxConnections peers)")
            return
        }
        clients.add(conn)
        userMap[conn] = "" // Initialize username as empty
        
        // Sync up new client with current presence immediately
        val onlineUsers = userMap.entries
            .filter { it.value.isNotBlank() }
            .mapNotNull { (uConn, name) ->
                val id = connToIdMap[uConn]
                if (id != null) "$id:$name" else null
            }
            .sorted()
        // The newcomer has no name or ID yet, so it is not in this snapshot; other peers see it
        // once it has both.
        val presenceMsg = JSONObject().apply {
            put("type", "PRESENCE")
            put("users", JSONArray(onlineUsers))
            put("count", onlineUsers.size)
        }
        try {
            conn.send(presenceMsg.toString())
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to send initial presence", e)
        }
        
        android.util.Log.d(TAG, "New connection: ${conn.remoteSocketAddress}. Total: ${clients.size}/$maxConnections")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        clients.remove(conn)
        userMap.remove(conn)
        // Entries are removed by connection. So when an old session replaced by a new one with the
        // same ID closes, that ID already points to the new connection and keeps its entry.
        connToIdMap.remove(conn)
        // Also remove from clientMap if this was the registered conn
        clientMap.entries.removeIf { it.value == conn }
        android.util.Log.d(TAG, "Connection closed: ${conn.remoteSocketAddress}")
        broadcastPresence()
    }

    override fun onMessage(conn: WebSocket, message: String) {
        android.util.Log.d(TAG, "Received message: $message")
        try {
            val json = JSONObject(message)
            
            // Handle registration/identity
            if (json.has("senderId")) {
                val clientId = json.getString("senderId")
                // Avoid redundant operations if already registered
                if (connToIdMap[conn] != clientId) {
                    // Collision detection: if someone else has this ID, the new one wins
                    val existing = clientMap[clientId]
                    if (existing != null && existing != conn && existing.isOpen) {
                        android.util.Log.d(TAG, "Identity collision for $clientId. Closing old connection.")
                        existing.close(CloseFrame.NORMAL, "Superseded by new session")
                    }
                    // The ID is moved to this connection even when the old one is still closing,
                    // so direct messages reach the newest session.
                    clientMap[clientId] = conn
                    connToIdMap[conn] = clientId
                }
            }
            
            // Handle username and track presence
            if (json.has("senderName")) {
                // Spaces are trimmed first, so " Ann " and "Ann" count as the same name.
                val username = json.getString("senderName").trim()
                // Names held by closed connections do not count as taken, so a name can be reused
                // once its holder's socket is no longer open.
                if (username.isNotEmpty()) {
                    // Check for username collision (exclude self)
                    val isDuplicate = userMap.entries.any { it.value == username && it.key != conn && it.key.isOpen }
                    // A taken name is silently ignored; the frame itself is still routed.
                    // Only update if the name actually changed
                    if (!isDuplicate && userMap[conn] != username) {
                        userMap[conn] = username
                    }
                }
            }
            
            // Check message types
            val messageId = json.optString("id")
            // optString gives an empty string when "id" is missing, so such frames are classed
            // only by their "type" field.
            val isRegistration = messageId.startsWith("REG_") || json.optString("type") == "REGISTRATION"
            val isReadReceipt = messageId.startsWith("READ_") || json.optString("type") == "READ_RECEIPT"
            
            // Broadcast presence once this connection has both a name and an ID
            val hasName = userMap[conn]?.isNotBlank() == true
            val hasId = connToIdMap[conn] != null
            // This runs after every frame from a named and registered peer, not just the first, so
            // each chat message also sends presence to all clients.
            if (hasName && hasId) {
                broadcastPresence()
            }
            
            // Skip broadcasting internal protocol messages
            if (isRegistration) {
                // Registration frames have already updated the maps above before they are dropped
                // here.
                return
            }
            
            // Always broadcast read receipts
            if (isReadReceipt) {
                // Read receipts go to every other client even when they carry a targetId.
                broadcastMessage(message, conn)
                return
            }
            
            // Route messages
            if (json.has("targetId") && !json.isNull("targetId")) {
                val targetId = json.getString("targetId")
                // An unknown or closed target is logged and the frame is dropped; the sender gets
                // no notice.
                routeDirectMessage(message, targetId, conn)
            } else {
                // Broadcast to everyone
                broadcastMessage(message, conn)
            }
        } catch (e: Exception) {
            // Bad JSON or a wrong field type ends processing, so the frame is neither routed nor
            // broadcast.
            android.util.Log.e(TAG, "Failed to parse/route message", e)
        }
    }

    override fun stop(timeout: Int, closeMessage: String) {
        // The presence timer ends with the server.
        presenceTimer.cancel()
        super.stop(timeout, closeMessage)
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        // Binary frames are not parsed, so they cannot be sent as direct messages or held back as
        // registrations.
        broadcastMessage(message, conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        android.util.Log.e(TAG, "Error", ex)
    }

    override fun onStart() {
        android.util.Log.i(TAG, "Relay Server started on port $port")
        
        // PROACTIVE HEALTH CHECKS: Detect stale connections
        connectionLostTimeout = 20 // Seconds
        
        // Re-broadcast presence every 15 seconds
        presenceTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    broadcastPresence()
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Periodic presence broadcast failed", e)
                }
            }
        }, 15000, 15000)
        
        // Initialize and verify local storage if tempDir was provided
        tempDir?.let { dir ->
            try {
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                
                // Write and delete a test file
                val testFile = java.io.File(dir, "relay_test.tmp")
                // Writing and then deleting a file shows that the directory is writable; nothing
                // else here uses tempDir.
                testFile.writeText("Relay Storage Verification")
                testFile.delete()
                
                android.util.Log.d(TAG, "Temporary file storage verified at ${dir.absolutePath}")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to initialize temporary storage", e)
                // Not rethrown, so the server keeps running
            }
        }
    }

    private fun routeDirectMessage(message: String, targetId: String, sender: WebSocket) {
        // Delivery depends only on which connection the ID currently maps to in clientMap.
        val targetConn = clientMap[targetId]
        if (targetConn != null && targetConn.isOpen) {
            try {
                targetConn.send(message)
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to send DM to $targetId", e)
            }
        } else {
            android.util.Log.w(TAG, "Target $targetId not found for DM")
        }
    }

    /**
     * The sender is skipped, so peers do not get their own frames back.
     */
    private fun broadcastMessage(message: String, sender: WebSocket) {
        for (client in clients) {
            if (client != sender && client.isOpen) {
                try {
                    client.send(message)
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Failed to broadcast to ${client.remoteSocketAddress}", e)
                }
            }
        }
    }

    /**
     * Same fan-out as the text version, for binary frames.
     */
    private fun broadcastMessage(message: ByteBuffer, sender: WebSocket) {
        for (client in clients) {
            if (client != sender && client.isOpen) {
                try {
                    client.send(message)
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Failed to broadcast binary to ${client.remoteSocketAddress}", e)
                }
            }
        }
    }
}

/** Starts the relay on the port given as the first argument. */
fun main(args: Array<String>) {
    // The port comes from the first argument, and the server runs with no connection limit and no
    // temp directory.
    RelayServer(args[0].toInt()).start()
}
