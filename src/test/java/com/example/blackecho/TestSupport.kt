/*
 * Helpers for the Robolectric tests: they reset the app's DataStore, start relays on free ports,
 * step the main looper beside real socket threads, build ChatViewModels as the app does and drive
 * the welcome and start screens. Main-looper work moves forward only inside waitFor and idleFor,
 * which both advance through step. startRelay sets the relay URL property, so tests call it before
 * making the clients meant to use that relay.
 */
package com.example.blackecho

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.blackecho.data.ContactManager
import com.example.blackecho.data.UserPreferences
import com.example.blackecho.network.RelayServer
import com.example.blackecho.viewmodel.ChatViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The app's DataStore is one per process: empty it before a test. */
fun clearAppData() = runBlocking { appContext.dataStore.edit { it.clear() } }

/** A relay on a free port of this machine, with the app's relay setting pointed at it. */
fun startRelay(maxConnections: Int = Int.MAX_VALUE, port: Int = 0): RelayServer {
    // isReuseAddr lets a relay start on the port of one just stopped, as the restart test does,
    // and port 0 means any free port.
    val relay = RelayServer(port, maxConnections).apply { isReuseAddr = true; start() }
    val deadline = System.currentTimeMillis() + 10_000
    // The port is known only after the server thread binds, so this polls for up to 10 s while it
    // is still 0 or less.
    while (relay.port <= 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
    System.setProperty(UserPreferences.RELAY_URL_PROPERTY, "ws://127.0.0.1:${relay.port}")
    return relay
}

/** Runs the main looper (and its clock, 10x faster than real time) until [condition] holds. */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The condition is checked before each step, so one already true returns at once. The
        // deadline is wall time: at a 10 ms sleep per step, the default 15 s allows at most 1500
        // steps, up to 150 s of looper clock.
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        step()
    }
}

/** Lets [ms] of the main looper's clock pass, with the other threads running beside it. */
fun idleFor(ms: Long) = repeat((ms / 100).toInt()) { step() }

private fun step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // The sleep gives socket and relay threads real time to deliver frames between 100 ms looper
    // slices.
    Thread.sleep(10)
}

/** A ChatViewModel made as ChatScreenWithNav makes it. */
fun chatViewModel(id: String, name: String, password: String): ChatViewModel {
    val dataStore = appContext.dataStore
    return ChatViewModel(
        context = appContext,
        passphrase = emptyList(),
        contactManager = ContactManager(dataStore),
        userPreferences = UserPreferences(dataStore),
        activeUserId = id,
        activeUsername = name,
        sessionPassphrase = password
    )
}

/** Keeps a flow collected on the main thread, as the screen does, so WhileSubscribed flows run. */
fun Flow<*>.watch(): Job = CoroutineScope(Dispatchers.Main).launch { collect {} }

/** Welcome screen: types [name] and generates the identity, as a new user does. */
fun ComposeTestRule.signIn(name: String) {
    waitUntil(15_000) { onAllNodesWithText("GENERATE IDENTITY").fetchSemanticsNodes().isNotEmpty() }
    // onNode fails unless exactly one node matches, so the screen must show a single text field,
    // and the same holds in join.
    onNode(hasSetTextAction()).performTextInput(name)
    onNodeWithText("GENERATE IDENTITY").performClick()
    waitUntil(5_000) { onAllNodesWithText("OPERATOR: $name").fetchSemanticsNodes().isNotEmpty() }
}

/** Start screen: opens the join dialog and joins with [password]. */
fun ComposeTestRule.join(password: String) {
    onNodeWithText("[ ACCESS_SECURE_NODE ]").performClick()
    onNode(hasSetTextAction()).performTextInput(password)
    onNodeWithText("[ OK ]").performClick()
}
