/*
 * Lets a user either create an account from a newly generated 12-word passphrase or log in by
 * typing 12 words, all on one scrolling screen. A few remembered state values pick the active tab
 * and, on the create tab, whether words have been generated yet; these values decide which of
 * three views is drawn. Generating words, checking them and deriving a user id are all handed to
 * PassphraseManager. The screen stores nothing itself: its only output is one of the two
 * callbacks, each given the derived user id and the word list it came from.
 */
package com.example.blackecho.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.blackecho.auth.PassphraseManager
import com.example.blackecho.ui.theme.DarkGray
import com.example.blackecho.ui.theme.DarkGreen
import com.example.blackecho.ui.theme.MatrixGreen
import com.example.blackecho.ui.theme.TerminalBlack
import com.example.blackecho.ui.theme.WarningRed

/**
 * onAccountCreated receives the id and the generated words after the user confirms them;
 * onLoginSuccess receives the id and the typed words, but only after both the count check and
 * PassphraseManager validation pass.
 */
@Composable
fun AccountScreen(
    onAccountCreated: (String, List<String>) -> Unit,
    onLoginSuccess: (String, List<String>) -> Unit
) {
    // True shows the create tab, which is also where the screen opens. Switching tabs clears
    // neither passphrase nor inputWords, so each tab keeps its content when the user switches
    // back.
    var isCreatingAccount by remember { mutableStateOf(true) }
    // An empty list means nothing has been generated yet; on the create tab this alone chooses
    // between the generate view and the word grid.
    var passphrase by remember { mutableStateOf<List<String>>(emptyList()) }
    // Holds exactly 12 slots, and slot i is the field labelled i+1. Compose only notices when the
    // array is replaced, not when an element changes, so edits must assign a new copy.
    var inputWords by remember { mutableStateOf(Array(12) { "" }) }
    // Null hides the error text; a message is assigned only by the login button's checks.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // While true, the generate button is disabled and shows a spinner in place of its label.
    var isGenerating by remember { mutableStateOf(false) }
    
    // Blink animation
    val infiniteTransition = rememberInfiniteTransition(label = "blink")
    // Runs from 0.3 to 1.0 in 1000 ms, then back again because of Reverse, so one full pulse takes
    // 2000 ms and repeats without end.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "blink"
    )
    
    // Padding is applied before verticalScroll, so the content scrolls inside the 24 dp margin,
    // and scrolling keeps the 12 input fields or the word card reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TerminalBlack)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        Text(
            text = "BLACKECHO",
            color = MatrixGreen,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
        
        Text(
            text = "ZERO-KNOWLEDGE AUTHENTICATION",
            color = DarkGreen,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // Tab selector
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The selected tab is drawn filled green with black text and the other is drawn dark
            // gray with green text; the second button uses the negated flag, so exactly one looks
            // selected.
            Button(
                onClick = { isCreatingAccount = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isCreatingAccount) MatrixGreen else DarkGray,
                    contentColor = if (isCreatingAccount) TerminalBlack else MatrixGreen
                )
            ) {
                Text("CREATE", fontFamily = FontFamily.Monospace)
            }
            
            Spacer(modifier = Modifier.width(16.dp))
            
            Button(
                onClick = { isCreatingAccount = false },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (!isCreatingAccount) MatrixGreen else DarkGray,
                    contentColor = if (!isCreatingAccount) TerminalBlack else MatrixGreen
                )
            ) {
                Text("LOGIN", fontFamily = FontFamily.Monospace)
            }
        }
        
        Spacer(modifier = Modifier.height(24.dp))
        
        // Three views are possible: create with no words yet, create showing the generated words,
        // or the login form.
        if (isCreatingAccount) {
            // Account creation
            if (passphrase.isEmpty()) {
                // Generate passphrase
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "GENERATE 12-WORD PASSPHRASE",
                        color = MatrixGreen,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    
                    // generatePassphrase runs inside the click handler itself, and its result
                    // replaces passphrase, which switches this branch over to the word grid.
                    Button(
                        onClick = {
                            isGenerating = true
                            passphrase = PassphraseManager.generatePassphrase()
                            isGenerating = false
                        },
                        enabled = !isGenerating,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MatrixGreen,
                            contentColor = TerminalBlack
                        )
                    ) {
                        // Shows the small spinner in place of the label whenever isGenerating is
                        // true.
                        if (isGenerating) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = TerminalBlack
                            )
                        } else {
                            Text("GENERATE", fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            } else {
                // Show generated passphrase
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "SAVE THIS PASSPHRASE",
                        color = WarningRed,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    
                    Text(
                        text = "You cannot recover your account without it",
                        color = DarkGreen,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    
                    // Display passphrase in grid
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = DarkGray)
                    ) {
                        // Lays the words out as a grid, three to a row, inside the dark card.
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // chunked(3) turns 12 words into 4 rows of 3; a list whose size isn't
                            // a multiple of 3 would end in a shorter row.
                            passphrase.chunked(3).forEach { rowWords ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The number shown is looked up in the full list, not taken
                                    // from the row, so the third word of row two shows "6." and
                                    // not "3.".
                                    rowWords.forEach { word ->
                                        val index = passphrase.indexOf(word)
                                        // weight(1f) gives every word in a row an equal share of
                                        // the width, so the columns line up from row to row.
                                        Text(
                                            text = "${index + 1}. $word",
                                            modifier = Modifier.weight(1f),
                                            color = MatrixGreen,
                                            fontSize = 12.sp,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    }
                                }
                            }
                        }
                    }
                    
                    // Derives the user id from the shown words and passes both to the caller; this
                    // screen's state is left unchanged afterwards.
                    Button(
                        onClick = {
                            // Create account
                            val userId = PassphraseManager.generateUserId(passphrase)
                            onAccountCreated(userId, passphrase)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MatrixGreen,
                            contentColor = TerminalBlack
                        )
                    ) {
                        Text("CREATE ACCOUNT", fontFamily = FontFamily.Monospace)
                    }
                    
                    // Clearing the list returns to the generate view and throws away the words now
                    // shown, so the next generate call gives a new set.
                    TextButton(
                        onClick = { passphrase = emptyList() }
                    ) {
                        Text("Generate New", fontFamily = FontFamily.Monospace)
                    }
                }
            }
        } else {
            // Login with passphrase
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The login form below collects the words one field at a time rather than as one
                // pasted string.
                Text(
                    text = "ENTER 12-WORD PASSPHRASE",
                    color = MatrixGreen,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace
                )
                
                // (0 until 12).chunked(3) gives [0,1,2], [3,4,5], [6,7,8], [9,10,11], so the
                // fields form four rows of three and each index keys both its value and its
                // placeholder number.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    (0 until 12).chunked(3).forEach { chunk ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            chunk.forEach { index ->
                                OutlinedTextField(
                                    value = inputWords[index],
                                    onValueChange = { newValue ->
                                        // Replace the array so the state change triggers recomposition
                                        inputWords = inputWords.copyOf().also {
                                            // Every keystroke is lowercased and trimmed before it
                                            // is stored, so "Apple " is kept as "apple". Because
                                            // the trim runs on each change, a space typed at
                                            // either end vanishes at once, while spaces inside the
                                            // text stay.
                                            it[index] = newValue.lowercase().trim()
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    textStyle = TextStyle(
                                        fontFamily = FontFamily.Monospace,
                                        fontSize = 12.sp
                                    ),
                                    placeholder = {
                                        Text(
                                            text = "${index + 1}",
                                            color = DarkGreen.copy(alpha = 0.5f),
                                            fontSize = 10.sp,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    },
                                    singleLine = true,
                                    colors = TextFieldDefaults.colors(
                                        focusedTextColor = MatrixGreen,
                                        unfocusedTextColor = MatrixGreen,
                                        focusedContainerColor = DarkGray,
                                        unfocusedContainerColor = DarkGray,
                                        focusedIndicatorColor = MatrixGreen,
                                        unfocusedIndicatorColor = DarkGreen.copy(alpha = 0.5f)
                                    )
                                )
                            }
                        }
                    }
                }
                
                // Shown only once a login attempt has set a message, placed just above the login
                // button.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage!!,
                        color = WarningRed,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                
                // Blank slots are dropped while the remaining words keep their field order. Since
                // the array has exactly 12 slots, a result of size 12 means that every field was
                // filled.
                Button(
                    onClick = {
                        val enteredPassphrase = inputWords
                            .filter { it.isNotBlank() }
                        
                        if (enteredPassphrase.size != 12) {
                            // For example, with 11 fields filled the filtered list has size 11, so
                            // this message is set and validation is never reached.
                            errorMessage = "Please enter all 12 words"
                            // Leaves only this click lambda; the callback is skipped and the
                            // composable carries on drawing.
                            return@Button
                        }
                        
                        if (!PassphraseManager.validatePassphrase(enteredPassphrase)) {
                            // The count is already right here, so reaching this line means
                            // PassphraseManager rejected the words themselves.
                            errorMessage = "Invalid passphrase format"
                            return@Button
                        }
                        
                        val userId = PassphraseManager.generateUserId(enteredPassphrase)
                        onLoginSuccess(userId, enteredPassphrase)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MatrixGreen,
                        contentColor = TerminalBlack
                    )
                ) {
                    // The login action stays enabled at all times; incomplete or rejected input is
                    // caught inside the click handler instead of by disabling the button.
                    Text("LOGIN", fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
