package com.example.blackecho.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.blackecho.ui.theme.TerminalBlack

@Composable
fun TerminalBackground(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(TerminalBlack)) {
        content()
    }
}
