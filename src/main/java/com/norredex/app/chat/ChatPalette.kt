package com.norredex.app.chat

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB; ink matches the popup text color.
 */
object ChatPalette {
    val ink = Color(0xFF20332D)
    val muted = Color(0xFF667A71)
    val canvas = Color(0xFFF4F7F5)
    val line = Color(0xFFE0E8E2)
    val green = Color(0xFF18745C)
    val greenSoft = Color(0xFFE5F2EB)
    val gold = Color(0xFF956522)
    val goldSoft = Color(0xFFFFF1D8)
    val goldCanvas = Color(0xFFFBF8F1)
    val error = Color(0xFFAB3B48)
}

// The accents read by name outside the palette: green for unread counts, gold for delivery states.
val chatGreen = ChatPalette.green
val chatAmber = ChatPalette.gold
