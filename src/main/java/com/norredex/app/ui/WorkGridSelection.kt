package com.norredex.app.ui

import com.norredex.app.data.WorkData

/**
 * Only the set matching kind is read. Any kind other than "row" or "column" acts as "cell". Every
 * switch empties the other two sets.
 */
data class WorkGridSelection(
    val kind: String = "cell",
    val rows: Set<String> = emptySet(),
    val columns: Set<String> = emptySet(),
    val cells: Set<Pair<String, String>> = emptySet()
) {
    val count: Int get() = when (kind) {
        "row" -> rows.size
        "column" -> columns.size
        else -> cells.size
    }

    fun contains(row: String, column: String): Boolean = when (kind) {
        "row" -> row in rows
        "column" -> column in columns
        else -> (row to column) in cells
    }

    /**
     * Extending keeps earlier picks only within the same kind. Picking an already selected id
     * removes it, which can leave the selection empty.
     */
    fun row(id: String, extend: Boolean = false): WorkGridSelection =
        copy(kind = "row", rows = toggle(if (extend && kind == "row") rows else emptySet(), id), columns = emptySet(), cells = emptySet())

    fun column(key: String, extend: Boolean = false): WorkGridSelection =
        copy(kind = "column", columns = toggle(if (extend && kind == "column") columns else emptySet(), key), rows = emptySet(), cells = emptySet())

    fun cell(row: String, column: String, extend: Boolean = false): WorkGridSelection =
        copy(kind = "cell", cells = toggle(if (extend && kind == "cell") cells else emptySet(), row to column), rows = emptySet(), columns = emptySet())

    /**
     * Drops ids that no longer exist or sit in any collapsed group, even if they also belong to an
     * expanded one. Kind is kept, so count may become zero.
     */
    fun prune(data: WorkData): WorkGridSelection {
        val hiddenRows = data.rowGroups.filter { it.collapsed }.flatMap { it.members }.toSet()
        val hiddenColumns = data.columnGroups.filter { it.collapsed }.flatMap { it.members }.toSet()
        val visibleRows = data.rows.map { it.id }.toSet() - hiddenRows
        val visibleColumns = data.columns.map { it.key }.toSet() - hiddenColumns
        return copy(
            rows = rows intersect visibleRows,
            columns = columns intersect visibleColumns,
            cells = cells.filterTo(mutableSetOf()) { it.first in visibleRows && it.second in visibleColumns }
        )
    }

    private fun <T> toggle(values: Set<T>, value: T): Set<T> =
        if (value in values) values - value else values + value
}
