/*
 * Turns a WorkCellStyle of CSS-like strings into Compose text styling and a cell background. Any
 * value that is missing, malformed or out of range falls back to the matching field of the base
 * TextStyle, and a null style returns the base unchanged. workFormatColor is the colour parser
 * behind both the text colour and the background.
 */
package com.norredex.app.ui

import android.graphics.Typeface

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norredex.app.data.WorkCellStyle

fun workFormatColor(value: String?, fallback: Color): Color {
    // Accepts only #RRGGBB or #RRGGBBAA, so short #RGB forms and named colours return the
    // fallback.
    if (value == null || !Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?").matches(value)) return fallback
    val hex = value.drop(1)
    val rgb = hex.take(6).toLong(16)
    // The optional alpha comes last in the string but is shifted into the top byte, so #ff000080
    // becomes 0x80ff0000, which is half-transparent red; without it alpha is 255, fully opaque.
    val alpha = if (hex.length == 8) hex.takeLast(2).toLong(16) else 255L
    return Color((alpha shl 24) or rgb)
}

fun WorkCellStyle?.workTextStyle(base: TextStyle): TextStyle {
    if (this == null) return base
    // A NaN, infinite or out-of-range size such as 4 is ignored and the base size kept; an
    // accepted value is used as sp.
    val size = fontSize?.takeIf { it.isFinite() && it in 6.0..200.0 }?.toFloat()
    // Only the first family of a CSS-like list is used; values with markup characters are rejected.
    val family = fontFamily?.takeIf {
        // For example "'Open Sans', serif" passes the check, splits on the comma, and has its
        // spaces and quotes stripped to give Open Sans.
        it.length <= 200 && !it.any { ch -> ch == ';' || ch == '{' || ch == '}' || ch == '<' || ch == '>' || ch == '\\' }
    }?.split(',')
        ?.firstOrNull()
        ?.trim()
        ?.trim('\'', '"')
        ?.takeIf { it.isNotBlank() }
    // These are substring checks, so "underline line-through" yields both decorations, which are
    // then combined.
    val decorations = buildList {
        if (textDecoration?.contains("underline") == true) add(TextDecoration.Underline)
        if (textDecoration?.contains("line-through") == true) add(TextDecoration.LineThrough)
    }
    // letterSpacing is always reset to zero, even when base sets it. lineHeight follows the parsed
    // size at 1.4 times, so 10 gives 14.sp, and keeps the base value when no size was accepted.
    return base.copy(
        color = workFormatColor(color, base.color),
        fontSize = size?.sp ?: base.fontSize,
        fontWeight = fontWeight?.takeIf { it in 100..900 }?.let { FontWeight(it) } ?: base.fontWeight,
        fontStyle = when (fontStyle) {
            "italic", "oblique" -> FontStyle.Italic
            "normal" -> FontStyle.Normal
            else -> base.fontStyle
        },
        fontFamily = family?.let { FontFamily(Typeface.create(it, Typeface.NORMAL)) } ?: base.fontFamily,
        letterSpacing = 0.sp,
        textDecoration = when {
            textDecoration == null -> base.textDecoration
            // A value that matches neither keyword, such as "none", clears any decoration
            // inherited from base rather than keeping it.
            decorations.isEmpty() -> TextDecoration.None
            else -> TextDecoration.combine(decorations)
        },
        textAlign = when (textAlign) {
            "center" -> TextAlign.Center
            "right" -> TextAlign.Right
            "justify" -> TextAlign.Justify
            "left" -> TextAlign.Left
            "start" -> TextAlign.Start
            "end" -> TextAlign.End
            else -> base.textAlign
        },
        lineHeight = size?.times(1.4f)?.sp ?: base.lineHeight
    )
}

/**
 * A null format adds nothing, not even padding. Padding comes before the clip, so the rounded
 * background sits 2.dp inside the cell's bounds and is transparent when the colour is missing or
 * invalid.
 */
fun Modifier.workFormattedCell(format: WorkCellStyle?, radius: Dp = 4.dp): Modifier {
    if (format == null) return this
    return padding(2.dp)
        .clip(RoundedCornerShape(radius))
        .background(workFormatColor(format.backgroundColor, Color.Transparent))
}
