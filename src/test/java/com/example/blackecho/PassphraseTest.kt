package com.example.blackecho

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.blackecho.auth.PassphraseManager
import com.example.blackecho.crypto.EncryptionService
import com.example.blackecho.data.SecureStorage
import com.example.blackecho.stubs.FakeAndroidKeyStore
import com.example.blackecho.ui.screens.AccountScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PassphraseManager's rules, AccountScreen in a host of its own, and SecureStorage. */
@RunWith(RobolectricTestRunner::class)
class PassphraseTest {
    @get:Rule val compose = createComposeRule()

    @Test fun passphrasesAreTwelveListWordsAndValidationRejectsOthers() {
        val words = PassphraseManager.generatePassphrase()
        assertEquals(12, words.toSet().size)
        assertTrue(PassphraseManager.validatePassphrase(words))
        assertFalse(PassphraseManager.validatePassphrase(words.drop(1)))
        assertFalse(PassphraseManager.validatePassphrase(words.dropLast(1) + "notaword"))
    }

    @Test fun userIdDependsOnlyOnTheWords() {
        val words = PassphraseManager.generatePassphrase()
        assertEquals(PassphraseManager.generateUserId(words), PassphraseManager.generateUserId(words.toList()))
        assertNotEquals(PassphraseManager.generateUserId(words), PassphraseManager.generateUserId(words.reversed()))
    }

    @Test fun onePasswordDerivesOneKeyAndAnotherCannotDecrypt() {
        val sealed = EncryptionService.encrypt("hello", PassphraseManager.deriveKeyFromPassphrase("open sesame".split(" ")))
        assertEquals("hello", EncryptionService.decrypt(sealed, PassphraseManager.deriveKeyFromPassphrase("open sesame".split(" "))))
        val other = PassphraseManager.deriveKeyFromPassphrase(listOf("other"))
        assertTrue(runCatching { EncryptionService.decrypt(sealed, other) }.exceptionOrNull() is SecurityException)
    }

    @Test fun accountScreenCreatesAnAccountAndLogsBackInWithItsWords() {
        var created: Pair<String, List<String>>? = null
        var loggedIn: String? = null
        compose.setContent { AccountScreen(onAccountCreated = { id, words -> created = id to words }, onLoginSuccess = { id, _ -> loggedIn = id }) }

        compose.onNodeWithText("GENERATE").performClick()
        compose.onNodeWithText("SAVE THIS PASSPHRASE").assertExists()
        compose.onNodeWithText("CREATE ACCOUNT").performScrollTo().performClick()
        val (userId, words) = created!!
        assertEquals(12, words.toSet().size)
        words.forEachIndexed { i, word -> compose.onNodeWithText("${i + 1}. $word").assertExists() }

        compose.onNodeWithText("LOGIN").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        words.dropLast(1).forEachIndexed { i, word -> fields[i].performScrollTo().performTextInput(" ${word.uppercase()} ") }
        compose.onAllNodesWithText("LOGIN")[1].performScrollTo().performClick()
        compose.onNodeWithText("Please enter all 12 words").assertExists()
        assertNull(loggedIn)

        fields[11].performScrollTo().performTextInput("zzzz")
        compose.onAllNodesWithText("LOGIN")[1].performScrollTo().performClick()
        compose.onNodeWithText("Invalid passphrase format").assertExists()
        assertNull(loggedIn)

        fields[11].performScrollTo().performTextReplacement(words[11].replaceFirstChar { it.uppercase() })
        compose.onAllNodesWithText("LOGIN")[1].performScrollTo().performClick()
        assertEquals(userId, loggedIn)
    }

    @Test fun secureStorageKeepsAndClearsAPassphrase() = runBlocking {
        assertFalse("no keystore, no storage", SecureStorage(appContext).savePassphrase(listOf("a", "b")))
        FakeAndroidKeyStore.install()
        try {
            val storage = SecureStorage(appContext)
            assertTrue(storage.savePassphrase(listOf("alpha", "bravo")))
            assertEquals(listOf("alpha", "bravo"), SecureStorage(appContext).getPassphrase())
            assertTrue(storage.clearPassphrase())
            assertNull(storage.getPassphrase())
        } finally {
            FakeAndroidKeyStore.uninstall()
        }
    }
}
