/*
 * Orders notes pinned-first; swapping o2 and o1 makes true sort before false.
 */
package com.norredex.app.ui

import com.norredex.app.data.NoteDto

class NotePinnedDescending : Comparator<NoteDto> {
    override fun compare(o1: NoteDto, o2: NoteDto): Int = compareValues(o2.pinned, o1.pinned)
}
