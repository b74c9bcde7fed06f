/*
 * Tracks which rows, columns or cells of a grid are selected, and provides helpers for clipboard
 * text and pointer input around that selection. WorkGridSelection is an immutable value: row,
 * column and cell each return a copy where only the set for the new kind can be non-empty, and
 * prune drops ids that are no longer visible in a WorkData. workSelectionTsv renders copied text
 * as tab-separated values. workSelectionPointer turns modified clicks into menu, range and select
 * callbacks that the caller applies to the selection.
 */
package com.norredex.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.norredex.app.data.WorkData

data class WorkGridSelection(
    val kind: String = "cell",
    val rows: Set<String> = emptySet(),
    val columns: Set<String> = emptySet(),
    val cells: Set<Pair<String, String>> = emptySet()
) {
    /**
     * count and contains read only the set named by kind; any kind other than "row" or "column" is
     * treated as "cell".
     */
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
     * A plain call always leaves exactly the given id selected. With extend and an existing row
     * selection it toggles the id instead, so rows {a, b} with row("b", true) gives {a}. Extending
     * from another kind starts from an empty set.
     */
    fun row(id: String, extend: Boolean = false): WorkGridSelection =
        copy(kind = "row", rows = toggle(if (extend && kind == "row") rows else emptySet(), id), columns = emptySet(), cells = emptySet())

    fun column(key: String, extend: Boolean = false): WorkGridSelection =
        copy(kind = "column", columns = toggle(if (extend && kind == "column") columns else emptySet(), key), rows = emptySet(), cells = emptySet())

    fun cell(row: String, column: String, extend: Boolean = false): WorkGridSelection =
        copy(kind = "cell", cells = toggle(if (extend && kind == "cell") cells else emptySet(), row to column), rows = emptySet(), columns = emptySet())

    /**
     * Ids that belong to a collapsed group, or are absent from data entirely, count as hidden.
     */
    fun prune(data: WorkData): WorkGridSelection {
        val hiddenRows = data.rowGroups.filter { it.collapsed }.flatMap { it.members }.toSet()
        val hiddenColumns = data.columnGroups.filter { it.collapsed }.flatMap { it.members }.toSet()
        val visibleRows = data.rows.map { it.id }.toSet() - hiddenRows
        val visibleColumns = data.columns.map { it.key }.toSet() - hiddenColumns
        // All three sets are pruned whatever the kind, and a cell survives only if both its row
        // and its column are visible.
        return copy(
            rows = rows intersect visibleRows,
            columns = columns intersect visibleColumns,
            cells = cells.filterTo(mutableSetOf()) { it.first in visibleRows && it.second in visibleColumns }
        )
    }

    private fun <T> toggle(values: Set<T>, value: T): Set<T> =
        if (value in values) values - value else values + value
}

// Cells containing tabs, line breaks or quotes are quoted, with inner quotes doubled.
internal fun workSelectionTsv(rows: List<List<String>>): String =
    rows.joinToString("\r\n") { row ->
        row.joinToString("\t") { value ->
            if (value.any { it == '\t' || it == '\r' || it == '\n' || it == '"' })
                "\"" + value.replace("\"", "\"\"") + "\""
            else
                value
        }
    }

// Secondary click opens the menu at the root position, shift+primary selects a range,
// ctrl/meta+primary adds to the selection; the rest of the gesture is consumed.
internal fun Modifier.workSelectionPointer(
    onSelect: (Boolean) -> Unit,
    onMenu: (Offset) -> Unit,
    onRange: (() -> Unit)? = null
): Modifier = composed {
    // Holds the element's root position so that the local press position can be turned into a root
    // position for the menu.
    val origin = remember { mutableStateOf(Offset.Zero) }
    // The updated states let the single remembered handler call the latest lambdas without being
    // rebuilt.
    val currentSelect = rememberUpdatedState(onSelect)
    val currentMenu = rememberUpdatedState(onMenu)
    val currentRange = rememberUpdatedState(onRange)
    val position = remember { { coordinates: LayoutCoordinates -> origin.value = coordinates.positionInRoot() } }
    // The keys are the remembered State objects, which stay the same across recompositions, so the
    // handler is built once.
    val input = remember(currentRange, currentMenu, currentSelect) {
        PointerInputEventHandler {
            awaitEachGesture {
                // The Initial pass with requireUnconsumed = false sees the press before child
                // handlers, even if something else already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val event = currentEvent
                val secondary = event.buttons.isSecondaryPressed
                val additive = event.buttons.isPrimaryPressed &&
                    (event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed)
                val range = event.buttons.isPrimaryPressed &&
                    event.keyboardModifiers.isShiftPressed &&
                    currentRange.value != null
                // An unmodified primary press, or shift without an onRange callback, is left
                // unconsumed for other handlers.
                if (!secondary && !additive && !range) return@awaitEachGesture
                down.consume()
                // Secondary takes priority over range, and range over additive, so shift+ctrl with
                // onRange calls only onRange.
                if (secondary) currentMenu.value(origin.value + down.position)
                else if (range) currentRange.value?.invoke()
                else currentSelect.value(true)
                // Every later change is consumed until all pointers are up, so children never see
                // the rest of the gesture as a click.
                while (true) {
                    val next = awaitPointerEvent(PointerEventPass.Initial)
                    next.changes.forEach(PointerInputChange::consume)
                    if (next.changes.none(PointerInputChange::pressed)) break
                }
            }
        }
    }
    // Position tracking runs alongside the handler, which is keyed on Unit and relies on the
    // remembered states for fresh callbacks.
    onGloballyPositioned(position).pointerInput(Unit, input)
}
