package com.norredex.app.chat

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB; Ink matches the popup text color.
 */
object ChatPalette {
    val Ink = Color(0xFF20332D)
    val Muted = Color(0xFF667A71)
    val Canvas = Color(0xFFF4F7F5)
    val Line = Color(0xFFE0E8E2)
    val Green = Color(0xFF18745C)
    val GreenSoft = Color(0xFFE5F2EB)
    val Gold = Color(0xFF956522)
    val GoldSoft = Color(0xFFFFF1D8)
    val GoldCanvas = Color(0xFFFBF8F1)
    val Error = Color(0xFFAB3B48)
}
