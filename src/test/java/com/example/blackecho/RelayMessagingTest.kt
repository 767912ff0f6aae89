/*
 * Drives real ChatViewModel instances end to end through a RelayServer running in this JVM,
 * covering presence, broadcast, direct, group and voice messages, read receipts and their expiry,
 * contacts, reconnection and relay refusals. setUp wipes the shared DataStore and starts a relay,
 * which the relay URL property then names. It then connects Ada and Bob on one session password
 * and waits until each lists the other online. Socket threads run in real time, but the main
 * looper moves only inside waitFor and idleFor, so state is asserted only after such a wait. Tests
 * that start extra relays or bare WebSocketService clients stop them themselves.
 */
package com.example.blackecho

import android.os.Looper
import android.util.Base64
import com.example.blackecho.audio.AudioRecorder
import com.example.blackecho.data.UserPreferences
import com.example.blackecho.network.RelayServer
import com.example.blackecho.network.WebSocketService
import com.example.blackecho.network.WebSocketService.ConnectionState
import com.example.blackecho.stubs.MicrophoneMediaRecorder
import com.example.blackecho.viewmodel.ChatViewModel
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaRecorder

/** Two (or three) ChatViewModels, made as the app makes them, talking through a relay on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneMediaRecorder::class])
class RelayMessagingTest {
    /**
     * A var because the restart test replaces it with a relay on the same port, and tearDown then
     * stops whichever relay is current.
     */
    private lateinit var relay: RelayServer
    private lateinit var ada: ChatViewModel
    private lateinit var bob: ChatViewModel

    @Before fun setUp() {
        clearAppData()
        relay = startRelay()
        ada = connected(chatViewModel("111111111", "Ada", "shared secret"))
        bob = connected(chatViewModel("222222222", "Bob", "shared secret"))
        // Connected only means the socket opened and presence arrives later, so each test starts
        // once both sides list each other.
        waitFor("presence") { ada.onlinePeers.value.any { it.name == "Bob" } && bob.onlinePeers.value.any { it.name == "Ada" } }
    }

    @After fun tearDown() {
        // Clients disconnect before the relay stops, because a client that the relay merely drops
        // keeps reconnecting, as reconnectsAfterTheRelayRestarts shows.
        ada.disconnect()
        bob.disconnect()
        relay.stop()
    }

    /**
     * The relay runs in this JVM, so its android.util.Log calls tagged RelayServer land in
     * ShadowLog and are read back as message strings.
     */
    private fun relayLog() = ShadowLog.getLogsForTag("RelayServer").map { it.msg }

    private fun connected(viewModel: ChatViewModel) = viewModel.apply {
        messages.watch()
        connect()
        waitFor("connection") { isConnected.value }
    }

    @Test fun eachSeesTheOtherOnline() {
        // This is an exact list, so each side's list includes itself, with Ada before Bob.
        assertEquals(listOf("Ada", "Bob"), ada.onlinePeers.value.map { it.name })
        assertEquals("222222222", ada.onlinePeers.value.first { it.name == "Bob" }.id)
        assertTrue(bob.onlineUsers.value.containsAll(listOf("Ada", "Bob")))
        // Registration carries a join value derived from the password, never the password itself.
        assertTrue(relayLog().any { "joinPassword" in it } && relayLog().none { "shared secret" in it })
    }

    @Test fun globalMessageArrivesDecryptedWithItsSenderAndNotForAnotherPassword() {
        // Eve uses another session password, and connected waits only for her socket, not for
        // presence.
        val eve = connected(chatViewModel("333333333", "Eve", "another secret"))
        ada.sendMessage("hello all")
        waitFor("message") { bob.messages.value.isNotEmpty() }
        val received = bob.messages.value.single()
        assertEquals("hello all", received.content)
        assertEquals("Ada", received.senderDisplayName)
        assertEquals("GLOBAL", received.channelId)
        assertTrue(eve.messages.value.isEmpty())
        eve.disconnect()
        // Without a session password each instance has a random key, not one derived from a constant.
        assertNotEquals(ChatViewModel(appContext).encryptionKey, ChatViewModel(appContext).encryptionKey)
    }

    @Test fun directMessageReachesOnlyItsTargetAndShowsInThePeerChatOnBothSides() {
        // Eve takes a name already in use: the relay ignores that name but still relays her frames.
        val eve = connected(chatViewModel("333333333", "Ada", "shared secret"))
        // selectPeer takes a user id, not a name. With a peer selected, sendMessage reaches only
        // that peer and messages shows that chat alone.
        ada.selectPeer("222222222")
        bob.selectPeer("111111111")
        ada.sendMessage("just for you")
        waitFor("direct message") { bob.messages.value.isNotEmpty() }
        assertEquals("Ada", bob.messages.value.single().senderDisplayName)
        assertEquals("just for you", ada.messages.value.single().content)
        // A resent direct message goes to its peer again.
        ada.resendMessage(ada.messages.value.single().id)
        ada.selectPeer(null)
        ada.sendMessage("after")
        waitFor("a later broadcast") { eve._messages.value.any { it.content == "after" } }
        // Waiting for the later broadcast first gives the direct message and its resend time to
        // reach Eve, had they been sent to her.
        assertFalse(eve._messages.value.any { it.content == "just for you" })
        eve.sendMessage("ping")
        // Bob receives Eve's broadcast, so the relay still relays frames from a connection whose
        // name it ignored.
        waitFor("a broadcast from a taken name") { bob._messages.value.any { it.content == "ping" } }
        eve.disconnect()
    }

    @Test fun groupMessageCarriesItsGroupId() {
        // createGroup sets selectedGroupId at once, with no wait, so sendMessage then goes to the
        // group.
        ada.createGroup()
        val groupId = ada.selectedGroupId.value!!
        ada.sendMessage("cell meeting")
        waitFor("group message") { bob._messages.value.isNotEmpty() }
        // Bob never selected the group, yet his _messages holds the message, tagged with Ada's
        // group id as its channel.
        assertEquals(groupId, bob._messages.value.single().channelId)
        assertEquals("cell meeting", ada.messages.value.single().content)
    }

    @Test fun contactsKeepTheirNamesAndAnIdWhoseHashWrapsGetsOneToo() {
        ada.addContact("222222222")
        ada.addContact("100160000")
        // addContact saves through the DataStore, so friends fills in later, and the wait counts
        // both contacts.
        waitFor("contacts") { ada.friends.value.size == 2 }
        // Names come from the id alone, as fixed strings that are the same on every run, for both
        // ids, including the one whose hash wraps.
        assertEquals("ParallelVelvetRaccoon-421", ada.friends.value.first { it.userId == "222222222" }.displayName)
        assertEquals("IronicSilentBuffer-421", ada.friends.value.first { it.userId == "100160000" }.displayName)
    }

    @Test fun readReceiptReachesTheSenderAndBothCopiesVanish30sLater() {
        ada.sendMessage("burn after reading")
        waitFor("message") { bob.messages.value.isNotEmpty() }
        bob.markAsRead(bob.messages.value.single().id)
        waitFor("receipt") { ada.messages.value.single().readers.isNotEmpty() }
        assertEquals(setOf("Bob"), ada.messages.value.single().readers)
        assertTrue(ada.messages.value.single().isRead)
        // No relay log line contains READ_RECEIPT, so that type is not visible in what the relay
        // logs.
        assertTrue(relayLog().none { "READ_RECEIPT" in it })
        // The 29 s sleep and the 5 s wait below bracket the 30 s expiry: both copies must remain
        // after the sleep and be gone within the wait.
        Thread.sleep(29_000)
        assertTrue(ada.messages.value.isNotEmpty() && bob.messages.value.isNotEmpty())
        waitFor("expiry", timeoutMs = 5_000) { ada.messages.value.isEmpty() && bob.messages.value.isEmpty() }
    }

    @Test fun voiceClipArrivesWithItsAudio() {
        ada.startRecording()
        // Robolectric's SystemClock follows the main looper, so idling one second makes the shadow
        // recorder measure 1000 ms and write 1000 × 8 = 8000 bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ada.stopRecordingAndSend()
        waitFor("voice message") { bob.messages.value.isNotEmpty() }
        val clip = bob.messages.value.single()
        assertEquals("[VOICE MESSAGE]", clip.content)
        assertEquals(ada._messages.value.single().audioContent, clip.audioContent)
        assertEquals(8000, Base64.decode(clip.audioContent, Base64.NO_WRAP).size)
        // A clip stopped before any audio: the device's stop throws, and the recorder is still released.
        assertTrue(ada.startRecording())
        ada.stopRecordingAndSend()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, MicrophoneMediaRecorder.last!!.state)
        // An output file that can't be opened: start says so and releases the recorder.
        assertFalse(AudioRecorder(appContext).start(File(appContext.cacheDir, "missing/clip.m4a")))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, MicrophoneMediaRecorder.last!!.state)
    }

    @Test fun reconnectsAfterTheRelayRestartsButNotAfterDisconnect() {
        ada.selectPeer("222222222")
        val port = relay.port
        relay.stop(1000)
        waitFor("drop") { !ada.isConnected.value }
        // Same port, so clients retrying their stored address find it, and startRelay sets
        // reuse-address so the port binds again at once.
        relay = startRelay(port = port)
        waitFor("reconnect after backoff", timeoutMs = 30_000) { ada.isConnected.value && bob.isConnected.value }
        waitFor("presence again") { ada.onlinePeers.value.any { it.name == "Bob" } }
        // The new relay learns the subscription again.
        ShadowLog.clear()
        ada.selectPeer("222222222")
        waitFor("subscription sent again") { relayLog().any { "SUBSCRIBE" in it } }
        ada.disconnect()
        // Ten seconds of looper clock pass with no reconnect, because disconnect stops retrying
        // where a drop does not.
        idleFor(10_000)
        assertFalse(ada.isConnected.value)
        assertEquals("DISCONNECTED", ada.connectionStatus.value)
    }

    @Test fun aNewRelayAddressReconnectsThere() {
        val other = startRelay()
        // runBlocking makes the save finish before the wait, so the new address is already in the
        // store.
        runBlocking { UserPreferences(appContext.dataStore).saveRelayUrl("ws://127.0.0.1:${other.port}") }
        // Both view models read the app's one preference store, so both move.
        waitFor("moved to the new relay") { other.connections.size == 2 && ada.isConnected.value && bob.isConnected.value }
        waitFor("left the old one") { relay.connections.isEmpty() }
        // A socket that switches relays keeps sending on the new one after the old one closes.
        val service = WebSocketService().apply { connect("ws://127.0.0.1:${relay.port}") }
        waitFor("first relay") { service.connectionState.value == ConnectionState.Connected }
        service.connect("ws://127.0.0.1:${other.port}")
        waitFor("second relay") { service.connectionState.value == ConnectionState.Connected }
        service.sendMessage(WebSocketService.EncryptedMessage("REG_2", "{}", 0, senderId = "555555555", senderName = "Cy"))
        // Cy showing in onlineUsers means the new relay got a frame sent after the switch.
        waitFor("frames still sent") { service.onlineUsers.value.any { it.name == "Cy" } }
        service.disconnect()
        other.stop()
    }

    @Test fun aPasswordErrorStopsRetryingAndShowsItsMessage() {
        var attempts = 0
        // Port 0 lets the OS pick the port. This server counts every open and closes at once with
        // code 4001, in the 4000 to 4999 range that WebSocket leaves to applications.
        val refusing = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { attempts++; conn.close(4001, "Invalid join password") }
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onMessage(conn: WebSocket, message: String) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() {}
        }
        refusing.start()
        waitFor("server") { refusing.port > 0 }
        System.setProperty(UserPreferences.RELAY_URL_PROPERTY, "ws://127.0.0.1:${refusing.port}")
        val eve = chatViewModel("333333333", "Eve", "wrong")
        eve.connect()
        waitFor("password error") { eve.connectionError.value != null }
        assertEquals("Wrong password. Please check and try again.", eve.connectionError.value)
        idleFor(10_000)
        // After 10 s of looper clock only one open was counted, so the password error ended
        // retrying.
        assertEquals(1, attempts)
        assertEquals("DISCONNECTED", eve.connectionStatus.value)
        refusing.stop()
    }

    @Test fun relayRefusesAClientPastMaxConnectionsAndANewSessionSupersedesTheOld() {
        val small = startRelay(maxConnections = 1)
        val url = "ws://127.0.0.1:${small.port}"
        val first = WebSocketService().apply { connect(url) }
        waitFor("first client") { first.connectionState.value == ConnectionState.Connected }
        val second = WebSocketService().apply { connect(url) }
        waitFor("second refused") { second.connectionState.value == ConnectionState.Disconnected }
        assertEquals(ConnectionState.Connected, first.connectionState.value)
        small.stop()

        val open = startRelay()
        val url2 = "ws://127.0.0.1:${open.port}"
        fun register(service: WebSocketService) = service.sendMessage(
            WebSocketService.EncryptedMessage("REG_1", "{}", 0, senderId = "444444444", senderName = "Ann")
        )
        val old = WebSocketService().apply { connect(url2) }
        waitFor("old session") { old.connectionState.value == ConnectionState.Connected }
        register(old)
        waitFor("old registered") { old.onlineUsers.value.isNotEmpty() }
        val new = WebSocketService().apply { connect(url2) }
        waitFor("new session") { new.connectionState.value == ConnectionState.Connected }
        register(new)
        // Once the new session registers the same senderId, the relay drops the old session.
        waitFor("old superseded") { old.connectionState.value == ConnectionState.Disconnected }
        assertEquals(ConnectionState.Connected, new.connectionState.value)
        new.disconnect()
        open.stop()
    }
}
