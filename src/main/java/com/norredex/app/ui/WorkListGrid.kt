/*
 * Renders work rows as a spreadsheet-like Compose grid. A fixed number column and result column
 * sit beside a horizontally scrolled area holding an optional cause column and the data columns,
 * above a lazy list of rows. WorkListGrid derives the visible rows and columns from collapsed
 * groups and measures automatic widths. It also owns the shared state (editing cell, selection
 * anchor, cursor, bounds maps, menu point, zoom) and passes it to the key handler, the pointer
 * handler and WorkListGridContent. Headers, rows and cells record their root bounds into maps that
 * mouseTarget and nearestMouseTarget read to turn pointer points into row, column or cell targets.
 * Selection goes through selectRow, selectColumn, selectCell and rangeSelection, which set the
 * anchor and cursor before calling onSelectionChange.
 */
package com.norredex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.data.WorkCellStyle
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkProgressDto
import com.norredex.app.data.WorkRow
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.reflect.KFunction
import kotlinx.coroutines.delay

/**
 * Minimum header height: headerHeight only grows above it, and WorkHeader uses it as its default
 * height.
 */
internal val WorkRowHeight = 42.dp
/**
 * Floor for column widths: autoWidths and the cause width start from it, columnWidth falls back to
 * it, and the header resize drag cannot shrink a column below it.
 */
private val WorkMinColumnWidth = 72.dp
/**
 * Fixed width of the leading number column; the drag-scroll loop adds it to the result column
 * width to find where the data area begins.
 */
internal val WorkNumberWidth = 30.dp
/**
 * Result column width used until a width is dragged in under the "__remark" key.
 */
private val WorkRemarkWidth = 52.dp
/**
 * Fixed width of the trailing header cell, which the drag-scroll loop subtracts to find the right
 * edge of the data area.
 */
internal val WorkMenuWidth = 34.dp

/**
 * Maps a progress entry to a state label. Staleness is checked before the state, so with version 3
 * a "done" entry whose sourceVersion is 2 reports "값 변경됨", and so does any entry when version is
 * null. A null result or an unlisted state falls through to "대기".
 */
internal fun workStateText(result: WorkProgressDto?, version: Int?): String {
    // A result produced from an older source version is reported as changed
    if (result != null && (version == null || result.sourceVersion != version)) return "값 변경됨"
    return when (result?.state) {
        "running" -> "진행 중"
        "done" -> "완료"
        "failed" -> "실패"
        "paused" -> "일시정지"
        "stopped" -> "정지"
        "skipped" -> "pass"
        "error" -> "오류"
        else -> "대기"
    }
}

// Background colour for a state label as returned by workStateText
internal fun workStateColor(state: String): Color =
    when (state) {
        "진행 중" -> Color(0xFFDCECFF)
        "완료" -> Color(0xFFCCEBD9)
        "실패", "오류" -> Color(0xFFF8DBE0)
        "pass", "정지" -> Color(0xFFE4E7EA)
        "일시정지", "값 변경됨" -> Color(0xFFFFE3BD)
        else -> Color(0xFFF5EDD5)
    }

/**
 * Returns the result column text paired with the failure reason. The status is the remark when it
 * is not blank, otherwise a label chosen from the state; the reason is filled only for failed or
 * error states. Example: a stale failed entry with a blank remark and blank message gives the
 * status "실패 (이전 실행)" and the reason "이전 실행: 실패 원인 기록 없음".
 */
fun workResult(result: WorkProgressDto?, version: Int?): Pair<String, String> {
    // Same staleness rule as workStateText: the entry comes from another source version, or no
    // version is known at all.
    val stale = result != null && (version == null || result.sourceVersion != version)
    val status = result?.remark?.takeIf { it.isNotBlank() }
        ?: when (result?.state) {
            "done" -> "성공"
            "failed", "error" -> "실패"
            "skipped" -> "pass"
            else -> ""
        }
    // The membership test is null-safe, so a null result gives an empty reason.
    val reason = if (result?.state in listOf("failed", "error")) {
        val prefix = if (stale) "이전 실행: " else ""
        prefix + (result?.message?.takeIf { it.isNotBlank() } ?: "실패 원인 기록 없음")
    } else ""
    // The stale suffix is appended only to non-blank statuses, so a stale entry with no status
    // text stays empty.
    val displayStatus = status + if (stale && status.isNotBlank()) " (이전 실행)" else ""
    return displayStatus to reason
}

// Draws the right and bottom cell borders
internal fun Modifier.workGridLines(): Modifier = drawBehind {
    // Only the right and bottom edges are drawn, so neighbouring cells share a single line at each
    // seam instead of drawing two.
    val lineColor = NotePalette.border.copy(alpha = 0.42f)
    val lineWidth = 1.dp.toPx()
    drawLine(lineColor, Offset(size.width, 0f), Offset(size.width, size.height), lineWidth)
    drawLine(lineColor, Offset(0f, size.height), Offset(size.width, size.height), lineWidth)
}

