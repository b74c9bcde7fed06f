/*
 * Wraps a comparator so that ties fall back to updatedAt, newest first.
 */
package com.norredex.app.ui

import com.norredex.app.data.NoteDto
import kotlin.comparisons.compareValues

internal class ThenByUpdatedAtDescending<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        // The arguments are swapped to get descending order, and both elements must be NoteDto.
        return compareValues((b as NoteDto).updatedAt, (a as NoteDto).updatedAt)
    }
}
