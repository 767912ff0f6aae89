/*
 * Collects a username on a terminal-styled setup screen and hands it back together with a freshly
 * generated numeric ID. The typed name lives in local Compose state. Input is length-limited as it
 * is typed. The button stays disabled until the name has non-blank content. On click, a random ID
 * is drawn and both strings go to the caller's callback, which decides what happens next.
 */
package com.example.blackecho.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.blackecho.ui.components.TerminalBackground
import com.example.blackecho.ui.theme.DarkGray
import com.example.blackecho.ui.theme.DarkGreen
import com.example.blackecho.ui.theme.MatrixGreen
import com.example.blackecho.ui.theme.TerminalBlack

/**
 * The callback receives (username, generatedId) in that order; this screen keeps nothing once it
 * fires.
 */
@Composable
fun WelcomeScreen(onRegistrationComplete: (String, String) -> Unit) {
    // The value is kept across recompositions by remember, but plain remember does not persist it
    // through a configuration change.
    var username by remember { mutableStateOf("") }

    TerminalBackground {
        // System-bar insets and the 24dp padding come before verticalScroll, so they frame the
        // scrolling viewport instead of scrolling away with the content; the scroll keeps the
        // button reachable when the keyboard shrinks the space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "BLACKECHO",
                color = MatrixGreen,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = "IDENTITY SETUP",
                color = DarkGreen,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )

            Spacer(modifier = Modifier.height(48.dp))

            // An edit that would exceed the limit is dropped whole rather than truncated: pasting
            // 25 characters into an empty field leaves it empty.
            OutlinedTextField(
                value = username,
                // Usernames are capped at 20 characters
                onValueChange = { if (it.length <= 20) username = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = MatrixGreen,
                    fontSize = 16.sp,
                    fontFamily = FontFamily.Monospace
                ),
                label = { Text("USERNAME", fontFamily = FontFamily.Monospace) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = MatrixGreen,
                    unfocusedTextColor = MatrixGreen,
                    focusedContainerColor = DarkGray.copy(alpha = 0.5f),
                    unfocusedContainerColor = DarkGray.copy(alpha = 0.3f),
                    cursorColor = MatrixGreen,
                    focusedIndicatorColor = MatrixGreen,
                    unfocusedIndicatorColor = DarkGreen,
                    focusedLabelColor = MatrixGreen,
                    unfocusedLabelColor = DarkGreen
                )
            )

            Spacer(modifier = Modifier.height(24.dp))

            // The ID comes from an inclusive range of 900,000,000 values, so it is always exactly
            // nine digits with no leading zero. The username is passed untrimmed, so " neo "
            // arrives with its spaces, while a name of only spaces keeps the button disabled.
            Button(
                onClick = {
                    val generatedId = (100000000..999999999).random().toString()
                    onRegistrationComplete(username, generatedId)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = username.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MatrixGreen,
                    contentColor = TerminalBlack,
                    disabledContainerColor = DarkGray.copy(alpha = 0.5f),
                    disabledContentColor = DarkGreen
                )
            ) {
                // No color is set here, so the text takes the button's content color:
                // TerminalBlack when enabled and DarkGreen when disabled.
                Text("GENERATE IDENTITY", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
