package com.norredex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkProgressDto
import com.norredex.app.data.WorkRow

/**
 * Renders one row of the work grid per lazy item. Selection, focus, editing and menu state are
 * shared MutableStates owned by the caller, so every row reads and writes the same values.
 */
private class WorkRowContent(
    private val items: List<WorkRow>,
    private val rowIndexes: Map<String, Int>,
    private val byRow: Map<String, WorkProgressDto>,
    private val version: Int?,
    private val selection: WorkGridSelection,
    private val density: Density,
    private val rowBounds: MutableMap<String, Rect>,
    private val data: WorkData,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val currentSelection: State<WorkGridSelection>,
    private val multiSelect: Boolean,
    private val focus: FocusManager,
    private val visibleRows: List<WorkRow>,
    private val remarkWidth: Dp,
    private val onCopy: (String, String) -> Unit,
    private val busy: Boolean,
    private val gridFocus: FocusRequester,
    private val selectionAnchor: MutableState<Pair<String, String>?>,
    private val activeCell: MutableState<Pair<String, String>?>,
    private val editingCell: MutableState<Pair<String, String>?>,
    private val gridOrigin: MutableState<Offset>,
    private val menuPoint: MutableState<Offset?>,
    private val menuOpen: MutableState<Boolean>,
    private val dataViewportLeft: MutableFloatState,
    private val dataViewportRight: MutableFloatState,
    private val contentWidth: Dp,
    private val horizontal: ScrollState,
    private val withCause: Boolean,
    private val causeWidth: Dp,
    private val formattedCellStyles: Map<String, TextStyle>,
    private val cellStyle: TextStyle,
    private val readOnly: Boolean,
    private val dragBounds: MutableMap<Pair<String, String>, Rect>,
    private val selectedCell: Pair<String, String>?,
    private val manualWidths: SnapshotStateMap<String, Dp>,
    private val autoWidths: Map<String, Dp>,
    private val onCellFocus: (Boolean) -> Unit,
    private val onSelectCell: (String, String) -> Unit,
    private val onCellChange: (String, String, String) -> Unit,
) {
    // Selects the whole row. The anchor and active cell sit in the first visible column so a later
    // drag or keyboard move has a cell to start from. With no visible columns it returns after
    // taking focus and leaves the selection unchanged.
    private fun pressRow(row: WorkRow) {
        gridFocus.requestFocus()
        val baseColumn = visibleColumns.firstOrNull() ?: return
        val current = currentSelection.value
        selectionAnchor.value = row.id to baseColumn.key
        activeCell.value = row.id to baseColumn.key
        onSelectionChange(
            if (multiSelect && current.kind == "row") {
                // distinct() keeps a row pressed twice from appearing twice in the selection.
                WorkGridSelection("row", rows = (current.rows + row.id).distinct())
            } else {
                WorkGridSelection("row", rows = listOf(row.id))
            },
        )
    }

    // The anchor and active cell move even when the selection is kept, so a following drag starts
    // from the pressed cell.
    private fun pressCell(row: WorkRow, column: WorkColumn) {
        gridFocus.requestFocus()
        val current = currentSelection.value
        selectionAnchor.value = row.id to column.key
        activeCell.value = row.id to column.key
        // In multi-select mode a press inside the current selection keeps it.
        if (multiSelect && current.contains(row.id, column.key)) return
        onSelectionChange(WorkGridSelection("range", row.id, row.id, column.key, column.key))
    }

    // Selects the contiguous block of visible rows between the anchor row and this row, in either
    // direction. For example, anchor at index 5 and drag to index 2 gives subList(2, 6), which is
    // rows 2 to 5. The +1 is needed because the subList end is exclusive.
    private fun dragToRow(row: WorkRow) {
        val anchor = selectionAnchor.value ?: return
        val from = visibleRows.indexOfFirst { it.id == anchor.first }
        val to = visibleRows.indexOfFirst { it.id == row.id }
        // Returns if the anchor row is no longer among the visible rows, or if this row is not
        // among them.
        if (from < 0 || to < 0) return
        // The active cell keeps the anchor's column, so only the row changes while dragging.
        activeCell.value = row.id to anchor.second
        onSelectionChange(
            WorkGridSelection(
                "row",
                rows = visibleRows.subList(minOf(from, to), maxOf(from, to) + 1).map { item -> item.id },
            ),
        )
    }

    // Extends a rectangular range from the anchor cell to this cell. Nothing changes if the
    // anchor's row or column has left the visible set.
    private fun dragToCell(row: WorkRow, column: WorkColumn) {
        val anchor = selectionAnchor.value ?: return
        if (visibleRows.none { it.id == anchor.first } || visibleColumns.none { it.key == anchor.second }) return
        activeCell.value = row.id to column.key
        onSelectionChange(WorkGridSelection("range", anchor.first, row.id, anchor.second, column.key))
    }

    // Opens the context menu at a root position, selecting the target first when it is not selected yet.
    private fun openMenu(selected: Boolean, target: WorkGridSelection, point: Offset) {
        if (!selected) onSelectionChange(target)
        // Focus and editing are cleared before the menu opens, so an open editor does not keep
        // focus behind the menu.
        focus.clearFocus(force = true)
        editingCell.value = null
        // The menu point is stored relative to the grid origin, not the root.
        menuPoint.value = point - gridOrigin.value
        menuOpen.value = true
    }

    @Composable
    fun LazyItemScope.Item(i: Int) {
        val row = items[i]
        // getValue throws if the row id has no index, so every item must be present in rowIndexes.
        // The number is zero-based and shown as number + 1.
        val number = rowIndexes.getValue(row.id)
        val progress = byRow[row.id]
        val state = workStateText(progress, version)
        val stateResult = workResult(progress, version)
        val rowSelected = selection.kind == "row" && row.id in selection.rows
        // Rows grow to fit the largest font size used in their cell styles.
        val styleFont = row.styles.values
            .mapNotNull { data.cellStyles[it]?.fontSize?.takeIf { value -> value.isFinite() && value in 6.0..200.0 } }
            .maxOrNull() ?: 0.0
        // For example, a 20 font size at fontScale 1.0 gives 20 * 1.4 + 12 = 40dp. Rows never get
        // shorter than WorkRowHeight, and styles with no usable size fall back to 0.0, which gives
        // just that minimum.
        val rowHeight = maxOf(
            WorkRowHeight,
            (styleFont.toFloat() * density.fontScale * 1.4f + 12f).dp,
        )
        // These are keyed on row.id so positions from a different row are not reused when the item
        // shows another row.
        var rowText by remember(row.id) { mutableStateOf(Offset.Zero) }
        var rowButton by remember(row.id) { mutableStateOf(Offset.Zero) }
        DisposableEffect(row.id) {
            // Removing the bounds on dispose keeps rows that have left composition out of row
            // hit-testing.
            onDispose { rowBounds.remove(row.id) }
        }

        fun openRowMenu(point: Offset) {
            openMenu(rowSelected, WorkGridSelection("row", rows = listOf(row.id)), point)
        }

        val selectionBorder = if (rowSelected) Modifier.border(1.5.dp, Color(0xFF5489B8)) else Modifier

        val numberModifier = Modifier
            .width(WorkNumberWidth)
            .fillMaxHeight()
            .background(workStateColor(state))
            .workGridLines()
            .then(selectionBorder)
            .onGloballyPositioned {
                // The row's root position serves as the menu point for long-press, which has no
                // pointer position of its own.
                rowText = it.localToRoot(Offset.Zero)
                rowBounds[row.id] = it.boundsInRoot()
            }
            .workSelectionPointer({ pressRow(row) }, ::openRowMenu) { dragToRow(row) }
            .combinedClickable(
                onLongClick = { openRowMenu(rowText) },
                onClick = {
                    focus.clearFocus(force = true)
                    editingCell.value = null
                    pressRow(row)
                },
            ).semantics {
                contentDescription = "${number + 1}행 $state${if (rowSelected) ", 선택됨" else ""}"
                this.selected = rowSelected
                this.stateDescription = if (rowSelected) "선택됨" else "선택 안 됨"
            }
        val rowModifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .background(
                when {
                    rowSelected -> Color(0xFFE2EDF9)
                    // Striping follows the row number rather than the lazy index i.
                    number % 2 == 0 -> NotePalette.Paper
                    else -> Color(0xFFF0F5F1)
                },
            )
        Row(modifier = rowModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(modifier = numberModifier, contentAlignment = Alignment.Center) {
                Text("${number + 1}", color = NotePalette.Ink, fontSize = 11.sp, maxLines = 1)
            }
            WorkOutputCell(
                stateResult.first,
                "성공/실패",
                remarkWidth,
                NotePalette.Main,
                { onCopy(stateResult.first, "성공/실패") },
            ) {
                // Tapping the result cell selects the row.
                pressRow(row)
            }
            val viewportModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clipToBounds()
                .onGloballyPositioned {
                    // Every row writes the same viewport edges in root coordinates.
                    val left = it.localToRoot(Offset.Zero).x
                    dataViewportLeft.floatValue = left
                    dataViewportRight.floatValue = left + it.size.width
                }
            Box(modifier = viewportModifier, contentAlignment = Alignment.TopStart) {
                // The unbounded wrap lets the data row be the full contentWidth while the viewport
                // clips it. Offsetting by the shared horizontal scroll value keeps all rows
                // scrolled together. The value is read inside the offset lambda, during placement.
                val dataRowModifier = Modifier
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .width(contentWidth)
                    .fillMaxHeight()
                    .offset { IntOffset(-horizontal.value, 0) }
                Row(modifier = dataRowModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    if (withCause) {
                        WorkOutputCell(
                            stateResult.second,
                            "원인",
                            causeWidth,
                            MaterialTheme.colorScheme.error,
                            { onCopy(stateResult.second, "원인") },
                        ) {
                            pressRow(row)
                        }
                    }
                    visibleColumns.forEach { column ->
                        val key = row.id to column.key
                        val cellFormat = data.cellStyles[row.styles[column.key]]
                        val formatted = formattedCellStyles[row.styles[column.key]] ?: cellStyle.copy(color = NotePalette.Main)
                        val cellSelected = selection.contains(row.id, column.key)
                        // Editing is blocked in read-only or busy state, even if editingCell
                        // points here.
                        val editingTarget = editingCell.value == key && !readOnly && !busy
                        var cellText by remember(row.id, column.key) { mutableStateOf(Offset.Zero) }
                        DisposableEffect(key) {
                            // The cell's drag bounds are dropped when it leaves composition.
                            onDispose { dragBounds.remove(key) }
                        }
                        val cellModifier = Modifier
                            .width(columnWidth(manualWidths, autoWidths, column.key))
                            .fillMaxHeight()
                            .workGridLines()
                            .onGloballyPositioned {
                                cellText = it.localToRoot(Offset.Zero)
                                dragBounds[key] = it.boundsInRoot()
                            }
                            .workSelectionPointer(
                                {
                                    focus.clearFocus(force = true)
                                    editingCell.value = null
                                    pressCell(row, column)
                                },
                                { point ->
                                    openMenu(
                                        cellSelected,
                                        WorkGridSelection("range", row.id, row.id, column.key, column.key),
                                        point,
                                    )
                                },
                            ) {
                                dragToCell(row, column)
                            }
                            .then(
                                when {
                                    // The order of these branches sets precedence: the active
                                    // cell's thick outline beats the plain selected look. The
                                    // single selectedCell outline shows only when the selection is
                                    // empty.
                                    activeCell.value == key -> Modifier
                                        .background(if (cellSelected) Color(0xFFE2EDF9) else Color.Transparent)
                                        .border(2.dp, NotePalette.Main)
                                    cellSelected -> Modifier
                                        .background(Color(0xFFE2EDF9))
                                        .border(1.dp, Color(0xFF5489B8))
                                    selectedCell == key && selection.count == 0 -> Modifier.border(1.dp, NotePalette.Main)
                                    else -> Modifier
                                },
                            )
                            .workFormattedCell(cellFormat)
                        Box(modifier = cellModifier, contentAlignment = Alignment.TopStart) {
                            if (editingTarget) {
                                // The requester and the focus request are keyed on the cell, so
                                // the editor takes focus once when it appears.
                                val editorFocus = remember(row.id, column.key) { FocusRequester() }
                                LaunchedEffect(row.id, column.key) { editorFocus.requestFocus() }
                                val editorModifier = Modifier
                                    .fillMaxSize()
                                    .focusRequester(editorFocus)
                                    .noteTextInput()
                                    .onFocusChanged {
                                        // Focus changes are reported to the caller, and gaining
                                        // focus also marks this cell as selected.
                                        onCellFocus(it.isFocused)
                                        if (it.isFocused) onSelectCell(row.id, column.key)
                                    }
                                    .padding(horizontal = 6.dp, vertical = if (cellFormat == null) 10.dp else 3.dp)
                                // The field shows row.values directly, so typed text appears only
                                // once onCellChange feeds the new value back through the row.
                                BasicTextField(
                                    value = row.values[column.key].orEmpty(),
                                    onValueChange = { onCellChange(row.id, column.key, it) },
                                    modifier = editorModifier,
                                    textStyle = workTextStyle(cellFormat, MaterialTheme.typography.bodyMedium.copy(color = NotePalette.Ink, fontSize = 14.sp)),
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                    keyboardActions = KeyboardActions(onDone = {
                                        focus.clearFocus(force = true)
                                        editingCell.value = null
                                    }),
                                    singleLine = true,
                                    cursorBrush = SolidColor(workFormatColor(cellFormat?.color, NotePalette.Main)),
                                )
                            } else {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .combinedClickable(
                                            onClick = {
                                                focus.clearFocus(force = true)
                                                editingCell.value = null
                                                pressCell(row, column)
                                                onSelectCell(row.id, column.key)
                                            },
                                            onDoubleClick = {
                                                if (!readOnly && !busy) {
                                                    // In single-select mode a double-click first narrows
                                                    // the selection to this cell. In multi-select mode
                                                    // the existing selection is kept.
                                                    if (!multiSelect) onSelectionChange(
                                                        WorkGridSelection("range", row.id, row.id, column.key, column.key),
                                                    )
                                                    onSelectCell(row.id, column.key)
                                                    editingCell.value = key
                                                }
                                            },
                                            onLongClick = {
                                                if (multiSelect) {
                                                    openMenu(
                                                        cellSelected,
                                                        WorkGridSelection("range", row.id, row.id, column.key, column.key),
                                                        cellText,
                                                    )
                                                } else {
                                                    focus.clearFocus(force = true)
                                                    editingCell.value = null
                                                    onSelectCell(row.id, column.key)
                                                    onCopy(row.values[column.key].orEmpty(), column.key)
                                                }
                                            },
                                            onLongClickLabel = if (multiSelect) "선택 메뉴" else "전체 값 복사",
                                        )
                                        .padding(horizontal = 6.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text(
                                        row.values[column.key].orEmpty(),
                                        modifier = Modifier.fillMaxWidth(),
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = formatted,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The menu button shares the row number's press and drag handling. Its click opens the
            // row menu at the button's root position.
            val menuModifier = Modifier
                .width(WorkMenuWidth)
                .fillMaxHeight()
                .workGridLines()
                .onGloballyPositioned { rowButton = it.localToRoot(Offset.Zero) }
                .workSelectionPointer({ pressRow(row) }, ::openRowMenu) { dragToRow(row) }
                .clickable(enabled = !busy) {
                    openRowMenu(rowButton)
                }
                .semantics {
                    contentDescription = "${number + 1}행 선택/끝내기 메뉴"
                    stateDescription = "선택 범위를 행 단위로 선택"
                }
            Box(modifier = menuModifier, contentAlignment = Alignment.Center) {
                NoteIcon(NoteGlyph.More, Modifier.size(18.dp), NotePalette.Navy)
            }
        }
    }
}
