/*
 * Renders the home screen shown to a signed-in user: a header with the operator name, a
 * tap-to-reveal session ID and a logout button, plus two action buttons that each open a modal
 * dialog. All screen state lives in remembered Compose variables inside StartScreen, so the dialog
 * flags, the ID mask and the typed passphrase survive recomposition but are lost when the screen
 * leaves the composition. Joining goes through the join dialog, which rejects a blank passphrase
 * and otherwise hands the relay address and passphrase to onJoinRelay before closing itself. The
 * support dialog only copies text to the system clipboard, and logout is forwarded unchanged to
 * onLogout.
 */
package com.example.blackecho.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.blackecho.data.UserPreferences
import com.example.blackecho.ui.components.TerminalBackground
import com.example.blackecho.ui.theme.DarkGray
import com.example.blackecho.ui.theme.DarkGreen
import com.example.blackecho.ui.theme.MatrixGreen
import com.example.blackecho.ui.theme.TerminalBlack
import com.example.blackecho.ui.theme.WarningRed

/**
 * The caller owns the session and navigation: this screen only displays username and userId and
 * reports user actions through callbacks, never changing either value itself.
 */
@Composable
fun StartScreen(
    username: String,
    userId: String, 
    onJoinRelay: (String, String) -> Unit, 
    onDonate: () -> Unit,
    onLogout: () -> Unit
) {
    // The two dialog flags are independent, and each is switched only by its own button and its
    // own close handlers.
    var showJoinDialog by remember { mutableStateOf(false) }
    var showDonateDialog by remember { mutableStateOf(false) } 
    // Starts false, so the ID is masked every time the screen enters composition, and tapping the
    // ID row flips it.
    var isIdVisible by remember { mutableStateOf(false) }
    // Neither OK nor Cancel clears this value, so reopening the join dialog shows the last text
    // that was typed.
    var sessionPassphrase by remember { mutableStateOf("") }
    // Null means no error is shown. The OK check sets it, and editing the field, Cancel or a
    // successful submit clears it.
    var joinPassphraseError by remember { mutableStateOf<String?>(null) }

    // Read from JVM system properties on every recomposition, with the literal used when the key
    // is unset. This same value is both shown in the join dialog and passed to onJoinRelay, so the
    // two always agree.
    val relayUrl = System.getProperty(UserPreferences.RELAY_URL_PROPERTY) ?: "wss://relay.example"
    // Shown in the support dialog and copied as is to the clipboard by its button, as is the value
    // below.
    val btcAddress = "YOUR_BTC_ADDRESS"
    val paypalEmail = "donate@mail.example"
    // Captured during composition because the clipboard onClick lambdas run outside composition,
    // where LocalContext.current cannot be read.
    val context = LocalContext.current

    TerminalBackground {
        // SpaceBetween pushes the header group to the top and the action buttons to the bottom of
        // the height left inside the system bar insets and the 24dp padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding() 
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween 
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The Box lets the title stay centred while the logout button sits at the end of
                // the same row. TopStart only places children with no align of their own, and both
                // children here set one.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Text(
                        text = "BLACKECHO",
                        modifier = Modifier.align(Alignment.Center),
                        color = MatrixGreen,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // onLogout is called directly, with no confirmation step on this screen.
                    TextButton(
                        onClick = onLogout,
                        modifier = Modifier.align(Alignment.CenterEnd)
                    ) {
                        Text("[END_SESSION]", color = WarningRed, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = "OPERATOR: $username",
                    color = DarkGreen,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                )

                // The clickable is on the whole row, so tapping either the label or the value
                // toggles visibility.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .clickable { isIdVisible = !isIdVisible },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "SESSION ID: ",
                        color = DarkGreen,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    // The mask is a fixed run of nine dots whatever the length of userId, so the
                    // masked form does not reveal the ID's length. The colour switches to
                    // WarningRed while the ID is shown.
                    Text(
                        text = if (isIdVisible) userId else "•••••••••",
                        color = if (isIdVisible) WarningRed else MatrixGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // This hint follows the same flag, so it changes to the one-time key note once the
                // ID is revealed.
                Text( 
                    text = if (isIdVisible) "(ONE-TIME SESSION KEY)" else "(TAP TO REVEAL)",
                    color = DarkGreen.copy(alpha = 0.5f),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only opens the join dialog; the relay is joined from that dialog's OK handler.
                Button(
                    onClick = { showJoinDialog = true },
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MatrixGreen,
                        contentColor = TerminalBlack
                    )
                ) {
                    Text("[ ACCESS_SECURE_NODE ]", fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = {
                        showDonateDialog = true
                    },
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WarningRed,
                        contentColor = TerminalBlack
                    )
                ) {
                    Text("[ FUEL_THE_GRID ]", letterSpacing = 1.sp)
                }
            }
        }
    }

    // Dismissing by tapping outside or pressing back only clears the flag, unlike Cancel, which
    // also clears the error.
    if (showJoinDialog) {
        AlertDialog(
            onDismissRequest = { showJoinDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (sessionPassphrase.isBlank()) {
                            // isBlank rejects both empty and whitespace-only input. For example, "
                            // " sets this message, the dialog stays open and onJoinRelay is not
                            // called. A non-blank passphrase is passed exactly as typed, including
                            // any surrounding spaces.
                            joinPassphraseError = "Please enter the password"
                            // The label returns from the onClick lambda passed to Button, not from
                            // StartScreen, so the rest of the handler is skipped.
                            return@Button
                        }
                        joinPassphraseError = null
                        onJoinRelay(relayUrl, sessionPassphrase)
                        showJoinDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MatrixGreen,
                        contentColor = TerminalBlack
                    )
                ) {
                    Text("[ OK ]", fontFamily = FontFamily.Monospace)
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showJoinDialog = false
                    joinPassphraseError = null
                }) {
                    Text("[ CANCEL ]", color = MatrixGreen, fontFamily = FontFamily.Monospace)
                }
            },
            title = {
                Text("[ JOIN_RELAY ]", color = MatrixGreen, fontFamily = FontFamily.Monospace)
            },
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Shows the same relayUrl that OK passes to onJoinRelay, so the user can see
                    // which relay the passphrase is sent with.
                    Text(
                        text = "Relay: $relayUrl",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = DarkGreen,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )

                    // Every keystroke updates the passphrase and clears the error, so the message
                    // disappears as soon as the user edits the field.
                    OutlinedTextField(
                        value = sessionPassphrase,
                        onValueChange = {
                            sessionPassphrase = it
                            joinPassphraseError = null
                        },
                        textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                        label = {
                            Text("Shared session password")
                        },
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = MatrixGreen,
                            unfocusedTextColor = MatrixGreen,
                            focusedContainerColor = TerminalBlack,
                            unfocusedContainerColor = TerminalBlack,
                            cursorColor = MatrixGreen,
                            focusedIndicatorColor = MatrixGreen,
                            unfocusedIndicatorColor = DarkGreen
                        ),
                        singleLine = true
                    )

                    // The error line is only added while an error is set, so the dialog height
                    // changes when it appears or goes away.
                    joinPassphraseError?.let {
                        Text(
                            text = it,
                            modifier = Modifier.padding(top = 4.dp),
                            color = WarningRed,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            },
            containerColor = DarkGray
        )
    }

    // The support dialog has only a Close button. An outside tap or back press closes it the same
    // way, since both only clear the flag.
    if (showDonateDialog) {
        AlertDialog(
            onDismissRequest = { showDonateDialog = false },
            confirmButton = {
                TextButton(onClick = { showDonateDialog = false }) {
                    Text("[ CLOSE ]", color = WarningRed, fontFamily = FontFamily.Monospace, fontSize = 10.sp)
                }
            },
            title = {
                Text("[ SUPPORT ]", color = MatrixGreen, fontFamily = FontFamily.Monospace)
            },
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // BTC Button
                    Button(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("BTC Address", btcAddress)
                            clipboard.setPrimaryClip(clip)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TerminalBlack
                        )
                    ) {
                        // The enclosing button's onClick puts this value on the primary clip under
                        // the label "BTC Address", replacing whatever was there before. No
                        // feedback is shown here after copying.
                        Text(
                            text = "BTC: $btcAddress",
                            color = MatrixGreen,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    // PayPal Button
                    Button(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("PayPal Email", paypalEmail)
                            clipboard.setPrimaryClip(clip)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MatrixGreen,
                            contentColor = TerminalBlack
                        )
                    ) {
                        // This button works the same way as the one above, copying the value under
                        // the label "PayPal Email". It uses MatrixGreen as its background and
                        // TerminalBlack as its content colour.
                        Text(
                            text = "PayPal: $paypalEmail",
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            },
            containerColor = DarkGray
        )
    }
}
