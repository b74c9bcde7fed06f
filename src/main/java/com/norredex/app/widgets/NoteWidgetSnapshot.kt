/*
 * Turns a widget kind, its settings and note rows into the items the widget displays.
 */
package com.norredex.app.widgets

import com.norredex.app.data.NoteDto

data class NoteWidgetSnapshot(val kind: NoteWidgetKind, val settings: NoteWidgetSettings, val rows: List<NoteDto>, val attachments: Set<String>) {
    val items: List<NoteWidgetItem> get() = when (kind) {
        NoteWidgetKind.STACK -> rows.map { NoteWidgetItem(it, it.content.take(4000)) }
        // Uses the note with the chosen id, or the first row if none is set. Empty lines become "
        // ", lines are cut into 800-character pieces, and a date item with index Int.MAX_VALUE
        // comes last.
        NoteWidgetKind.BODY -> rows.firstOrNull { settings.noteId.isBlank() || it.id == settings.noteId }?.let { n -> (n.content.ifBlank { "내용이 없는 메모입니다." }.split('\n').flatMap { if (it.isEmpty()) listOf(" ") else it.chunked(800) }.mapIndexed { i, s -> NoteWidgetItem(n, s, i) } + NoteWidgetItem(n, NoteWidgetCache.date(n), Int.MAX_VALUE)) }.orEmpty()
        else -> rows.map { NoteWidgetItem(it) }
    }
}