// Spreadsheet-style column name: 0 -> A, 25 -> Z, 26 -> AA
private fun workColumnLetter(index: Int): String {
    // Bijective base 26: subtracting one before each digit makes A the first digit rather than a
    // zero. Example: index 27 gives n = 28; n - 1 = 27, 27 % 26 = 1 yields B and n becomes 1; then
    // 0 yields A, so the result is "AB".
    var n = index + 1
    var letter = ""
    while (n > 0) {
        n -= 1
        letter = (65 + n % 26).toChar().toString() + letter
        n /= 26
    }
    return letter
}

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
    // Ids of every row that belongs to a collapsed group, merged into one set; a row in several
    // groups is hidden if any of them is collapsed.
    val hiddenRows = remember(data.rowGroups) { data.rowGroups.filter { it.collapsed }.flatMap { it.members }.toSet() }
    val hiddenColumns = remember(data.columnGroups) { data.columnGroups.filter { it.collapsed }.flatMap { it.members }.toSet() }
    // Both visible lists keep the order of data.rows and data.columns, which range selection and
    // the key handler use as the axis order.
    val visibleRows = remember(data.rows, hiddenRows) { data.rows.filterNot { it.id in hiddenRows } }
    val visibleColumns = remember(data.columns, hiddenColumns) { data.columns.filterNot { it.key in hiddenColumns } }
    // Position of each row in data.rows, hidden rows included.
    val rowIndex = remember(data.rows) { data.rows.mapIndexed { index, row -> row.id to index }.toMap() }
    // Zoom factor applied by scaling the density given to the content; the key and pointer
    // handlers receive it, and the drag-scroll loop multiplies by it to turn dp into pixels.
    val tableZoom = remember { mutableFloatStateOf(1f) }
    // One horizontal scroll state shared by the header area and the body rows, so headers and
    // cells move together.
    val horizontal = rememberScrollState()
    val vertical = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current.copy(fontSize = 14.sp)
    val headerStyle = LocalTextStyle.current.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // Text style for each named cell style, built on the base style in the main ink colour; a cell
    // looks its style up by the name stored in row.styles.
    val textStyles = remember(data.cellStyles, baseStyle) {
        data.cellStyles.mapValues { (_, style) -> style.workTextStyle(baseStyle.copy(color = NotePalette.main)) }
    }
    // Largest usable header font size; values outside 6..200 are ignored.
    val headerContentHeight = data.columns.mapNotNull { column ->
        column.style?.fontSize?.takeIf { it.isFinite() && it in 6.0..200.0 }
    }.maxOrNull()
    // The header grows with the largest header font: a size of 20 at font scale 1 gives 20 × 1.4 +
    // 24 = 52dp, while a size of 10 gives 38dp and the 42dp floor wins.
    val headerHeight = maxOf(
        WorkRowHeight,
        ((headerContentHeight ?: 0.0).toFloat() * density.fontScale * 1.4f + 24f).dp,
    )
    // Widths set by dragging a header handle, keyed by column key or by "__remark" and "__cause";
    // removing a key returns that column to its measured width.
    val dragWidths = remember { mutableStateMapOf<String, Dp>() }
    // Width of each column from its widest cell and its label, capped at the width of 20 wide glyphs.
    val autoWidths = remember(data.columns, data.rows, textStyles, textMeasurer, density, baseStyle, headerStyle) {
        // Shared by all columns in this pass, so a repeated text in the same style is measured
        // once.
        val measured = LinkedHashMap<Pair<String, TextStyle>, Dp>()
        // Cap for every automatic width: the width of twenty wide glyphs plus the 14dp cell
        // padding.
        val maximumWidth = textWidth(baseStyle, measured, density, textMeasurer, "가".repeat(20)) + 14.dp
        data.columns.associate { column ->
            var width = WorkMinColumnWidth
            for (row in data.rows) {
                val value = row.values[column.key] ?: ""
                // A cell with no style name, or a name missing from textStyles, is measured in the
                // base style.
                val style = textStyles[row.styles[column.key]] ?: baseStyle
                width = maxOf(width, textWidth(baseStyle, measured, density, textMeasurer, value, style) + 14.dp)
                // Once a column reaches the cap no later row can widen it, so the scan stops
                // early.
                if (width >= maximumWidth) break
            }
            // The label is measured in the column's own header style, plus 12dp.
            val labelWidth = with(density) {
                textMeasurer.measure(
                    column.label,
                    column.style.workTextStyle(headerStyle),
                    softWrap = false,
                    maxLines = 1,
                    skipCache = true,
                ).size.width.toDp()
            } + 12.dp
            // Example: a widest cell of 90dp and a label of 110dp give 110dp, reduced to the cap
            // if it exceeds it.
            column.key to maxOf(width, labelWidth).coerceAtMost(maximumWidth)
        }
    }
    // Covers every column in data.columns, hidden ones included, plus the two fixed-column keys.
    val snapshotKeys = autoWidths.keys + listOf("__remark", "__cause")
    // Each key gets the same precedence as the drawn width: dragged, then measured, then a
    // default. "__remark" falls back to 52dp, and "__cause" reports 180 when it has no dragged
    // width.
    val widthSnapshot = snapshotKeys.associateWith { key ->
        (dragWidths[key] ?: autoWidths[key] ?: if (key == "__remark") WorkRemarkWidth else 180.dp).value
    }
    // Map keys compare by content, so the callback runs again only when some width actually
    // changes.
    LaunchedEffect(widthSnapshot) {
        onWidthSnapshot(widthSnapshot)
    }
    val layoutDirection = LocalLayoutDirection.current
    // Flips the horizontal drag direction in right-to-left layouts; the body's scrollable uses it.
    val scrollReverse = ScrollableDefaults.reverseDirection(layoutDirection, Orientation.Horizontal, false)
    // The (row id, column key) being edited, or null. It is cleared when a target is picked, when
    // the menu opens, and when editing becomes impossible.
    val editingCell = remember { mutableStateOf<Pair<String, String>?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val menuPoint = remember { mutableStateOf(Offset.Zero) }
    // Root-relative pixel geometry written by onGloballyPositioned callbacks and read by
    // hit-testing, menu placement and the drag-scroll loop.
    val gridOrigin = remember { mutableStateOf(Offset.Zero) }
    val gridWidth = remember { mutableFloatStateOf(0f) }
    val gridHeight = remember { mutableFloatStateOf(0f) }
    val bodyTop = remember { mutableFloatStateOf(0f) }
    val dataViewportLeft = remember { mutableFloatStateOf(0f) }
    val dataViewportRight = remember { mutableFloatStateOf(0f) }
    // Anchor of a range as (kind, key), where kind is "row", "column" or "cell" and a cell key is
    // "rowId|columnKey"; rangeSelection extends from it only for the same kind.
    val selectionAnchor = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Cursor cell as (row id, column key); selecting a row or column moves it to that row's or
    // column's first visible cell.
    val activeCell = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The pointer input block starts once with key Unit, so it reads the latest selection, edit
    // permission and callbacks through these updated states instead of restarting.
    val currentSelection = rememberUpdatedState(selection)
    val canEdit = rememberUpdatedState(!readOnly && !busy)
    // During a mouse drag these hold the latest pointer point, the kind being dragged and the
    // selection at the drag's start; a non-null kind starts the edge-scroll loop below.
    val mouseDragPoint = remember { mutableStateOf<Offset?>(null) }
    val mouseDragKind = remember { mutableStateOf<String?>(null) }
    val mouseDragBase = remember { mutableStateOf<WorkGridSelection?>(null) }
    val gridFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Root bounds reported by rows, column headers and cells during layout; plain maps, so writing
    // to them does not cause recomposition.
    val rowBounds = remember { mutableMapOf<String, Rect>() }
    val columnBounds = remember { mutableMapOf<String, Rect>() }
    val cellBounds = remember { mutableMapOf<Pair<String, String>, Rect>() }
    // Wrapped in updated state so the pointer code always calls rangeSelection with the current
    // visible rows and columns.
    val currentRange = rememberUpdatedState { row: String, column: String, base: WorkGridSelection? ->
        rangeSelection(visibleRows, visibleColumns, onSelectionChange, selectionAnchor, activeCell, row, column, base)
    }
    val selectCell = rememberUpdatedState { cell: Pair<String, String>, extend: Boolean ->
        onTargetPicked(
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
    // Hit-tests a point against the current bounds maps and data viewport edges.
    val currentMouseTarget = rememberUpdatedState { point: Offset ->
        mouseTarget(rowBounds, columnBounds, cellBounds, bodyTop, dataViewportLeft, dataViewportRight, point)
    }
    // One progress entry per item, preferring the one for the current version.
    val progressByItem = remember(progress, version) {
        // groupBy keeps input order and each group has at least one entry, so first() cannot fail;
        // with no entry for the current version the first one wins.
        progress.groupBy { it.itemId }.mapValues { (_, items) ->
            items.firstOrNull { it.sourceVersion == version } ?: items.first()
        }
    }
    // The cause column is shown only when at least one row has a failure reason.
    val showCause = remember(data.rows, progressByItem, version) {
        data.rows.any { workResult(progressByItem[it.id], version).second.isNotBlank() }
    }
    // The cause width is the widest failure reason at 11sp plus 14dp, no narrower than the minimum
    // column width and no wider than twenty wide glyphs.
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
            if (width >= maximum) break
        }
        width.coerceAtMost(maximum)
    }
    // A dragged width replaces the default for both fixed columns.
    val remarkWidth = dragWidths["__remark"] ?: WorkRemarkWidth
    val diagnosticColumnWidth = dragWidths["__cause"] ?: diagnosticWidth
    // Sum of the cause column, when shown, and the visible data columns, which are the columns
    // laid out inside the horizontal scroll.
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
        // Only bounds overlapping the visible grid count. Rows and cells must reach below the body
        // top, and column headers below the grid top. Cells must also overlap the data viewport
        // horizontally, so cells scrolled under the fixed columns are skipped.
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
                // The squared distance ranks candidates; dx and dy are zero when the point lies
                // within the rectangle on that axis. Example: a rectangle spanning x 100..200 and
                // a point at x 250 give dx = max(-150, 50) = 50.
                dx * dx + dy * dy
            }
            ?.first
    }
    // Scrolls the grid while a mouse drag is held near an edge and extends the range to the nearest target.
    LaunchedEffect(mouseDragKind.value != null) {
        // The effect is keyed on whether a drag is active, so it starts when a drag begins; the
        // loop ends once the kind is cleared or the point is gone.
        while (mouseDragKind.value != null) {
            val point = mouseDragPoint.value ?: break
            val kind = mouseDragKind.value ?: break
            // Pixels per dp at the current zoom; the dp widths used here are unzoomed while the
            // bounds come from the zoomed content.
            val scale = density.density * tableZoom.floatValue
            // Left edge of the data area, just after the number and result columns.
            val left = gridOrigin.value.x + (WorkNumberWidth.value + remarkWidth.value) * scale
            val right = gridOrigin.value.x + gridWidth.floatValue - WorkMenuWidth.value * scale
            val top = gridOrigin.value.y + headerHeight.value * scale
            val scrolledX = if (kind != "row") {
                horizontal.scrollBy(if (point.x > right - 16f) 24f else if (point.x < left + 16f) -24f else 0f)
            } else {
                0f
            }
            // Vertical scrolling works the same way with 20px steps near the grid's bottom or the
            // header's lower edge; column drags do not scroll vertically.
            val scrolledY = if (kind != "column") {
                vertical.scrollBy(
                    if (point.y > gridOrigin.value.y + gridHeight.floatValue - 16f) 20f
                    else if (point.y < top + 16f) -20f
                    else 0f,
                )
            } else {
                0f
            }
            // scrollBy returns the distance actually consumed, so at a scroll limit nothing moves
            // and the range is left as it was.
            if (scrolledX != 0f || scrolledY != 0f) {
                // After scrolling, the pointer may lie outside every bound, so the nearest visible
                // target of the same kind extends the range from the drag's starting selection.
                nearestMouseTarget.value(point, kind)?.let { target ->
                    currentRange.value(target.first, target.second, mouseDragBase.value)
                }
            }
            // Repeats about every 30ms while the drag lasts.
            delay(30)
        }
    }
    // Also keyed on the visible id list, so a requested row that was hidden is scrolled to once it
    // becomes visible.
    LaunchedEffect(revealRow, visibleRows.map { it.id }) {
        val index = visibleRows.indexOfFirst { it.id == revealRow }
        if (index >= 0) vertical.animateScrollToItem(index)
    }
    // Becoming read-only or busy ends any edit and tells the owner that no cell holds focus.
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
            // Cell anchors are "rowId|columnKey"; split with limit 2, everything after the first
            // bar stays in the column key.
            val valid = when (anchor.first) {
                "row" -> anchor.second in rowIds
                "column" -> anchor.second in columnKeys
                else -> {
                    val parts = anchor.second.split("|", limit = 2)
                    parts.size == 2 && parts[0] in rowIds && parts[1] in columnKeys
                }
            }
            if (!valid) selectionAnchor.value = null
        }
    }
    // Reports focus lost when the grid leaves composition, so the owner does not keep a
    // focused-cell state.
    DisposableEffect(Unit) {
        onDispose { onCellFocus(false) }
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned {
                // Root position and pixel size of the grid, used to place the menu relative to the
                // grid and to find the grid's edges during a drag.
                gridOrigin.value = it.positionInRoot()
                gridWidth.floatValue = it.size.width.toFloat()
                gridHeight.floatValue = it.size.height.toFloat()
            }
            .focusRequester(gridFocus)
            .onPreviewKeyEvent { event ->
                WorkListGridKeyHandler(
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
                    diagnosticColumnWidth.value,
                    remarkWidth.value,
                    horizontal,
                    tableZoom,
                    dragWidths,
                    autoWidths,
                    gridWidth,
                ).invoke(event)
            }
            .focusable()
            .pointerInput(Unit) {
                // Keyed on Unit, so this block never restarts; every changing value it uses is
                // read through the State holders above.
                with(WorkListGridPointerHandler(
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
                )) { invoke() }
            },
    ) {
        // Scaling the density scales every dp and sp inside the grid by the zoom; values computed
        // above this point use the unzoomed density.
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
                menuPoint,
                menuOpen,
                dataViewportLeft,
                dataViewportRight,
            )
        }
    }
}

