/*
 * Widget provider that inherits everything from BaseNoteWidget unchanged.
 */
package com.norredex.app.widgets

class QuickNoteWidget : BaseNoteWidget()
