package com.norredex.app.widgets

internal enum class NoteWidgetKind { TITLES, BODY, STACK, QUICK, DRAW }