// The grid body: the header row (number, result, cause and data columns, menu), the rows below it,
// and the selection menu at the point the gestures stored.
@Composable
private fun WorkListGridContent(
    headerHeight: Dp,
    horizontal: ScrollState,
    scrollReverse: Boolean,
    vertical: LazyListState,
    data: WorkData,
    visibleRows: List<WorkRow>,
    rowIndex: Map<String, Int>,
    progressByItem: Map<String, WorkProgressDto>,
    version: Int?,
    selection: WorkGridSelection,
    density: Density,
    rowBounds: MutableMap<String, Rect>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    focusManager: FocusManager,
    visibleColumns: List<WorkColumn>,
    currentSelection: State<WorkGridSelection>,
    multiSelect: Boolean,
    remarkWidth: Dp,
    onCopy: (String, String) -> Unit,
    totalWidth: Dp,
    showCause: Boolean,
    diagnosticColumnWidth: Dp,
    textStyles: Map<String, TextStyle>,
    baseStyle: TextStyle,
    readOnly: Boolean,
    busy: Boolean,
    cellBounds: MutableMap<Pair<String, String>, Rect>,
    autoWidths: Map<String, Dp>,
    selectedCell: Pair<String, String>?,
    onCellFocus: (Boolean) -> Unit,
    onSelectCell: (String, String) -> Unit,
    onCellChange: (String, String, String) -> Unit,
    bodyTop: MutableFloatState,
    onSelectionAction: (String) -> Unit,
    dragWidths: SnapshotStateMap<String, Dp>,
    columnBounds: MutableMap<String, Rect>,
    editingCell: MutableState<Pair<String, String>?>,
    gridFocus: FocusRequester,
    selectionAnchor: MutableState<Pair<String, String>?>,
    activeCell: MutableState<Pair<String, String>?>,
    gridOrigin: MutableState<Offset>,
    menuPoint: MutableState<Offset>,
    menuOpen: MutableState<Boolean>,
    dataViewportLeft: MutableFloatState,
    dataViewportRight: MutableFloatState,
) {
    // The table fills this box, and the menu anchor is laid over it at the stored point.
    Box(Modifier.fillMaxSize()) {
        // A sideways drag anywhere in the table moves the data columns of every row together.
        Column(Modifier.fillMaxSize().scrollable(horizontal, Orientation.Horizontal, reverseDirection = scrollReverse)) {
            // Header row: a fixed number cell, the result header, the scrolled header area and a
            // fixed trailing cell.
            Row(Modifier.fillMaxWidth().height(headerHeight).background(NotePalette.background)) {
                Box(Modifier.width(WorkNumberWidth).fillMaxHeight().workGridLines())
                WorkHeader(
                    "성공/실패",
                    remarkWidth,
                    onResize = { dragWidths["__remark"] = it },
                    onAutoSize = { dragWidths.remove("__remark") },
                    height = headerHeight,
                )
                // The scrolled headers take the remaining width; clipToBounds stops them drawing
                // over the fixed cells on either side.
                Box(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
                    // Laying the headers out in horizontalScroll gives the shared scroll state its end.
                    Row(Modifier.fillMaxHeight().horizontalScroll(horizontal)) {
                        if (showCause) {
                            WorkHeader(
                                "원인",
                                diagnosticColumnWidth,
                                onResize = { dragWidths["__cause"] = it },
                                onAutoSize = { dragWidths.remove("__cause") },
                                height = headerHeight,
                            )
                        }
                        // One header for each visible data column, in visible order.
                        visibleColumns.forEach { column ->
                            DisposableEffect(column.key) { ColumnBoundsDisposable(columnBounds, column) }
                            // The letter comes from the column's position in data.columns, so
                            // hiding a column does not shift the letters of the others.
                            WorkHeader(
                                column.label,
                                columnWidth(dragWidths, autoWidths, column.key),
                                usage = column.usage,
                                onResize = { dragWidths[column.key] = it },
                                onAutoSize = { dragWidths.remove(column.key) },
                                letter = workColumnLetter(data.columns.indexOf(column)),
                                isSelected = selection.kind == "column" && column.key in selection.columns,
                                onSelect = { extend ->
                                    clearFocusAndSelect(
                                        focusManager, column, editingCell, gridFocus, visibleRows, onSelectionChange,
                                        multiSelect, selectionAnchor, activeCell, currentSelection, extend,
                                    )
                                },
                                onContext = { point ->
                                    if (!(selection.kind == "column" && column.key in selection.columns)) {
                                        // A context request on a column outside the current column
                                        // selection calls selection.column for it first; a column
                                        // already selected keeps the whole selection for the menu.
                                        onSelectionChange(selection.column(column.key))
                                    }
                                    showMenu(focusManager, editingCell, gridOrigin, menuPoint, menuOpen, point)
                                },
                                onRange = {
                                    rangeSelection(visibleRows, visibleColumns, onSelectionChange, selectionAnchor, activeCell, "column", column.key)
                                },
                                format = column.style,
                                height = headerHeight,
                                onBounds = { storeColumnBounds(columnBounds, column, it) },
                            )
                        }
                    }
                }
                Box(Modifier.width(WorkMenuWidth).fillMaxHeight().workGridLines())
            }
            // The body records its root top in bodyTop, which hit-testing uses to tell header
            // points from body points.
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f).onGloballyPositioned { bodyTop.floatValue = it.positionInRoot().y },
                state = vertical,
            ) {
                // The key lambda yields each row's id; each item is drawn by a WorkRowContent
                // built with the grid's shared state.
                items(visibleRows.size, ItemKeyLookup({ _, row -> row.id }, visibleRows), ItemContentType(visibleRows)) { i ->
                    with(
                        WorkRowContent(
                            visibleRows, rowIndex, progressByItem, version, selection, density, rowBounds, data,
                            visibleColumns, onSelectionChange, currentSelection, multiSelect, focusManager, visibleRows,
                            remarkWidth, onCopy, busy, gridFocus, selectionAnchor, activeCell, editingCell, gridOrigin,
                            menuPoint, menuOpen, dataViewportLeft, dataViewportRight, totalWidth, horizontal, showCause,
                            diagnosticColumnWidth, textStyles, baseStyle, readOnly, cellBounds, selectedCell, dragWidths,
                            autoWidths, onCellFocus, onSelectCell, onCellChange,
                        ),
                    ) { Item(i) }
                }
            }
        }
        // menuPoint holds the menu point relative to the grid; the menu drops down from there.
        Box(Modifier.offset { IntOffset(menuPoint.value.x.roundToInt(), menuPoint.value.y.roundToInt()) }) {
            // Dismissing only clears menuOpen; menuPoint stays until the next showMenu call.
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                selectionMenuItems(selection, onSelectionAction, readOnly, busy, data, menuOpen)
            }
        }
    }
}

