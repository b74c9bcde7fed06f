/*
 * Defines a fixed set of named glyph constants, one per icon kind, with no data attached.
 */
package com.norredex.app.ui

enum class NoteGlyph {
    Back, Settings, Folder, Star, ChevronDown, ChevronUp, Attachment, More,
    Notebook, Plus, Check, Ruled, Plain, Trash, Keyboard, Share, Download,
    Refresh, Photos, Exit, Undo, Redo, Chat, Bell, People, Close
}
