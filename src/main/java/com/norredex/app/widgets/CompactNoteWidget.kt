package com.norredex.app.widgets

/**
 * Adds nothing to BaseNoteWidget; a smaller title list under its own class.
 */
class CompactNoteWidget : BaseNoteWidget()
