package com.example.blackecho

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.blackecho.audio.VoiceChanger
import com.example.blackecho.network.RelayServer
import com.example.blackecho.stubs.MicrophoneMediaRecorder
import com.example.blackecho.viewmodel.ChatViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The chat screen, reached from MainActivity through Welcome, Start and the join dialog, with Bob as the peer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneMediaRecorder::class])
class ChatScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var relay: RelayServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var bob: ChatViewModel
    private lateinit var adaId: String

    @Before fun setUp() {
        clearAppData()
        relay = startRelay()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.signIn("Ada")
        compose.join("pw")
        bob = chatViewModel("222222222", "Bob", "pw").apply { messages.watch(); connect() }
        showing("STATUS: ONLINE", substring = true)
        until { bob.onlinePeers.value.any { it.name == "Ada" } }
        adaId = bob.onlinePeers.value.first { it.name == "Ada" }.id
        showing("@Bob")
    }

    @After fun tearDown() {
        bob.disconnect()
        scenario.close()
        relay.stop()
    }

    /** Lets both Compose and the main looper run until [condition] holds. */
    private fun until(condition: () -> Boolean) = waitFor("the screen") { compose.waitForIdle(); condition() }

    private fun showing(text: String, substring: Boolean = false) =
        until { compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("[ SEND ]").performClick()
    }

    @Test fun connectsAndShowsOnlineAndThePeer() {
        compose.onNodeWithText("[ DISCONNECT ]").assertExists()
        compose.onNodeWithText("LINK: CONNECTED | NODES: Ada, Bob").assertExists()
    }

    @Test fun typedMessageReachesThePeerAndTheReplyShowsWithItsName() {
        send("hi bob")
        until { bob.messages.value.any { it.content == "hi bob" && it.senderDisplayName == "Ada" } }
        bob.sendMessage("hi ada")
        showing("hi ada")
        showing("<Bob>")
    }

    @Test fun emptyMessageSendsNothing() {
        send("   ")
        compose.onNode(hasSetTextAction()).performTextClearance()
        send("after")
        until { bob.messages.value.isNotEmpty() }
        assertEquals(listOf("after"), bob.messages.value.map { it.content })
    }

    @Test fun directAndGroupMessagesLandInTheirChannels() {
        compose.onNodeWithText("@Bob").performClick()
        send("psst")
        until { bob._messages.value.any { it.content == "psst" } }
        assertEquals(adaId, bob._messages.value.single().channelId)

        compose.onNodeWithText("[ +GROUP ]").performClick()
        send("cell meeting")
        until { bob._messages.value.any { it.content == "cell meeting" } }
        val groupId = bob._messages.value.first { it.content == "cell meeting" }.channelId
        assertNotEquals("GLOBAL", groupId)
        assertNotEquals(adaId, groupId)
        showing("CHANNEL: Cell-${groupId.uppercase()} |", substring = true)
        showing("[ Cell-${groupId.uppercase()} ]")
        showing("cell meeting")
        until { compose.onAllNodesWithText("psst", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun shownMessageIsMarkedReadAndTheReceiptReachesThePeer() {
        bob.sendMessage("read me")
        showing("read me")
        until { bob.messages.value.single().readers == setOf("Ada") }
    }

    @Test fun contactIsAddedAndRemoved() {
        compose.onNodeWithText("@Bob").performClick()
        compose.onNodeWithText("[ +CONTACT ]").performClick()
        showing("[ -CONTACT ]")
        showing("*", substring = true)
        compose.onNodeWithText("[ -CONTACT ]").performClick()
        showing("[ +CONTACT ]")
    }

    @Test fun voiceMessageIsRecordedSentAndPlayedWithThePreset() {
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }

        compose.onNodeWithText("[ REC ]").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText("[ STOP+SEND ]").performClick()
        until { bob.messages.value.any { it.audioContent != null } }

        compose.onNodeWithText("[ROBOTIC]").performClick()
        showing("[ PLAY ]")
        compose.onNodeWithText("[ PLAY ]").assertIsDisplayed().performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(VoiceChanger.VoicePreset.ROBOTIC, VoiceChanger.currentPreset.value)
    }

    @Test fun backReturnsToTheStartScreen() {
        compose.onNodeWithText("[ BACK ]").performClick()
        showing("OPERATOR: Ada")
    }
}
