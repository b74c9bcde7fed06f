/*
 * Holds the app's fixed colours as opaque ARGB values in one object, so callers share the same
 * shades.
 */
package com.norredex.app.ui

import androidx.compose.ui.graphics.Color

internal object NotePalette {
    val background = Color(0xffe4e4e4)
    val main = Color(0xff1b7050)
    val navy = Color(0xff1c2578)
    val gold = Color(0xffd4aa37)
    val ink = Color(0xff23352d)
    val muted = Color(0xff536159)
    val border = Color(0xff85948a)
    val paper = Color(0xfffffdf7)
}