// Measures the text as a single line and caches the width per text and style.
private fun textWidth(
    defaultStyle: TextStyle,
    widths: MutableMap<Pair<String, TextStyle>, Dp>,
    density: Density,
    textMeasurer: TextMeasurer,
    text: String,
    style: TextStyle = defaultStyle,
): Dp {
    // Line breaks become spaces, so a multi-line value is measured as one line, matching the
    // single-line cells.
    val singleLine = text.replace('\r', ' ').replace('\n', ' ')
    val key = singleLine to style
    // skipCache bypasses the measurer's own cache, since results are kept in widths under the
    // (text, style) key.
    return widths.getOrPut(key) {
        density.run {
            textMeasurer.measure(
                singleLine,
                style,
                softWrap = false,
                maxLines = 1,
                skipCache = true,
            ).size.width.toDp()
        }
    }
}

/**
 * Used for both the header widths and totalWidth, so headers and the row content agree on each
 * column's width.
 */
internal fun columnWidth(
    manualWidths: SnapshotStateMap<String, Dp>,
    autoWidths: Map<String, Dp>,
    columnKey: String,
): Dp {
    // A manually set width wins over the measured one, and a column with neither gets the minimum
    // width.
    return manualWidths[columnKey]
        ?: autoWidths[columnKey]
        ?: WorkMinColumnWidth
}

