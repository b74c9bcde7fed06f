package com.norredex.app.data

/**
 * Orders notes by `updatedAt`, most recently updated first.
 */
private val noteUpdatedAtDescending: Comparator<NoteDto> =
    compareByDescending { it.updatedAt }
