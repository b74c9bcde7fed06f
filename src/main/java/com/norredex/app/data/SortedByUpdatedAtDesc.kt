/*
 * Re-sorts every emitted note list so the newest updatedAt comes first.
 */
package com.norredex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

private fun Flow<List<NoteDto>>.sortedByUpdatedAtDesc(): Flow<List<NoteDto>> {
    // Swapping b and a in compareValues gives descending order.
    return transform { notes ->
        emit(notes.sortedWith { a, b -> compareValues(b.updatedAt, a.updatedAt) })
    }
}
