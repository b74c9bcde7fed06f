/*
 * Brings one grid cell into view. The list first scrolls to the row if that row is not visible.
 * Next, the target column's pixel span is built from per-key widths scaled by density times zoom.
 * The horizontal state then scrolls only as far as needed to fit that span in the width left
 * beside the number, remark and menu areas.
 */
package com.norredex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.norredex.app.data.WorkColumn

internal suspend fun workListGridScroll(
    vertical: LazyListState,
    targetRow: Int,
    density: Density,
    withCause: Boolean,
    causeWidth: Float,
    visibleColumns: List<WorkColumn>,
    targetColumn: Int,
    remarkWidth: Float,
    horizontal: ScrollState,
    tableZoom: MutableFloatState,
    manualWidths: SnapshotStateMap<String, Dp>,
    autoWidths: Map<String, Dp>,
    gridWidth: MutableFloatState,
) {
    // Scrolls only when the row is off screen, which avoids needless jumps.
    if (vertical.layoutInfo.visibleItemsInfo.none { it.index == targetRow }) vertical.scrollToItem(targetRow)
    val actualDensity = density.density * tableZoom.floatValue
    // For example, a 40dp cause column and two earlier 100dp columns at density 2, zoom 1 give
    // 480px.
    val columnStart = (
        (if (withCause) causeWidth else 0f) +
            visibleColumns.take(targetColumn).sumOf { columnWidth(manualWidths, autoWidths, it.key).value.toDouble() }.toFloat()
        ) * actualDensity
    val columnEnd = columnStart + columnWidth(manualWidths, autoWidths, visibleColumns[targetColumn].key).value * actualDensity
    // The view width is kept at 1px or more.
    val view = (gridWidth.floatValue - (WorkNumberWidth.value + remarkWidth + WorkMenuWidth.value) * actualDensity).coerceAtLeast(1f)
    // A column starting left of the viewport is aligned to the left edge. Otherwise one ending
    // past the right edge is aligned to the right edge.
    if (columnStart < horizontal.value) horizontal.scrollTo(columnStart.toInt())
    else if (columnEnd > horizontal.value + view) horizontal.scrollTo((columnEnd - view).toInt())
}
