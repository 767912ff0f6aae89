package com.example.blackecho.ui.theme

import androidx.compose.ui.graphics.Color

val MatrixGreen = Color(0xFF00FF41)
val DarkGreen = Color(0xFF00A82B)
val DarkGray = Color(0xFF1C1C1C)
val TerminalBlack = Color(0xFF050505)
val WarningRed = Color(0xFFFF3B30)
