/*
 * Backs the chat screen. It keeps messages, groups, the selected channel and connection state in
 * StateFlows, and reaches the relay through a WebSocketService it owns. Outgoing text and read
 * receipts are encrypted with encryptionKey before they are sent. Connection changes, incoming
 * messages, contacts and the relay URL arrive through collector objects started at construction,
 * each of which is given this ViewModel. The public message list is derived by combining the raw
 * list with the current peer or group selection, so switching channels re-filters without touching
 * stored messages. Loops for auto-delete, presence and diagnostics run in viewModelScope until it
 * is cancelled.
 */
package com.example.blackecho.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.blackecho.audio.AudioRecorder
import com.example.blackecho.auth.PassphraseManager
import com.example.blackecho.auth.UserIdentity
import com.example.blackecho.crypto.EncryptionService
import com.example.blackecho.data.ChatMessage
import com.example.blackecho.data.ContactManager
import com.example.blackecho.data.UserPreferences
import com.example.blackecho.network.WebSocketService
import java.util.UUID
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Only context is required. With contactManager null, contact loading, adding and removing do
 * nothing. With userPreferences null, no relay-URL collector is started.
 */
class ChatViewModel(
    private val context: Context,
    private val passphrase: List<String> = emptyList(),
    private val contactManager: ContactManager? = null,
    private val userPreferences: UserPreferences? = null,
    private val activeUserId: String? = null,
    private val activeUsername: String = "Ghost",
    private val sessionPassphrase: String? = null
) : ViewModel() {
    internal val webSocketService = WebSocketService()
    private val audioRecorder = AudioRecorder(context)
    private var currentAudioFile: java.io.File? = null
    /**
     * Starts from a JVM system property when one is set, and otherwise from the fixed default.
     * connect() reads it at call time, so a change only affects the next connect.
     */
    internal var currentRelayUrl = System.getProperty(UserPreferences.RELAY_URL_PROPERTY) ?: "wss://relay.example"
    /**
     * Records whether the user asked to be online, separately from the live socket state in
     * _isConnected. connect sets it to true and disconnect sets it to false.
     */
    internal var userWantsConnection = false
    private var autoDeleteJob: Job? = null
    private var presenceJob: Job? = null
    private var connectionMonitorJob: Job? = null

    // Use the active profile's userId if given, otherwise a random short id.
    val userId: String = activeUserId ?: UUID.randomUUID().toString().take(8)
    
    /**
     * With a session passphrase, the key comes from its space-separated words, so every instance
     * given the same passphrase derives the same key. If derivation throws, a random key is used
     * instead, and peers cannot reproduce it.
     */
    internal var encryptionKey: SecretKey = if (!sessionPassphrase.isNullOrBlank()) {
        try { PassphraseManager.deriveKeyFromPassphrase(sessionPassphrase.split(" ")) } catch (_: Exception) { EncryptionService.generateKey() }
    } else {
        // Without a session password this instance keeps a random key of its own: nobody else can derive it.
        EncryptionService.generateKey()
    }
    
    /**
     * Makes the join value go out in only one registration packet per connect(). connect resets it
     * to false.
     */
    internal var hasSentJoinPassword = false

    internal val _displayName = MutableStateFlow(activeUsername)
    val displayName: StateFlow<String> = _displayName.asStateFlow()

    /**
     * Raw list of messages across all channels; messages is a filtered view of it. Auto-delete,
     * disconnect and removeContact rewrite this list wholesale.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    
    data class Group(val id: String, val name: String, val members: List<String>)
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    internal val _selectedGroupId = MutableStateFlow<String?>(null)
    val selectedGroupId: StateFlow<String?> = _selectedGroupId.asStateFlow()

    internal val _selectedPeerId = MutableStateFlow<String?>(null)
    val selectedPeerId: StateFlow<String?> = _selectedPeerId.asStateFlow()

    /**
     * Messages waiting while offline. drainOutbox sends them in list order and then removes
     * exactly that many from the head.
     */
    internal val outbox = MutableStateFlow<List<WebSocketService.EncryptedMessage>>(emptyList())

    /**
     * Its only effect on messages is to make the filter re-run whenever the contact set changes.
     */
    internal val _addedContacts = MutableStateFlow<Set<String>>(emptySet())

    /**
     * A selected peer takes precedence over a selected group, and with neither selected only
     * channelId "GLOBAL" shows. For peer "p1", my messages and p1's messages with channelId "p1"
     * pass, while p1's messages on "GLOBAL" do not. WhileSubscribed(5000) keeps the combination
     * alive for 5 s after the last collector leaves.
     */
    val messages: StateFlow<List<ChatMessage>> = combine(
        _messages.asStateFlow(), _addedContacts, _selectedGroupId, _selectedPeerId
    ) { msgs, _, selectedGroupId, selectedPeerId ->
        when {
            selectedPeerId != null -> {
                msgs.filter { msg ->
                    (msg.senderId == userId && msg.channelId == selectedPeerId) || 
                    (msg.senderId == selectedPeerId && msg.channelId == selectedPeerId)
                }
            }
            selectedGroupId != null -> msgs.filter { it.channelId == selectedGroupId }
            else -> msgs.filter { it.channelId == "GLOBAL" }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    data class Friend(val userId: String, val displayName: String)
    internal val _friends = MutableStateFlow<List<Friend>>(emptyList())
    val friends: StateFlow<List<Friend>> = _friends.asStateFlow()

    internal val _connectionStatus = MutableStateFlow("DISCONNECTED")
    val connectionStatus: StateFlow<String> = _connectionStatus.asStateFlow()

    internal val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    internal val _connectionError = MutableStateFlow<String?>(null)
    val connectionError: StateFlow<String?> = _connectionError.asStateFlow()

    /**
     * Recomputed on any change to server peers, raw messages, the connection flag or the display
     * name. Eagerly starts collecting at construction, so value is current even with no
     * subscriber.
     */
    val onlineUsers: StateFlow<List<String>> = combine(
        webSocketService.onlineUsers, _messages, _isConnected, _displayName
    ) { peersFromServer, msgs, connected, displayName ->
        val result = onlineUsers(peersFromServer, msgs, connected, displayName)
        // Debug log of the computed list
        Log.d("ChatViewModel", "Computed onlineUsers: ${result.size} users: $result")
        result
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Peers are keyed by id and blank ids are dropped. If the server lists id "x" as "Ann" and
     * then "Bob", only "Bob" remains. While connected, this user is inserted or replaced under
     * userId with the current display name, so a rename shows at once.
     */
    val onlinePeers: StateFlow<List<WebSocketService.Peer>> = combine(
        webSocketService.onlineUsers, _isConnected, _displayName
    ) { peersFromServer, connected, displayName ->
        val map = mutableMapOf<String, WebSocketService.Peer>()
        peersFromServer.forEach { 
            if(it.id.isNotBlank()) map[it.id] = it 
        }
        
        // Add self with CURRENT display name if connected
        if (connected && displayName.isNotBlank()) {
            map[userId] = WebSocketService.Peer(userId, displayName)
        }
        
        // De-duplicate by ID (already done by map) and sort by name
        val result = map.values.toList().sortedWith(PeerNameComparator())
        Log.d("ChatViewModel", "Computed onlinePeers: ${result.size} users (Server count: ${peersFromServer.size})")
        result
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val splashTexts = listOf(
        "ENCRYPTION IS MAGIC!",
        "DON'T LOOK BEHIND YOU",
        "ALSO TRY TERRARIA!",
        "EPHEMERAL MEANS FOREVER (NO)",
        "NULL POINTERS ARE LAVA",
        "127.0.0.1 SWEET HOME",
        "BITS OR IT DIDN'T HAPPEN",
        "SHADOW STEP ARCHIVED",
        "VOID WALKING...",
        "DARK MODE IS THE ONLY MODE",
        "GHOSTS IN THE MACHINE",
        "SUDO MAKE ME A COFFEE",
        "KEEP IT SECRET, KEEP IT SAFE",
        "MESSAGES ARE LAVA!",
        "NO LOGS, NO TRACES",
        "BEEP BOOP IM A RELAY",
        "PARALLEL REALITY ESTABLISHED",
        "QUANTUM TUNNELING...",
        "DODGING THE MATRIX",
        "404 SOUL NOT FOUND",
        "STAY FROSTY, OPERATOR",
        "TERMINAL VELOCITY!",
        "RECURSION IS RECURSION",
        "BINARY HEARTBEAT"
    )

    private val _terminalStatus = MutableStateFlow("")
    val terminalStatus: StateFlow<String> = _terminalStatus.asStateFlow()

    /**
     * updateStatusMessage reads the selection, group and connection flows, which are declared
     * above this block. They must stay above it, or they would not yet be initialized when init
     * runs. After that, the contact, socket and auto-delete collectors all start in
     * viewModelScope.
     */
    init {
        updateStatusMessage()
        loadContacts()
        observeWebSocket()
        startAutoDeleteLoop()
        
        userPreferences?.let { prefs ->
            viewModelScope.launch {
                // RelayUrlCollector receives every emitted URL. collect suspends for as long as
                // viewModelScope lives.
                prefs.relayUrl.collect(RelayUrlCollector(this@ChatViewModel))
            }
        }

        // Listen for connectivity changes
        startConnectionMonitor()

        // Periodic presence diagnostic
        viewModelScope.launch {
            // This loop never ends by itself and stops only when viewModelScope is cancelled. It
            // logs the connection flag and peer names every 5 s.
            delay(5000)
            while(true) {
                Log.d("ChatViewModel", "Presence Diagnostic: Connected=${_isConnected.value}, Users=${onlinePeers.value.map { it.name }}")
                delay(5000)
            }
        }
    }

    /**
     * Cancelling the previous job first keeps a single ConnectionMonitor collector even if this is
     * called again. observeWebSocket collects connectionState separately.
     */
    private fun startConnectionMonitor() {
        connectionMonitorJob?.cancel()
        connectionMonitorJob = viewModelScope.launch {
            webSocketService.connectionState.collect(ConnectionMonitor(this@ChatViewModel))
        }
    }

    /**
     * Returns at once; the sending happens in a coroutine. The pending snapshot goes out in order
     * with 100 ms pauses, so 3 queued messages take about 300 ms before the outbox shrinks.
     */
    internal fun drainOutbox() {
        viewModelScope.launch {
            val pending = outbox.value
            if (pending.isNotEmpty()) {
                Log.d("ChatViewModel", "Draining outbox: ${pending.size} messages")
                pending.forEach { msg ->
                    webSocketService.sendMessage(msg)
                    delay(100) // Small pause between sends
                }
                // Only what was sent leaves the outbox; a message queued meanwhile stays.
                outbox.update { it.drop(pending.size) }
            }
        }
    }

    /**
     * Returns without launching anything when there is no contactManager. Otherwise each contact
     * emission goes to ContactsCollector for the life of viewModelScope.
     */
    private fun loadContacts() {
        contactManager ?: return
        
        viewModelScope.launch {
            contactManager.contacts.collect(ContactsCollector(this@ChatViewModel))
        }
    }

    /**
     * Starts two independent collectors. Connection-state changes go to ConnectionStateCollector
     * and incoming encrypted messages go to EncryptedMessageCollector; both receive this
     * ViewModel.
     */
    private fun observeWebSocket() {
        viewModelScope.launch {
            webSocketService.connectionState.collect(ConnectionStateCollector(this@ChatViewModel))
        }

        viewModelScope.launch {
            webSocketService.messages.collect(EncryptedMessageCollector(this@ChatViewModel))
        }
    }

    /**
     * Resetting hasSentJoinPassword makes the first registration after this connect carry the join
     * value again. With a blank URL only the flags and status text change, and no socket is
     * opened.
     */
    fun connect() {
        userWantsConnection = true
        hasSentJoinPassword = false
        updateStatusMessage()
        viewModelScope.launch {
            val url = currentRelayUrl
            if (url.isNotBlank()) {
                webSocketService.connect(url)
            }
        }
    }

    /**
     * Cancelling the earlier job keeps a single presence loop running. A packet goes out
     * immediately, then after waits of 3000, 4500, 6000 ms and so on. The wait grows by 1500 while
     * it is below 15000, so it reaches 15000 on the ninth wait and stays there.
     */
    internal fun registerPresence() {
        presenceJob?.cancel()
        presenceJob = viewModelScope.launch {
            // Initial registration sequence
            sendRegistrationPacket()
            
            // Periodic presence maintenance with backoff
            var delayTime = 3000L
            while (true) {
                delay(delayTime)
                sendRegistrationPacket()
                // Gradually slow down but cap at 15s to keep presence fresh
                if (delayTime < 15000L) delayTime += 1500L
            }
        }
    }

    /**
     * The flag is set before derivation, so even if derivation throws, later packets carry null.
     * Adding "join:" in front of the words yields a value that differs from encryptionKey for the
     * same passphrase.
     */
    private fun sendRegistrationPacket() {
        val pass = if (!hasSentJoinPassword && !sessionPassphrase.isNullOrBlank()) {
            hasSentJoinPassword = true
            // The relay gets a value derived from the password, never the password the message key comes from.
            EncryptionService.keyToString(PassphraseManager.deriveKeyFromPassphrase(listOf("join:") + sessionPassphrase.split(" ")))
        } else null
        
        // The registration content is plain JSON holding only a type field. The sender's identity
        // travels in senderId and senderName.
        val payload = JSONObject().apply {
            put("type", "REGISTRATION")
        }
        val msg = WebSocketService.EncryptedMessage(
            id = "REG_" + UUID.randomUUID().toString(),
            encryptedContent = payload.toString(),
            timestamp = System.currentTimeMillis(),
            senderId = userId,
            senderName = _displayName.value,
            joinPassword = pass
        )
        webSocketService.sendMessage(msg)
    }

    /**
     * Clears stored messages for every channel. Groups, selections and the outbox are kept.
     */
    fun disconnect() {
        userWantsConnection = false
        webSocketService.disconnect()
        _messages.value = emptyList()
        updateStatusMessage()
    }

    /**
     * Blank text, or being offline at call time, returns with no local copy and no queue entry.
     */
    fun sendMessage(content: String, targetUserId: String? = null) {
        if (content.isBlank()) return
        if (!_isConnected.value) return
        
        val tempId = UUID.randomUUID().toString()
        
        viewModelScope.launch {
            try {
                // Encrypt message
                val payload = JSONObject().apply {
                    put("text", content)
                    put("senderName", _displayName.value)
                }
                val encryptedContent = EncryptionService.encrypt(payload.toString(), encryptionKey)
                
                // Uses the same precedence as the messages filter: peer, then group, then
                // "GLOBAL".
                val channelId = _selectedPeerId.value ?: _selectedGroupId.value ?: "GLOBAL"
                // Route to the selected peer if any
                val targetPeerId = _selectedPeerId.value
                // targetId is set only for a peer, and groupId only when there is no peer and the
                // channel is not GLOBAL. Global messages carry neither.
                val encrypted = WebSocketService.EncryptedMessage(
                    id = tempId,
                    encryptedContent = encryptedContent, // Payload with current senderName
                    timestamp = System.currentTimeMillis(),
                    senderId = userId,
                    targetId = targetPeerId,
                    groupId = if (targetPeerId == null && channelId != "GLOBAL") channelId else null,
                    senderName = _displayName.value // Send current name explicitly
                )
                
                // The connection can drop between the check at the top and this point. In that
                // case the message is queued, and the local copy below is marked PENDING.
                if (_isConnected.value) {
                    webSocketService.sendMessage(encrypted)
                } else {
                    Log.d("ChatViewModel", "Offline: Queuing message $tempId")
                    outbox.value = outbox.value + encrypted
                }
                
                // Record the local copy after the send attempt
                val sentMessage = ChatMessage(
                    id = tempId,
                    content = content,
                    timestamp = System.currentTimeMillis(),
                    senderId = userId,
                    isOwnMessage = true,
                    channelId = channelId,
                    channelName = currentChannelName(),
                    status = if (_isConnected.value) com.example.blackecho.data.MessageStatus.SENT
                             else com.example.blackecho.data.MessageStatus.PENDING
                )
                // The local copy keeps the plaintext under the same id as the wire message.
                // resendMessage, markAsRead and auto-delete find it by that id.
                _messages.value = _messages.value + sentMessage
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Failed to send message", e)
                _messages.value = _messages.value.map { msg ->
                    if (msg.id == tempId) {
                        msg.copy(status = com.example.blackecho.data.MessageStatus.FAILED)
                    } else msg
                }
            }
        }
    }

    /**
     * An unknown id, or being offline, returns silently. The status goes to PENDING first, then
     * the text is re-encrypted with the current name and sent under the original id.
     */
    fun resendMessage(messageId: String) {
        val original = _messages.value.find { it.id == messageId } ?: return
        if (!_isConnected.value) return
        
        viewModelScope.launch {
            try {
                _messages.value = _messages.value.map { 
                    if (it.id == messageId) it.copy(status = com.example.blackecho.data.MessageStatus.PENDING) else it
                }
                
                val payload = JSONObject().apply {
                    put("text", original.content)
                    put("senderName", _displayName.value)
                }
                val encryptedContent = EncryptionService.encrypt(payload.toString(), encryptionKey)
                // A channelId matching a known group becomes groupId. "GLOBAL" gets neither field.
                // Any other id, for example "abc123" with no such group, is used as targetId.
                val isGroup = _groups.value.any { it.id == original.channelId }
                
                val encrypted = WebSocketService.EncryptedMessage(
                    id = original.id,
                    encryptedContent = encryptedContent, // Payload with current senderName
                    timestamp = System.currentTimeMillis(),
                    senderId = userId,
                    // A direct message goes to its peer again; a group message to its group.
                    targetId = original.channelId.takeIf { it != "GLOBAL" && !isGroup },
                    groupId = original.channelId.takeIf { isGroup },
                    senderName = _displayName.value // Explicit current name
                )
                
                if (_isConnected.value) {
                    webSocketService.sendMessage(encrypted)
                    _messages.value = _messages.value.map {
                        if (it.id == messageId) it.copy(status = com.example.blackecho.data.MessageStatus.SENT) else it
                    }
                } else {
                    _messages.value = _messages.value.map {
                        if (it.id == messageId) it.copy(status = com.example.blackecho.data.MessageStatus.FAILED) else it
                    }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Failed to resend message", e)
                _messages.value = _messages.value.map {
                    if (it.id == messageId) it.copy(status = com.example.blackecho.data.MessageStatus.FAILED) else it
                }
            }
        }
    }

    /** Whether the recording started. */
    fun startRecording(): Boolean {
        // The file is named from the current millis in the cache directory. Each call replaces
        // currentAudioFile, so stopRecordingAndSend only sends the latest recording.
        val file = java.io.File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        currentAudioFile = file
        return audioRecorder.start(file)
    }

    /**
     * The recorder is stopped even when the file is missing, and in that case nothing is sent.
     * Sending runs on Dispatchers.IO.
     */
    fun stopRecordingAndSend() {
        audioRecorder.stop()
        val file = currentAudioFile ?: return
        if (!file.exists()) return
        
        // Send the recording as an encrypted Base64 payload
        viewModelScope.launch(Dispatchers.IO) {
            sendRecordedAudio(file)
        }
    }

    /**
     * Returns early for an unknown or already-read message, so no second receipt goes out. For
     * messages from others, the expiration clock starts now; own messages keep their existing
     * start.
     */
    fun markAsRead(messageId: String) {
        val message = _messages.value.find { it.id == messageId } ?: return
        if (message.isRead) return
        
        Log.d("ChatViewModel", "Marking message $messageId as read")
        // Local update
        _messages.value = _messages.value.map { 
            if (it.id == messageId) it.copy(
                isRead = true, 
                readTimestamp = System.currentTimeMillis(),
                expirationStartTimestamp = if (!it.isOwnMessage) System.currentTimeMillis() else it.expirationStartTimestamp
            ) else it
        }

        // Send a read receipt if it's not our message
        if (!message.isOwnMessage) {
            // Only messages from others trigger a receipt. It is encrypted like chat text and
            // carries no target or group id.
            viewModelScope.launch {
                try {
                    val receiptJson = JSONObject().apply {
                        put("type", "READ_RECEIPT")
                        put("messageId", messageId)
                        put("readerId", userId)
                        put("readerName", _displayName.value)
                    }
                    val encrypted = WebSocketService.EncryptedMessage(
                        id = "READ_" + UUID.randomUUID().toString(),
                        encryptedContent = EncryptionService.encrypt(receiptJson.toString(), encryptionKey),
                        timestamp = System.currentTimeMillis(),
                        senderId = userId,
                        senderName = _displayName.value
                    )
                    webSocketService.sendMessage(encrypted)
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "Failed to send read receipt", e)
                }
            }
        }
    }

    /**
     * Cancelling any earlier job keeps one loop. Each second, messages whose shouldBeDeleted() is
     * true leave the raw list, and their ids are passed to webSocketService.removeMessage.
     */
    private fun startAutoDeleteLoop() {
        autoDeleteJob?.cancel()
        autoDeleteJob = viewModelScope.launch {
            while (true) {
                delay(1000) // Check every second
                val updatedMessages = _messages.value.filter { msg ->
                    if (msg.shouldBeDeleted()) {
                        webSocketService.removeMessage(msg.id)
                        false
                    } else {
                        true
                    }
                }
                _messages.value = updatedMessages
            }
        }
    }


    fun getDisplayName(): String = _displayName.value

    /**
     * Clearing the peer keeps at most one selection set at a time. The subscription happens only
     * while connected, and null returns to the global view.
     */
    fun selectGroup(groupId: String?) {
        _selectedPeerId.value = null
        _selectedGroupId.value = groupId
        if (groupId != null && _isConnected.value) {
            webSocketService.subscribeToChannel(groupId, userId)
        }
        updateStatusMessage()
    }

    /**
     * Mirror of selectGroup: clears the group, sets the peer, and subscribes only while connected.
     */
    fun selectPeer(peerId: String?) {
        _selectedGroupId.value = null
        _selectedPeerId.value = peerId
        if (peerId != null && _isConnected.value) {
            webSocketService.subscribeToChannel(peerId, userId)
        }
        updateStatusMessage()
    }

    /**
     * The channel label is the peer id's first four characters (for example "PRIVATE:ab12"), or
     * the group name, or GLOBAL. Status reads ONLINE when connected, and otherwise shows the raw
     * _connectionStatus text.
     */
    internal fun updateStatusMessage() {
        val channel = when {
            _selectedPeerId.value != null -> "PRIVATE:${_selectedPeerId.value?.take(4)}"
            _selectedGroupId.value != null -> currentChannelName()
            else -> "GLOBAL"
        }
        val status = if (_isConnected.value) "ONLINE" else _connectionStatus.value
        _terminalStatus.value = "PROTOCOL: BLACKECHO | CHANNEL: $channel | STATUS: $status"
    }

    /**
     * The id is the first 8 characters of a random UUID, so the name looks like "Cell-1A2B3C4D".
     * The three member names come from funnyNameForUser with id-1 to id-3. The group exists only
     * locally and is selected right away.
     */
    fun createGroup() {
        val id = UUID.randomUUID().toString().take(8)
            val name = "Cell-${id.uppercase()}"
        val members = mutableListOf<String>()
        
        repeat(3) {
            members.add(UserIdentity.funnyNameForUser(id + "-" + (it + 1)))
        }
        
        val newGroup = Group(id, name, members)
        _groups.value = _groups.value + newGroup
        selectGroup(id)
    }

    /**
     * Removes every member with exactly that name. An unknown groupId leaves the list as it was.
     */
    fun removeUserFromGroup(groupId: String, memberName: String) {
        _groups.value = _groups.value.map { group ->
            if (group.id == groupId) {
                group.copy(members = group.members.filter { it != memberName })
            } else {
                group
            }
        }
    }

    /**
     * Returns "PUBLIC" when no group is selected, or when the selected id is not in _groups.
     */
    internal fun currentChannelName(): String {
        val id = _selectedGroupId.value ?: return "PUBLIC"
        return _groups.value.find { it.id == id }?.name ?: "PUBLIC"
    }

    /**
     * Also returns true while a peer is selected, because only the group selection is checked.
     */
    fun isGlobalChannel(): Boolean = _selectedGroupId.value == null

    fun addContact(userId: String) {
        contactManager ?: return
        viewModelScope.launch {
            contactManager.addContact(userId)
        }
    }

    /**
     * Once contactManager.removeContact returns, every stored message from that sender is dropped,
     * in every channel.
     */
    fun removeContact(userId: String) {
        contactManager ?: return
        viewModelScope.launch {
            contactManager.removeContact(userId)
            // Also delete all messages from this contact
            _messages.value = _messages.value.filter { it.senderId != userId }
        }
    }

    /**
     * Checks only the current snapshot, so it returns false until _addedContacts has been filled.
     */
    fun isContact(userId: String): Boolean = _addedContacts.value.contains(userId)

    /**
     * Clearing a ViewModel also cancels viewModelScope, which ends the remaining loops and
     * collectors.
     */
    override fun onCleared() {
        super.onCleared()
        webSocketService.disconnect()
        audioRecorder.stop()
        autoDeleteJob?.cancel()
    }
}
