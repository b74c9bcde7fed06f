/*
 * Exposes NoteDto's id as a reusable property reference for lookups.
 */
package com.norredex.app.data

import kotlin.reflect.KProperty1

internal val NoteIdProperty: KProperty1<NoteDto, String> = NoteDto::id