// Extends the selection from the anchor to the given row, column or "row|column" cell key.
internal fun rangeSelection(
    rows: List<WorkRow>,
    columns: List<WorkColumn>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    kind: String,
    key: String,
    current: WorkGridSelection? = null,
) {
    // A range needs an anchor of the same kind; without one the call does nothing.
    val anchorValue = anchor.value
    if (anchorValue == null || anchorValue.first != kind) {
        return
    }

    if (kind == "row" || kind == "column") {
        // Rows and columns are ranged in their visible order.
        val axis = if (kind == "row") rows.map { it.id } else columns.map { it.key }
        val sourceIndex = axis.indexOf(anchorValue.second)
        val targetIndex = axis.indexOf(key)
        // If either key is not visible, the selection is left unchanged.
        if (sourceIndex >= 0 && targetIndex >= 0) {
            // Example: visible rows a, b, c, d with anchor c and key a give indices 2 and 0, so
            // the range is a, b and c.
            val range = axis.subList(min(sourceIndex, targetIndex), max(sourceIndex, targetIndex) + 1).toSet()
            // The cursor moves to the first visible column of the target row, or to the first
            // visible row of the target column, and becomes null when there is none.
            cursor.value = if (kind == "row") {
                columns.firstOrNull()?.let { key to it.key }
            } else {
                rows.firstOrNull()?.let { it.id to key }
            }
            onSelectionChange(
                if (kind == "row") {
                    // The base selection passed in during a mouse drag is unioned in, so the drag
                    // adds to what was selected when it began.
                    WorkGridSelection(kind, rows = range + (current?.rows ?: emptySet()))
                } else {
                    WorkGridSelection(kind, columns = range + (current?.columns ?: emptySet()))
                }
            )
        }
        return
    }

    // Cell keys are "rowId|columnKey"; a key without a bar gives one part and the call does
    // nothing.
    val source = anchorValue.second.split("|", limit = 2)
    val destination = key.split("|", limit = 2)
    if (source.size == 2 && destination.size == 2) {
        val rowAxis = rows.map { it.id }
        val columnAxis = columns.map { it.key }
        val sourceRow = rowAxis.indexOf(source[0])
        val rowIndex = rowAxis.indexOf(destination[0])
        val sourceColumn = columnAxis.indexOf(source[1])
        val targetColumnIndex = columnAxis.indexOf(destination[1])
        // Any lookup returning -1 stops the range.
        if (minOf(sourceRow, rowIndex, sourceColumn, targetColumnIndex) >= 0) {
            // Every cell in the rectangle between anchor and target. Example: anchor at row 1,
            // column 2 and target at row 3, column 0 cover rows 1..3 and columns 0..2, nine cells.
            val range = buildSet {
                for (rowSlot in min(sourceRow, rowIndex)..max(sourceRow, rowIndex)) {
                    for (columnSlot in min(sourceColumn, targetColumnIndex)..max(sourceColumn, targetColumnIndex)) {
                        add(rowAxis[rowSlot] to columnAxis[columnSlot])
                    }
                }
            }
            // The cursor follows the target cell, not the anchor.
            cursor.value = destination[0] to destination[1]
            onSelectionChange(
                WorkGridSelection(cells = range + (current?.cells ?: emptySet()))
            )
        }
    }
}

/**
 * Ends any edit and drops focus, then opens the menu. The point arrives in root coordinates and is
 * stored relative to the grid origin, because the menu anchor is offset inside the grid.
 */
internal fun showMenu(
    focusManager: FocusManager,
    editingCell: MutableState<Pair<String, String>?>,
    gridOrigin: MutableState<Offset>,
    menuPosition: MutableState<Offset>,
    menuVisible: MutableState<Boolean>,
    target: Offset,
) {
    focusManager.clearFocus()
    editingCell.value = null
    menuPosition.value = target - gridOrigin.value
    menuVisible.value = true
}

/**
 * Starts a row selection: takes focus for the grid, anchors the row for later range extension and
 * puts the cursor on its first visible column.
 */
internal fun selectRow(
    focusRequester: FocusRequester,
    columns: List<WorkColumn>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    multiSelect: Boolean,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    selection: State<WorkGridSelection>,
    rowId: String,
    extend: Boolean = false,
) {
    focusRequester.requestFocus()
    anchor.value = "row" to rowId
    cursor.value = columns.firstOrNull()?.let { rowId to it.key }
    // In multi-select mode every click is passed on as an extending one.
    onSelectionChange(selection.value.row(rowId, extend || multiSelect))
}

/**
 * Column counterpart of selectRow; the cursor goes to the column's first visible row.
 */
internal fun selectColumn(
    focusRequester: FocusRequester,
    rows: List<WorkRow>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    multiSelect: Boolean,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    selection: State<WorkGridSelection>,
    columnKey: String,
    extend: Boolean = false,
) {
    focusRequester.requestFocus()
    anchor.value = "column" to columnKey
    cursor.value = rows.firstOrNull()?.let { it.id to columnKey }
    onSelectionChange(selection.value.column(columnKey, extend || multiSelect))
}

/**
 * Anchors a single cell with the "rowId|columnKey" key that rangeSelection splits, and puts the
 * cursor on it.
 */
internal fun selectCell(
    focusRequester: FocusRequester,
    onSelectionChange: (WorkGridSelection) -> Unit,
    multiSelect: Boolean,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    selection: State<WorkGridSelection>,
    rowId: String,
    columnKey: String,
    extend: Boolean = false,
) {
    focusRequester.requestFocus()
    anchor.value = "cell" to "$rowId|$columnKey"
    cursor.value = rowId to columnKey
    onSelectionChange(selection.value.cell(rowId, columnKey, extend || multiSelect))
}

