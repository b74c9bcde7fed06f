/*
 * Orders entries by updatedAt, largest first, by swapping the compareValues arguments.
 */
package com.norredex.app.data

class WorkProgressUpdatedAtComparator : Comparator<WorkProgressDto> {
    override fun compare(a: WorkProgressDto, b: WorkProgressDto): Int = compareValues(b.updatedAt, a.updatedAt)
}
