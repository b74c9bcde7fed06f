/*
 * Enumerates the five kinds of note widget.
 */
package com.norredex.app.widgets

enum class NoteWidgetKind { TITLES, BODY, STACK, QUICK, DRAW }
