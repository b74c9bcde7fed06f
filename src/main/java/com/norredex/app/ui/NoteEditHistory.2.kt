package com.norredex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Ctrl/Cmd+Z undoes, Ctrl/Cmd+Shift+Z or Ctrl/Cmd+Y redoes.
internal fun Modifier.noteHistoryKeys(enabled: Boolean, onUndo: () -> Unit, onRedo: () -> Unit): Modifier = onPreviewKeyEvent {
    // Alt combos pass through. Only key-down is handled, and returning true hides it from the
    // focused field. When disabled, every key goes through.
    enabled && it.type == KeyEventType.KeyDown && !it.isAltPressed && (it.isCtrlPressed || it.isMetaPressed) && when (it.key) {
        // Shift turns Z into redo, so Ctrl/Cmd+Shift+Z never undoes.
        Key.Z -> { if (it.isShiftPressed) onRedo() else onUndo(); true }
        Key.Y -> { onRedo(); true }
        else -> false
    }
}

@Composable
internal fun NoteHistoryButtons(canUndo: Boolean, canRedo: Boolean, onUndo: () -> Unit, onRedo: () -> Unit) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // Each entry is glyph, accessibility label and enabled flag. Disabled buttons draw their
        // icon at 35% alpha.
        listOf(Triple(NoteGlyph.Undo, "실행취소", canUndo), Triple(NoteGlyph.Redo, "다시실행", canRedo)).forEach { (glyph, name, enabled) ->
            IconButton(if (glyph == NoteGlyph.Undo) onUndo else onRedo, noteKeyboardControl(Modifier.size(38.dp)).semantics { contentDescription = name }, enabled = enabled) { NoteIcon(glyph, tint = Color.White.copy(alpha = if (enabled) 1f else .35f)) }
        }
    }
}