/**
 * Applies a (kind, key) target from mouseTarget, dispatching on the kind to the matching select
 * function.
 */
private fun onTargetPicked(
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    onCellSelected: (String, String) -> Unit,
    editingCell: MutableState<Pair<String, String>?>,
    columns: List<WorkColumn>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    multiSelect: Boolean,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    selection: State<WorkGridSelection>,
    rows: List<WorkRow>,
    target: Pair<String, String>,
    extend: Boolean,
) {
    // Clearing focus first ends any text-field edit; requesting grid focus then lets the grid's
    // key handler receive the following key events.
    focusManager.clearFocus()
    editingCell.value = null
    focusRequester.requestFocus()
    when (target.first) {
        "row" -> selectRow(
            focusRequester,
            columns,
            onSelectionChange,
            multiSelect,
            anchor,
            cursor,
            selection,
            target.second,
            extend,
        )
        "column" -> selectColumn(
            focusRequester,
            rows,
            onSelectionChange,
            multiSelect,
            anchor,
            cursor,
            selection,
            target.second,
            extend,
        )
        else -> {
            // Cell targets carry "rowId|columnKey", as built by mouseTarget and
            // nearestMouseTarget.
            val parts = target.second.split("|", limit = 2)
            selectCell(
                focusRequester,
                onSelectionChange,
                multiSelect,
                anchor,
                cursor,
                selection,
                parts[0],
                parts[1],
                extend,
            )
            // Only cell picks notify onCellSelected; row and column picks change just the
            // selection.
            onCellSelected(parts[0], parts[1])
        }
    }
}

// Hit-tests a pointer position against row headers, column headers and cells.
private fun mouseTarget(
    rowFrames: Map<String, Rect>,
    columnFrames: Map<String, Rect>,
    cellFrames: Map<Pair<String, String>, Rect>,
    bodyTop: MutableFloatState,
    cellsStartX: MutableFloatState,
    cellsEndX: MutableFloatState,
    offset: Offset,
): Pair<String, String>? {
    // Rows are tested first and only at or below the body top, so a row wins where its bounds
    // overlap a cell.
    if (offset.y >= bodyTop.floatValue) {
        val rowFrame = rowFrames.entries.firstOrNull { it.value.contains(offset) }
        if (rowFrame != null) {
            return "row" to rowFrame.key
        }
    }

    // Column headers are tested at any height.
    val columnFrame = columnFrames.entries.firstOrNull { it.value.contains(offset) }
    if (columnFrame != null) {
        return "column" to columnFrame.key
    }

    // Cells are tested only in the body and within [start, end) of the data viewport, so cells
    // scrolled under the fixed columns are not hit.
    if (!(offset.y < bodyTop.floatValue) &&
        !(offset.x < cellsStartX.floatValue) &&
        !(offset.x >= cellsEndX.floatValue)
    ) {
        val cell = cellFrames.entries.firstOrNull { it.value.contains(offset) }
        if (cell != null) {
            return "cell" to "${cell.key.first}|${cell.key.second}"
        }
    }

    // Null when the point is on nothing recorded, for example the fixed corner cells.
    return null
}

// ── 머리글 ─────────────────────────────────────────────────────────────────

