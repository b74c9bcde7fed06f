package com.norredex.app.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkProgressDto

import kotlin.math.max
import kotlinx.coroutines.delay

val WorkRowHeight = 42.dp
private val WorkMinColumnWidth = 72.dp
val WorkNumberWidth = 30.dp
private val WorkRemarkWidth = 52.dp
val WorkMenuWidth = 34.dp

@Composable
fun WorkListGrid(
    data: WorkData,
    progress: List<WorkProgressDto>,
    version: Int?,
    readOnly: Boolean,
    busy: Boolean,
    selectedCell: Pair<String, String>?,
    revealRow: String?,
    selection: WorkGridSelection,
    multiSelect: Boolean,
    onSelectCell: (String, String) -> Unit,
    onCellFocus: (Boolean) -> Unit,
    onCellChange: (String, String, String) -> Unit,
    onCopy: (String, String) -> Unit,
    onSelectionChange: (WorkGridSelection) -> Unit,
    onSelectionAction: (String) -> Unit,
    onWidthSnapshot: (Map<String, Float>) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val hiddenRows = remember(data.rowGroups) { data.rowGroups.filter { it.collapsed }.flatMap { it.members }.toSet() }
    val hiddenColumns = remember(data.columnGroups) { data.columnGroups.filter { it.collapsed }.flatMap { it.members }.toSet() }
    val visibleRows = remember(data.rows, hiddenRows) { data.rows.filterNot { it.id in hiddenRows } }
    val visibleColumns = remember(data.columns, hiddenColumns) { data.columns.filterNot { it.key in hiddenColumns } }
    // Indexes the full row list, hidden rows included, so a row keeps the same position when
    // groups collapse.
    val rowIndex = remember(data.rows) { data.rows.mapIndexed { index, row -> row.id to index }.toMap() }
    val tableZoom = remember { mutableFloatStateOf(1f) }
    val horizontal = rememberScrollState()
    val vertical = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current.copy(fontSize = 14.sp)
    val headerStyle = LocalTextStyle.current.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    val textStyles = remember(data.cellStyles, baseStyle) {
        data.cellStyles.mapValues { (_, style) -> workTextStyle(style, baseStyle.copy(color = NotePalette.main)) }
    }
    // Largest usable header font size; values outside 6..200 are ignored.
    val headerContentHeight = data.columns.mapNotNull { column ->
        column.style?.fontSize?.takeIf { it.isFinite() && it in 6.0..200.0 }
    }.maxOrNull()
    // With a largest header font of 20 and fontScale 1, the height is 20 × 1.4 + 24 = 52dp.
    // Without styled headers it stays at WorkRowHeight.
    val headerHeight = maxOf(
        WorkRowHeight,
        ((headerContentHeight ?: 0.0).toFloat() * density.fontScale * 1.4f + 24f).dp,
    )
    // Dragged widths are remembered without keys, so they survive data changes. Keys are column
    // keys plus "__remark" and "__cause".
    val dragWidths = remember { mutableStateMapOf<String, Dp>() }
    // Width of each column from its widest cell and its label, capped at the width of 20 wide glyphs.
    val autoWidths = remember(data.columns, data.rows, textStyles, textMeasurer, density, baseStyle, headerStyle) {
        // Memo for textWidth, keyed by text and style. It lives only for one recomputation of
        // autoWidths.
        val measured = LinkedHashMap<Pair<String, TextStyle>, Dp>()
        val maximumWidth = textWidth(baseStyle, measured, density, textMeasurer, "가".repeat(20)) + 14.dp
        data.columns.associate { column ->
            var width = WorkMinColumnWidth
            for (row in data.rows) {
                // A missing value is measured as empty text, so the column keeps at least
                // WorkMinColumnWidth.
                val value = row.values[column.key] ?: ""
                val style = textStyles[row.styles[column.key]] ?: baseStyle
                width = maxOf(width, textWidth(baseStyle, measured, density, textMeasurer, value, style) + 14.dp)
                // Once a column reaches the cap, the remaining rows cannot widen it further, so
                // they are not measured.
                if (width >= maximumWidth) break
            }
            val labelWidth = with(density) {
                textMeasurer.measure(
                    column.label,
                    workTextStyle(column.style, headerStyle),
                    softWrap = false,
                    maxLines = 1,
                    skipCache = true,
                ).size.width.toDp()
            } + 12.dp
            // The label can widen a column, but the 20-glyph cap applies to it too.
            column.key to maxOf(width, labelWidth).coerceAtMost(maximumWidth)
        }
    }
    // Reports every column, including hidden ones, plus the remark and cause columns.
    val snapshotKeys = autoWidths.keys + listOf("__remark", "__cause")
    // A dragged width wins over the measured one. Without either, __remark falls back to
    // WorkRemarkWidth and __cause to 180dp.
    val widthSnapshot = snapshotKeys.associateWith { key ->
        (dragWidths[key] ?: autoWidths[key] ?: if (key == "__remark") WorkRemarkWidth else 180.dp).value
    }
    // Map equality decides restarts, so a recomposition that yields the same widths does not
    // report again.
    LaunchedEffect(widthSnapshot) {
        onWidthSnapshot(widthSnapshot)
    }
    val layoutDirection = LocalLayoutDirection.current
    // Under a right-to-left layout, horizontal scrolling is reversed.
    val scrollReverse = ScrollableDefaults.reverseDirection(layoutDirection, Orientation.Horizontal, false)
    val editingCell = remember { mutableStateOf<Pair<String, String>?>(null) }
    val selecting = remember { mutableStateOf(false) }
    val dragTarget = remember { mutableStateOf(Offset.Zero) }
    val gridOrigin = remember { mutableStateOf(Offset.Zero) }
    val gridWidth = remember { mutableFloatStateOf(0f) }
    val gridHeight = remember { mutableFloatStateOf(0f) }
    val bodyTop = remember { mutableFloatStateOf(0f) }
    val dataViewportLeft = remember { mutableFloatStateOf(0f) }
    val dataViewportRight = remember { mutableFloatStateOf(0f) }
    val selectionAnchor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val activeCell = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Wrapped in rememberUpdatedState so the long-lived pointer and drag loops read the latest
    // selection and edit permission instead of values captured when they started.
    val currentSelection = rememberUpdatedState(selection)
    val canEdit = rememberUpdatedState(!readOnly && !busy)
    val mouseDragPoint = remember { mutableStateOf<Offset?>(null) }
    val mouseDragKind = remember { mutableStateOf<String?>(null) }
    val mouseDragBase = remember { mutableStateOf<WorkGridSelection?>(null) }
    val gridFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val rowBounds = remember { mutableMapOf<String, Rect>() }
    val columnBounds = remember { mutableMapOf<String, Rect>() }
    val cellBounds = remember { mutableMapOf<Pair<String, String>, Rect>() }
    val currentRange = rememberUpdatedState { row: String, column: String, base: WorkGridSelection? ->
        rangeSelection(visibleRows, visibleColumns, onSelectionChange, selectionAnchor, activeCell, row, column, base)
    }
    val selectCell = rememberUpdatedState { cell: Pair<String, String>, extend: Boolean ->
        selectGridCell(
            focusManager,
            gridFocus,
            onSelectCell,
            editingCell,
            visibleColumns,
            onSelectionChange,
            multiSelect,
            selectionAnchor,
            activeCell,
            currentSelection,
            visibleRows,
            cell,
            extend,
        )
    }
    val currentMouseTarget = rememberUpdatedState { point: Offset ->
        mouseTarget(rowBounds, columnBounds, cellBounds, bodyTop, dataViewportLeft, dataViewportRight, point)
    }
    // One progress entry per item, preferring the one for the current version.
    val progressByItem = remember(progress, version) {
        // groupBy never produces an empty group, so first() cannot throw. Without a match for
        // version, the earliest entry in progress order is used.
        progress.groupBy { it.itemId }.mapValues { (_, items) ->
            items.firstOrNull { it.sourceVersion == version } ?: items.first()
        }
    }
    // Counts every row, hidden ones included, so collapsing a group does not remove the cause
    // column.
    val showCause = remember(data.rows, progressByItem, version) {
        data.rows.any { workResult(progressByItem[it.id], version).second.isNotBlank() }
    }
    val diagnosticWidth = remember(data.rows, progressByItem, version, textMeasurer, density, baseStyle) {
        val diagnosticStyle = baseStyle.copy(fontSize = 11.sp)
        val maximum = with(density) {
            textMeasurer.measure("가".repeat(20), diagnosticStyle, softWrap = false, maxLines = 1).size.width.toDp()
        } + 14.dp
        var width = WorkMinColumnWidth
        for (row in data.rows) {
            val message = workResult(progressByItem[row.id], version).second
            if (message.isEmpty()) continue
            width = maxOf(
                width,
                with(density) {
                    textMeasurer.measure(message, diagnosticStyle, softWrap = false, maxLines = 1, skipCache = true)
                        .size.width.toDp()
                } + 14.dp,
            )
            // Same early stop as autoWidths, against a cap measured at the smaller 11sp diagnostic
            // font.
            if (width >= maximum) break
        }
        width.coerceAtMost(maximum)
    }
    val remarkWidth = dragWidths["__remark"] ?: WorkRemarkWidth
    val diagnosticColumnWidth = dragWidths["__cause"] ?: diagnosticWidth
    // Only visible data columns and the cause column are summed. The number, remark and menu
    // columns are not part of this total.
    var totalWidth = if (showCause) diagnosticColumnWidth else 0.dp
    for (column in visibleColumns) {
        totalWidth += columnWidth(dragWidths, autoWidths, column.key)
    }
    // Nearest row, column or cell to a point among the bounds that are currently on screen.
    val nearestMouseTarget = rememberUpdatedState { point: Offset, kind: String ->
        val candidates = when (kind) {
            "row" -> rowBounds.map { (key, rect) -> ("row" to key) to rect }
            "column" -> columnBounds.map { (key, rect) -> ("column" to key) to rect }
            else -> cellBounds.map { (key, rect) -> ("cell" to "${key.first}|${key.second}") to rect }
        }
        // Keeps only targets that overlap the visible area. Rows and cells must lie below bodyTop
        // so that ones hidden under the header are skipped, and cells must also overlap the
        // horizontal data viewport.
        candidates
            .filter { (_, rect) ->
                rect.bottom > (if (kind == "column") gridOrigin.value.y else bodyTop.floatValue) &&
                    rect.top < gridOrigin.value.y + gridHeight.floatValue &&
                    rect.right > (if (kind == "cell") dataViewportLeft.floatValue else gridOrigin.value.x) &&
                    rect.left < (
                        if (kind == "cell") dataViewportRight.floatValue
                        else gridOrigin.value.x + gridWidth.floatValue
                        )
            }
            .minByOrNull { (_, rect) ->
                val dx = if (kind == "row") 0f else max(rect.left - point.x, max(0f, point.x - rect.right))
                val dy = if (kind == "column") 0f else max(rect.top - point.y, max(0f, point.y - rect.bottom))
                dx * dx + dy * dy
            }
            ?.first
    }
    // Scrolls the grid while a mouse drag is held near an edge and extends the range to the nearest target.
    LaunchedEffect(mouseDragKind.value != null) {
        while (mouseDragKind.value != null) {
            val point = mouseDragPoint.value ?: break
            val kind = mouseDragKind.value ?: break
            // Bounds and pointer positions are in root pixels at the zoomed density, so dp values
            // are scaled by density times zoom; with density 2 and zoom 1.5, the 30dp number
            // column plus the 52dp remark column gives a left edge 246px inside the grid.
            val scale = density.density * tableZoom.floatValue
            val left = gridOrigin.value.x + (WorkNumberWidth.value + remarkWidth.value) * scale
            val right = gridOrigin.value.x + gridWidth.floatValue - WorkMenuWidth.value * scale
            val top = gridOrigin.value.y + headerHeight.value * scale
            val scrolledX = if (kind != "row") {
                // Within 16px of the data edge, each tick scrolls 24px. Row drags never scroll
                // horizontally and column drags never scroll vertically.
                horizontal.scrollBy(if (point.x > right - 16f) 24f else if (point.x < left + 16f) -24f else 0f)
            } else {
                0f
            }
            val scrolledY = if (kind != "column") {
                vertical.scrollBy(
                    if (point.y > gridOrigin.value.y + gridHeight.floatValue - 16f) 20f
                    else if (point.y < top + 16f) -20f
                    else 0f,
                )
            } else {
                0f
            }
            // scrollBy returns the distance actually consumed, so the range is re-extended only
            // when content moved. At a scroll end both values are 0 and the selection is left
            // alone.
            if (scrolledX != 0f || scrolledY != 0f) {
                nearestMouseTarget.value(point, kind)?.let { target ->
                    currentRange.value(target.first, target.second, mouseDragBase.value)
                }
            }
            // At one tick per 30ms, edge scrolling runs at about 800px per second horizontally and
            // 667px per second vertically.
            delay(30)
        }
    }
    // Also keyed on visible row ids, so a pending reveal is retried once the row becomes visible.
    // An unknown or hidden row causes no scroll.
    LaunchedEffect(revealRow, visibleRows.map { it.id }) {
        val index = visibleRows.indexOfFirst { it.id == revealRow }
        if (index >= 0) vertical.animateScrollToItem(index)
    }
    // Turning read-only or busy ends any edit and reports focus as lost.
    LaunchedEffect(readOnly, busy) {
        if (readOnly || busy) {
            focusManager.clearFocus()
            editingCell.value = null
            onCellFocus(false)
        }
    }
    // An edit in a row or column that has just been collapsed is ended the same way.
    LaunchedEffect(hiddenRows, hiddenColumns) {
        val cell = editingCell.value
        if (cell != null && (cell.first in hiddenRows || cell.second in hiddenColumns)) {
            focusManager.clearFocus()
            editingCell.value = null
            onCellFocus(false)
        }
    }
    // Drops the active cell and selection anchor once they are no longer visible.
    LaunchedEffect(visibleRows.map { it.id }, visibleColumns.map { it.key }) {
        val rowIds = visibleRows.map { it.id }.toSet()
        val columnKeys = visibleColumns.map { it.key }.toSet()
        val active = activeCell.value
        if (active != null && (active.first !in rowIds || active.second !in columnKeys)) {
            activeCell.value = null
        }
        val anchor = selectionAnchor.value
        if (anchor != null) {
            val valid = when (anchor.first) {
                "row" -> anchor.second in rowIds
                "column" -> anchor.second in columnKeys
                else -> {
                    // A cell anchor is stored as "row|column", the same form nearestMouseTarget
                    // produces. With limit 2, everything after the first bar is kept as the column
                    // key.
                    val parts = anchor.second.split("|", limit = 2)
                    parts.size == 2 && parts[0] in rowIds && parts[1] in columnKeys
                }
            }
            if (!valid) selectionAnchor.value = null
        }
    }
    // Leaving composition always reports focus as lost, so the caller is never left in editing
    // state.
    DisposableEffect(Unit) {
        onDispose { onCellFocus(false) }
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned {
                // Root coordinates in pixels, the same space as the row, column and cell bounds.
                gridOrigin.value = it.positionInRoot()
                gridWidth.floatValue = it.size.width.toFloat()
                gridHeight.floatValue = it.size.height.toFloat()
            }
            .focusRequester(gridFocus)
            .onPreviewKeyEvent { event ->
                handleWorkGridKey(
                    event,
                    busy,
                    focusManager,
                    gridFocus,
                    visibleRows,
                    visibleColumns,
                    onSelectionChange,
                    onSelectionAction,
                    readOnly,
                    selectedCell,
                    onSelectCell,
                    scope,
                    editingCell,
                    currentSelection,
                    activeCell,
                    multiSelect,
                    selectionAnchor,
                    vertical,
                    density,
                    showCause,
                    diagnosticColumnWidth,
                    remarkWidth,
                    horizontal,
                    tableZoom,
                    dragWidths,
                    autoWidths,
                    gridWidth,
                )
            }
            .focusable()
            .pointerInput(Unit) {
                // pointerInput(Unit) never restarts, so everything the handler reads that can
                // change is passed as a State or a mutable holder rather than as a plain value.
                handleWorkGridPointer(
                    density,
                    focusManager,
                    gridFocus,
                    cellBounds,
                    gridOrigin,
                    currentMouseTarget,
                    columnBounds,
                    tableZoom,
                    editingCell,
                    selectionAnchor,
                    currentSelection,
                    currentRange,
                    selectCell,
                    canEdit,
                    mouseDragPoint,
                    mouseDragBase,
                    mouseDragKind,
                    nearestMouseTarget,
                )
            },
    ) {
        // Zoom is applied by scaling the density, so every dp size inside, including the measured
        // widths, grows with it while fontScale stays as it is.
        CompositionLocalProvider(LocalDensity provides Density(density.density * tableZoom.floatValue, density.fontScale)) {
            WorkListGridContent(
                headerHeight,
                horizontal,
                scrollReverse,
                vertical,
                data,
                visibleRows,
                rowIndex,
                progressByItem,
                version,
                selection,
                density,
                rowBounds,
                onSelectionChange,
                focusManager,
                visibleColumns,
                currentSelection,
                multiSelect,
                remarkWidth,
                onCopy,
                totalWidth,
                showCause,
                diagnosticColumnWidth,
                textStyles,
                baseStyle,
                readOnly,
                busy,
                cellBounds,
                autoWidths,
                selectedCell,
                onCellFocus,
                onSelectCell,
                onCellChange,
                bodyTop,
                onSelectionAction,
                dragWidths,
                columnBounds,
                editingCell,
                gridFocus,
                selectionAnchor,
                activeCell,
                gridOrigin,
                dragTarget,
                selecting,
                dataViewportLeft,
                dataViewportRight,
            )
        }
    }
}
