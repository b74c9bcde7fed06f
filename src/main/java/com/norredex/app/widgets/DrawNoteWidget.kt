/*
 * Subclasses BaseNoteWidget with no body, so its behaviour is entirely inherited.
 */
package com.norredex.app.widgets

class DrawNoteWidget : BaseNoteWidget()
