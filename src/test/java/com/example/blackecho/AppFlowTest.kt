package com.example.blackecho

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ActivityScenario
import com.example.blackecho.data.UserPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from MainActivity: start-up, identity, the Start screen and the join dialog. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val prefs get() = UserPreferences(appContext.dataStore)
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    @Before fun setUp() { clearAppData() }

    @After fun tearDown() { scenario.close() }

    @Test fun startUpClearsOldSessionShowsSpinnerThenWelcome() {
        runBlocking { prefs.saveUsername("Old"); prefs.setLoggedIn(true) }
        compose.mainClock.autoAdvance = false
        launch()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        compose.mainClock.autoAdvance = true
        compose.waitUntil(15_000) { compose.onAllNodesWithText("IDENTITY SETUP").fetchSemanticsNodes().isNotEmpty() }
        runBlocking {
            assertNull(prefs.username.first())
            assertFalse(prefs.isLoggedIn.first())
        }
    }

    @Test fun identityNeedsANameOfAtMost20AndOpensStartWithItsSessionId() {
        launch()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("GENERATE IDENTITY").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("GENERATE IDENTITY").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("x".repeat(21))
        compose.onNodeWithText("GENERATE IDENTITY").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Ada")
        compose.onNodeWithText("GENERATE IDENTITY").assertIsEnabled().performClick()

        compose.onNodeWithText("OPERATOR: Ada").assertExists()
        compose.onNodeWithText("•••••••••").performClick()
        val nineDigits = SemanticsMatcher("a 9-digit id") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.matches(Regex("\\d{9}")) }
        }
        compose.onNode(nineDigits).assertExists()
        compose.waitUntil(5_000) { runBlocking { prefs.isLoggedIn.first() } }
        runBlocking {
            assertEquals("Ada", prefs.username.first())
            assertTrue(prefs.userId.first()!!.matches(Regex("\\d{9}")))
        }
    }

    @Test fun endSessionReturnsToWelcomeWithPreferencesCleared() {
        launch()
        compose.signIn("Ada")
        compose.waitUntil(5_000) { runBlocking { prefs.isLoggedIn.first() } }
        compose.onNodeWithText("[END_SESSION]").performClick()
        compose.onNodeWithText("IDENTITY SETUP").assertExists()
        compose.waitUntil(5_000) { runBlocking { !prefs.isLoggedIn.first() } }
        runBlocking {
            assertNull(prefs.username.first())
            assertNull(prefs.userId.first())
        }
    }

    @Test fun supportDialogCopiesEachAddressToTheClipboard() {
        launch()
        compose.signIn("Ada")
        compose.onNodeWithText("[ FUEL_THE_GRID ]").performClick()
        compose.onNodeWithText("[ SUPPORT ]").assertExists()
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        compose.onNodeWithText("BTC: YOUR_BTC_ADDRESS").performClick()
        assertEquals("YOUR_BTC_ADDRESS", clipboard.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText("PayPal: donate@mail.example").performClick()
        assertEquals("donate@mail.example", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun joinNeedsAPasswordThenSavesTheRelayAndOpensTheChat() {
        val relay = startRelay()
        try {
            launch()
            compose.signIn("Ada")
            compose.onNodeWithText("[ ACCESS_SECURE_NODE ]").performClick()
            compose.onNodeWithText("Relay: ws://127.0.0.1:${relay.port}").assertExists()
            compose.onNodeWithText("[ OK ]").performClick()
            compose.onNodeWithText("Please enter the password").assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("pw")
            compose.onNodeWithText("[ OK ]").performClick()
            compose.onNodeWithText("[ BACK ]").assertExists()
            compose.waitUntil(5_000) {
                runBlocking { appContext.dataStore.data.first()[stringPreferencesKey("relay_url")] } == "ws://127.0.0.1:${relay.port}"
            }
        } finally {
            relay.stop()
        }
    }
}
