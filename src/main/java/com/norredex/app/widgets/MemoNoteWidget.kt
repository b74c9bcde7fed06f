/*
 * Extends BaseNoteWidget without overrides or members, so it reuses the base behaviour.
 */
package com.norredex.app.widgets

class MemoNoteWidget : BaseNoteWidget()
