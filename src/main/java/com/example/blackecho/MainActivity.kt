/*
 * Runs a Compose app that moves between welcome, start and chat screens, with the current screen
 * held in one state variable. MainActivity applies a dark theme and hands off to AppNavigation.
 * AppNavigation builds the preference and contact stores on one shared DataStore and wipes saved
 * session data at launch, showing a spinner until that finishes. Registering saves the name and id
 * and opens Start, joining a relay opens Chat, and logging out clears preferences and returns to
 * Welcome. ChatScreenWithNav builds a ChatViewModel keyed by user and session passphrase, and
 * passes its connect call to ChatScreen.
 */
package com.example.blackecho

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.blackecho.data.ContactManager
import com.example.blackecho.data.UserPreferences
import com.example.blackecho.ui.screens.ChatScreen
import com.example.blackecho.ui.screens.StartScreen
import com.example.blackecho.ui.screens.WelcomeScreen
import com.example.blackecho.ui.theme.MatrixGreen
import com.example.blackecho.ui.theme.TerminalBlack
import com.example.blackecho.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

/**
 * The delegate yields a single DataStore for this file name whichever Context reads it, so
 * UserPreferences and ContactManager below write to the same store.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = MatrixGreen, background = TerminalBlack, surface = TerminalBlack)) {
                // The activity itself is passed as the Context that the stores and the chat
                // ViewModel are built from.
                AppNavigation(this)
            }
        }
    }
}

@Composable
fun AppNavigation(context: Context) {
    // remember keeps these objects across recompositions, so the stores are built once while
    // AppNavigation stays in composition.
    val dataStore = remember { context.dataStore }
    val userPreferences = remember { UserPreferences(dataStore) }
    val contactManager = remember { ContactManager(dataStore) }
    val coroutineScope = rememberCoroutineScope()
    
    // Null means the startup effect has not finished, and the loading branch below covers that
    // case.
    var currentScreen by remember { mutableStateOf<Screen?>(null) }
    var userId by remember { mutableStateOf<String?>(null) }
    var username by remember { mutableStateOf<String?>(null) }
    var sessionPassphrase by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    
    // Keyed on Unit, so it runs once on entering composition and recomposition does not restart
    // it. If clearing fails, the catch still lands on Welcome, and finally always drops the
    // spinner.
    LaunchedEffect(Unit) {
        try {
            // Clear any old session data on startup
            userPreferences.clear()
            userPreferences.setLoggedIn(false)
            // Always start with welcome screen, regardless of previous state
            currentScreen = Screen.Welcome
        } catch (e: Exception) {
            currentScreen = Screen.Welcome
        } finally {
            isLoading = false
        }
    }
    
    // The early return keeps the screen switch from being composed until startup has chosen a
    // screen.
    if (isLoading || currentScreen == null) {
        // Show loading indicator
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = MatrixGreen)
        }
        return
    }
    
    when (currentScreen) {
        is Screen.Welcome -> {
            WelcomeScreen(
                onRegistrationComplete = { name, id ->
                    username = name
                    userId = id
                    
                    coroutineScope.launch {
                        // These writes run in the background while the screen switches at once.
                        // Start reads the in-memory username and userId, so it does not wait for
                        // the saves.
                        userPreferences.saveUsername(name)
                        userPreferences.saveUserId(id)
                        userPreferences.setLoggedIn(true)
                    }
                    
                    currentScreen = Screen.Start
                }
            )
        }
        is Screen.Start -> {
            // These fallbacks apply only if the in-memory name or id is null.
            StartScreen(
                username = username ?: "Ghost",
                userId = userId ?: "000000000",
                onJoinRelay = { url, pass ->
                    coroutineScope.launch {
                        // Only the relay URL is saved. The passphrase stays in composition state
                        // and is lost when AppNavigation leaves composition.
                        userPreferences.saveRelayUrl(url)
                    }
                    sessionPassphrase = pass
                    currentScreen = Screen.Chat
                },
                onDonate = {
                },
                onLogout = {
                    coroutineScope.launch {
                        // Both calls run in order in one coroutine, so logged-in is set to false
                        // after the clear. The in-memory username and userId are not reset here
                        // and stay until the next registration overwrites them.
                        userPreferences.clear()
                        userPreferences.setLoggedIn(false)
                    }
                    currentScreen = Screen.Welcome
                }
            )
        }
        is Screen.Chat -> {
            // Copying to a local val lets the null check smart-cast, which a delegated var does
            // not allow.
            val currentUserId = userId
            // With no id, the else branch writes state during composition, which recomposes
            // straight into Welcome.
            if (currentUserId != null) {
                ChatScreenWithNav(
                    userId = currentUserId,
                    username = username ?: "Ghost",
                    passphrase = emptyList(),
                    sessionPassphrase = sessionPassphrase,
                    contactManager = contactManager,
                    userPreferences = userPreferences,
                    onNavigateToSettings = { 
                        currentScreen = Screen.Start 
                    }
                )
            } else {
                // Redirect to welcome if userId is lost
                currentScreen = Screen.Welcome
            }
        }
        is Screen.Settings -> {
            // Go back to Start
            currentScreen = Screen.Start
        }
        else -> {
            Box(modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * Builds or reuses the chat ViewModel for this user and session, then shows the chat UI with a
 * connect callback and a way back to Start.
 */
@Composable
fun ChatScreenWithNav(
    userId: String,
    username: String,
    passphrase: List<String>,
    sessionPassphrase: String?,
    contactManager: ContactManager,
    userPreferences: UserPreferences,
    onNavigateToSettings: () -> Unit
) {
    // The Context is captured for the factory, which runs only when no ViewModel exists yet for
    // the key.
    val context = LocalContext.current
    
    // ViewModel is keyed per user and session passphrase, so each session gets its own instance
    val viewModelKey = "chat_${userId}_${sessionPassphrase ?: "default"}"
    
    val viewModel: ChatViewModel = viewModel(
        key = viewModelKey,
        factory = object : ViewModelProvider.Factory {
            // The factory builds a ChatViewModel whatever modelClass is asked for. The cast holds
            // because the caller requests ChatViewModel.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val chatViewModel = ChatViewModel(
                    context = context,
                    passphrase = passphrase,
                    contactManager = contactManager,
                    userPreferences = userPreferences,
                    activeUserId = userId,
                    activeUsername = username,
                    sessionPassphrase = sessionPassphrase
                )
                @Suppress("UNCHECKED_CAST")
                return chatViewModel as T
            }
        }
    )
    
    // The third positional argument is the connect callback, and ChatScreen decides when to call
    // it.
    ChatScreen(
        viewModel = viewModel,
        modifier = Modifier.fillMaxSize(),
        { viewModel.connect() },
        onNavigateToSettings = onNavigateToSettings
    )
}