@Composable
private fun WorkHeader(
    text: String,
    width: Dp,
    usage: String? = null,
    minWidth: Dp = WorkMinColumnWidth,
    onResize: ((Dp) -> Unit)? = null,
    onAutoSize: (() -> Unit)? = null,
    letter: String? = null,
    isSelected: Boolean = false,
    onSelect: ((selected: Boolean) -> Unit)? = null,
    onContext: ((Offset) -> Unit)? = null,
    onRange: (() -> Unit)? = null,
    format: WorkCellStyle? = null,
    height: Dp = WorkRowHeight,
    onBounds: ((Rect) -> Unit)? = null,
) {
    val density = LocalDensity.current
    // The resize gesture restarts only when density or minWidth changes, so it reads the width and
    // callbacks through these updated states.
    val currentWidth by rememberUpdatedState(width)
    val currentOnResize by rememberUpdatedState(onResize)
    val currentOnAutoSize by rememberUpdatedState(onAutoSize)
    // Root position of the header, used as the point where a long press opens the menu.
    var headerOrigin by remember { mutableStateOf(Offset.Zero) }
    // Root position of the resize handle, added to local pointer positions to get root positions.
    var resizeOrigin by remember { mutableStateOf(Offset.Zero) }
    // Laid-out pixel width, taken as the starting width of each resize drag.
    var headerWidthPx by remember { mutableFloatStateOf(0f) }
    Box(
        Modifier
            .width(width)
            .height(height)
            .workGridLines()
            .background(
                if (isSelected) Color(0xFFC9DFF5) else Color.Transparent,
            )
            .then(
                if (onSelect != null) Modifier.workSelectionPointer(
                    onSelect,
                    { offset -> onContext?.invoke(offset) },
                    onRange,
                )
                else Modifier,
            )
            .onGloballyPositioned { coordinates ->
                headerOrigin = coordinates.localToRoot(Offset.Zero)
                headerWidthPx = coordinates.size.width.toFloat()
                // Bounds are reported in root coordinates, the same space as the mouse points they
                // are hit-tested against.
                onBounds?.invoke(coordinates.boundsInRoot())
            },
    ) {
        // Headers without a usage get 3dp of side padding, others 6dp.
        Column(
            Modifier.fillMaxSize().padding(horizontal = if (usage == null) 3.dp else 6.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only data column headers pass a letter.
                if (letter != null) {
                    Text(
                        letter,
                        Modifier.padding(end = 5.dp),
                        color = NotePalette.muted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // A tap selects the column without extending; a long press opens the menu at the
                // header's root origin.
                Text(
                    text,
                    Modifier
                        .weight(1f)
                        .then(
                            if (onSelect != null) Modifier.combinedClickable(
                                onLongClickLabel = "선택 메뉴",
                                onLongClick = { onContext?.invoke(headerOrigin) },
                                onClick = { onSelect(false) },
                            )
                            else Modifier,
                        )
                        .workFormattedCell(format, 7.dp)
                        .then(
                            if (format != null) Modifier.padding(horizontal = 3.dp)
                            else Modifier,
                        ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = format.workTextStyle(
                        LocalTextStyle.current.copy(
                            color = NotePalette.ink,
                            fontSize = when {
                                // Headers narrower than 60dp use 10sp whatever their usage;
                                // otherwise headers without a usage use 11sp and the rest 13sp.
                                width < 60.dp -> 10.sp
                                usage == null -> 11.sp
                                else -> 13.sp
                            },
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 16.sp,
                        ),
                    ),
                )
            }

            // Resizable headers get a second line whose 20dp end padding, with the column's own
            // padding, keeps the usage label clear of the 24dp corner handle.
            if (onResize != null) {
                Row(
                    Modifier.fillMaxWidth().height(18.dp).padding(end = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (usage != null) {
                        // Any usage other than "display" shows the "입력용" label.
                        Text(
                            if (usage == "display") "보기용" else "입력용",
                            Modifier.weight(1f),
                            color = NotePalette.muted,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        }

        // The resize handle is a 24 by 20dp box in the bottom-end corner, drawn over the header
        // content.
        if (onResize != null) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(24.dp, 20.dp)
                    .onGloballyPositioned {
                        resizeOrigin = it.localToRoot(Offset.Zero)
                    }
                    .drawBehind {
                        // Three diagonal grip strokes, inset 6, 10 and 14dp from the corner.
                        repeat(3) { index ->
                            val inset = (6 + index * 4).dp.toPx()
                            val edge = 3.dp.toPx()
                            drawLine(
                                NotePalette.main.copy(alpha = 0.6f),
                                Offset(size.width - inset, size.height - edge),
                                Offset(size.width - edge, size.height - inset),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                    }
                    .semantics {
                        contentDescription =
                            "$text 열 너비 조절 · 끌어서 조절, 두 번 눌러 내용에 맞춤"
                    }
                    // 끌면 너비 조절, 두 번 누르면 내용에 맞춤
                    .pointerInput(density, minWidth) {
                        // The previous tap's release time and root position persist across
                        // gestures for double-tap detection.
                        var lastUpTime = 0L
                        var lastUpPosition = Offset.Zero
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // The down is consumed so other pointer handlers see this press as
                            // taken.
                            down.consume()
                            val globalStart = resizeOrigin + down.position
                            // A second press within the double-tap timeout and the touch slop of
                            // the last tap's release resets the column to its measured width;
                            // zeroing lastUpTime makes a third press start afresh.
                            if (down.uptimeMillis - lastUpTime < viewConfiguration.doubleTapTimeoutMillis &&
                                (globalStart - lastUpPosition).getDistance() < viewConfiguration.touchSlop
                            ) {
                                lastUpTime = 0L
                                currentOnAutoSize?.invoke()
                                waitForUpOrCancellation()?.consume()
                                return@awaitEachGesture
                            }
                            val startWidthPx = headerWidthPx
                            var dragged = false
                            var lastChange = down
                            // Follows only the pointer that went down; its release or its
                            // disappearance ends the drag.
                            while (true) {
                                val event = awaitPointerEvent()
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                lastChange = change
                                if (!change.pressed) {
                                    change.consume()
                                    break
                                }
                                // 손잡이가 너비와 함께 움직이므로 루트 기준 위치로 계산
                                val global = resizeOrigin + change.position
                                // Delta in root coordinates, because the handle moves with the
                                // width it changes and its local positions would drift.
                                val deltaPx = global.x - globalStart.x
                                // The width changes only after movement beyond the touch slop, so
                                // a plain tap never resizes.
                                if (!dragged && abs(deltaPx) > viewConfiguration.touchSlop) {
                                    dragged = true
                                }
                                if (dragged) {
                                    // Example: a start width of 120px moved 30px right gives
                                    // 150px, converted to dp; the result is never below minWidth.
                                    val nextWidth = with(density) {
                                        (startWidthPx + deltaPx).coerceAtLeast(minWidth.toPx()).toDp()
                                    }
                                    // Unchanged widths are not reported, which avoids writing the
                                    // same value on every move.
                                    if (nextWidth != currentWidth) {
                                        currentOnResize?.invoke(nextWidth)
                                    }
                                }
                                change.consume()
                            }
                            // A drag cannot become the first tap of a double tap; a plain tap
                            // records its release time and root position.
                            if (dragged) {
                                lastUpTime = 0L
                            } else {
                                lastUpTime = lastChange.uptimeMillis
                                lastUpPosition = resizeOrigin + lastChange.position
                            }
                        }
                    },
            )
        }
    }
}

// Drops focus, ends any cell edit and selects the given column.
private fun clearFocusAndSelect(
    focusManager: FocusManager,
    column: WorkColumn,
    editingCell: MutableState<Pair<String, String>?>,
    gridFocus: FocusRequester,
    rows: List<WorkRow>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    multiSelect: Boolean,
    selectionAnchor: MutableState<Pair<String, String>?>,
    activeCell: MutableState<Pair<String, String>?>,
    currentSelection: State<WorkGridSelection>,
    extend: Boolean
) {
    // Focus and the cell edit are cleared before selecting, so selecting a column never leaves a
    // field focused or a cell in editing.
    focusManager.clearFocus()
    editingCell.value = null
    selectColumn(
        gridFocus,
        rows,
        onSelectionChange,
        multiSelect,
        selectionAnchor,
        activeCell,
        currentSelection,
        column.key,
        extend,
    )
}

private fun storeColumnBounds(
    map: MutableMap<String, Rect>,
    column: WorkColumn,
    rect: Rect,
) {
    map[column.key] = rect
}

private fun removeColumnEntry(
    map: SnapshotStateMap<String, Rect>,
    column: WorkColumn,
) {
    map.remove(column.key)
}

private fun setAnchorOffset(anchor: MutableState<Offset>, offset: Offset) {
    anchor.value = offset
}

internal fun anchorOffset(anchor: MutableState<Offset>): Offset = anchor.value

private fun setPressOffset(press: MutableState<Offset>, offset: Offset) {
    press.value = offset
}

private fun pressOffset(press: MutableState<Offset>): Offset = press.value

// Selects the row unless it is already part of the selection, then opens the menu at the pointer.
internal fun onRowMenuRequested(
    rowSelected: Boolean,
    onSelectionChanged: (WorkGridSelection) -> Unit,
    selection: WorkGridSelection,
    row: WorkRow,
    focusManager: FocusManager,
    editingCell: MutableState<Pair<String, String>?>,
    gridOrigin: MutableState<Offset>,
    menuPoint: MutableState<Offset>,
    menuOpen: MutableState<Boolean>,
    pointPx: Offset,
) {
    if (!rowSelected) onSelectionChanged(selection.row(row.id))
    showMenu(
        focusManager,
        editingCell,
        gridOrigin,
        menuPoint,
        menuOpen,
        pointPx,
    )
}

private fun setDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun dragOffset(state: MutableState<Offset>): Offset = state.value

// Builds the dropdown menu items offered for the current cell, row or column selection.
@Composable
@Suppress("FunctionNaming")
private fun ColumnScope.selectionMenuItems(
    selection: WorkGridSelection,
    onAction: (String) -> Unit,
    isProjectLocked: Boolean,
    isInteractionDisabled: Boolean,
    data: WorkData,
    showMenu: MutableState<Boolean>,
) {
    // Noun for the selection kind, used in the item labels; any kind other than row or column is
    // treated as cells.
    val unit = when (selection.kind) {
        "row" -> "행"
        "column" -> "열"
        else -> "셀"
    }
    // Disabled first item showing how many items are selected; its click handler does nothing.
    DropdownMenuItem(
        text = { Text("${selection.count}개 $unit 선택") },
        onClick = remember { {} },
        enabled = false,
    )
    DropdownMenuItem(
        text = { Text("선택 $unit 복사") },
        onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "copy") } },
        enabled = selection.count > 0,
    )
    // Actions that change data need a non-empty selection and are disabled while the project is
    // locked or interaction is disabled.
    DropdownMenuItem(
        text = { Text("선택 비우기") },
        onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "clear") } },
        enabled = selection.count > 0 && !isProjectLocked && !isInteractionDisabled,
    )
    // Grouping, like deleting, is offered only for row and column selections.
    if (selection.kind != "cell") {
        DropdownMenuItem(
            text = { Text("선택 $unit 그룹 만들기") },
            onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "group") } },
            enabled = selection.count > 0 && !isProjectLocked && !isInteractionDisabled,
        )
    }
    if (selection.kind == "row") {
        // Moving up is disabled when the selection contains the first id of data.rows, hidden rows
        // included; moving down checks the last id the same way.
        DropdownMenuItem(
            text = { Text("선택 행 위로") },
            onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "up") } },
            enabled = !isProjectLocked && !isInteractionDisabled && selection.count > 0 && data.rows.isNotEmpty() && !selection.rows.contains(data.rows.first().id),
        )
        DropdownMenuItem(
            text = { Text("선택 행 아래로") },
            onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "down") } },
            enabled = !isProjectLocked && !isInteractionDisabled && selection.count > 0 && data.rows.isNotEmpty() && !selection.rows.contains(data.rows.last().id),
        )
    }
    if (selection.kind == "column") {
        // Editing a column is offered only when exactly one column is selected.
        if (selection.count == 1) {
            DropdownMenuItem(
                text = { Text("선택 열 수정") },
                onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "edit-column") } },
                enabled = !isProjectLocked && !isInteractionDisabled,
            )
        }
        // The input and display actions are offered for a column selection of any size and are not
        // gated on its count.
        DropdownMenuItem(
            text = { Text("선택 열 입력 필요") },
            onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "input") } },
            enabled = !isProjectLocked && !isInteractionDisabled,
        )
        DropdownMenuItem(
            text = { Text("선택 열 표시 안함") },
            onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "display") } },
            enabled = !isProjectLocked && !isInteractionDisabled,
        )
    }
    if (selection.kind != "cell") {
        DropdownMenuItem(
            text = { Text("선택 $unit 삭제", color = MaterialTheme.colorScheme.error) },
            onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "delete") } },
            enabled = selection.count > 0 && !isProjectLocked && !isInteractionDisabled,
        )
    }
    // Selecting all rows and clearing the selection have no enabled condition.
    DropdownMenuItem(
        text = { Text("전체 행 선택") },
        onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "all") } },
    )
    DropdownMenuItem(
        text = { Text("선택 해제") },
        onClick = remember(onAction) { { dismissAndInvoke(showMenu, onAction, "unselect") } },
    )
}

