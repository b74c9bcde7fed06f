/*
 * Declares an empty BaseNoteWidget subclass that inherits its behaviour unchanged.
 */
package com.norredex.app.widgets

class ListNoteWidget : BaseNoteWidget()
