/*
 * Sorts notes most recently updated first by comparing updatedAt with arguments swapped.
 */
package com.norredex.app.data

private class NotesByUpdatedAtDescending : Comparator<NoteDto> {
    override fun compare(first: NoteDto, second: NoteDto): Int =
        compareValues(second.updatedAt, first.updatedAt)
}