/**
 * Read-only output cell: a tap selects, a long press copies, and a blank value is shown as a dash
 * in 11sp on one line.
 */
@Composable
internal fun WorkOutputCell(
    value: String,
    label: String,
    width: Dp,
    color: Color,
    onCopy: () -> Unit,
    onSelect: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .workGridLines()
            .combinedClickable(onLongClickLabel = "전체 내용 복사", onLongClick = onCopy, onClick = onSelect)
            .semantics { contentDescription = "$label · 길게 눌러 전체 내용 복사" }
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            value.ifBlank { "—" },
            color = color,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun setGridFloat8(state: MutableFloatState, value: Float) { state.floatValue = value }



private fun setGridPair17(state: MutableState<Pair<String, String>>, value: Pair<String, String>) { state.value = value }



/**
 * Closes the menu first, then passes the action name to the handler.
 */
private fun dismissAndInvoke(onDismiss: MutableState<Boolean>, action: (String) -> Unit, value: String) { onDismiss.value = false; action(value) }

private fun setGridFloat29(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun setGridFloat32(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun setGridFloat35(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun setGridFloat38(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun setGridFloat41(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun setGridPair44(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }

private fun setGridPair47(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }

private fun selectionValue48(state: State<WorkGridSelection>): WorkGridSelection = state.value

private fun readFlag49(state: State<Boolean>): Boolean = state.value

private fun setOffset52(state: MutableState<Offset>, value: Offset) { state.value = value }

private fun setString55(state: MutableState<String?>, value: String?) { state.value = value }

private fun setSelection58(state: MutableState<WorkGridSelection>, value: WorkGridSelection) { state.value = value }

private fun readDp61(state: State<Dp>): Float = state.value.value

private fun readDp64(state: State<Dp>): Float = state.value.value

private fun readDp67(state: State<Dp>): Float = state.value.value

private fun readDp70(state: State<Dp>): Float = state.value.value

private fun readFunction73(state: State<KFunction<Unit>>): KFunction<Unit> = state.value

private fun readPairCallback75(state: State<(Pair<String, String>, Boolean) -> Unit>): (Pair<String, String>, Boolean) -> Unit = state.value

private fun readFloat79(state: State<Float>): Float = state.value

private fun readFunction81(state: State<() -> Unit>): () -> Unit = state.value

private fun readFunction83(state: State<KFunction<Pair<String, String>>>): KFunction<Pair<String, String>> = state.value

private fun readFloat86(state: State<Float>): Float = state.value

private fun readFloat87(state: State<Float>): Float = state.value

private fun readFunction88(state: State<(String) -> Unit>): (String) -> Unit = state.value

private fun readOffsetCallback89(state: State<(Offset, String) -> Pair<String, String>>): (Offset, String) -> Pair<String, String> = state.value

private fun readFloat92(state: State<Float>): Float = state.value

private fun setHeaderWidth(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun readHeaderDp(state: State<Dp>): Float = state.value.value

private fun readHeaderCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun readHeaderDpCallback(state: State<(Dp) -> Unit>): (Dp) -> Unit = state.value
