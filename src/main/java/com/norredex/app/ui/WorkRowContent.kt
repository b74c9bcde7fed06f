/*
 * Renders one row of a work grid inside a lazy list, with a number cell, a fixed result cell, a
 * horizontally scrolled strip of data cells and a row menu button. WorkRowContent takes the grid's
 * data, its selection and every shared mutable state once, and Item(i) is called for each lazy
 * item. Item builds the handler objects from that shared state. Pointer, click and focus events go
 * through those handlers to onSelectionChange, onSelectCell, onCellChange and the MutableState
 * holders, such as the active, editing and anchor cells and the menu point and open flag. Every
 * row writes to the same rowBounds, dragBounds and viewport-edge states, so all rows in the list
 * share them.
 */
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
 * Constructor values are read again on each composition of Item. The MutableState,
 * MutableFloatState and MutableMap parameters are shared by all rows, so a change made from one
 * row is visible to every other row.
 */
internal class WorkRowContent(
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
    private val menuPoint: MutableState<Offset>,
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
    // Composes row i of items. It reads the row's display number, its progress state and its
    // selection state, then lays out the cells from left to right: number, result, scrolled data
    // cells, and menu.
    @Composable
    fun LazyItemScope.Item(i: Int) {
        val row = items[i]
        // getValue throws if row.id has no entry in rowIndexes, so every row in items must be
        // indexed there. The index is zero-based, and the number cell shows number + 1.
        val number = rowIndexes.getValue(row.id)
        val progress = byRow[row.id]
        // Both the state text and the result pair come from the same progress entry and version.
        // progress is null when byRow has no entry for the row.
        val state = workStateText(progress, version)
        val stateResult = workResult(progress, version)
        // A row counts as selected only when the selection kind is "row" and lists this row's id.
        // Cell selections never highlight the whole row.
        val rowSelected = selection.kind == "row" && row.id in selection.rows
        // Rows grow to fit the largest font size used in their cell styles.
        val styleFont = row.styles.values
            .mapNotNull { data.cellStyles[it]?.fontSize?.takeIf { value -> value.isFinite() && value in 6.0..200.0 } }
            .maxOrNull() ?: 0.0
        // Only font sizes that are finite and between 6 and 200 are counted. Example: the largest
        // font is 20 and fontScale is 1, so 20 × 1.4 + 12 = 40dp, and the row takes the larger of
        // 40dp and WorkRowHeight. With no usable style the font term is 0, which gives 12dp.
        val rowHeight = maxOf(
            WorkRowHeight,
            (styleFont.toFloat() * density.fontScale * 1.4f + 12f).dp,
        )
        // Keyed on row.id, so a recycled slot that shows a different row starts again from
        // Offset.Zero. The same state object goes to RowBoundsTracker and to the number's
        // long-click menu action, so the action reads whatever position the tracker stored.
        val rowText = remember(row.id) { mutableStateOf(Offset.Zero) }
        // Filled by MenuOriginCallback on the menu cell and read by that cell's click action. It
        // is also reset when row.id changes.
        val rowButton = remember(row.id) { mutableStateOf(Offset.Zero) }
        // Keyed on row.id, so the effect is set up again whenever this slot starts showing another
        // row. It is the disposal hook for this row's entry in the shared rowBounds map.
        DisposableEffect(row.id) { RowBoundsDisposableEffect(rowBounds, row) }
        // These four handlers are built once per composition and shared by the number cell and the
        // menu cell. Both cells therefore react the same way to select, menu and range gestures.
        val onRowSelect = RowSelectionChange(row, gridFocus, visibleColumns, onSelectionChange, multiSelect, selectionAnchor, activeCell, currentSelection)
        val onRowMenu = RowMenuOpener(rowSelected, onSelectionChange, selection, row, focus, editingCell, gridOrigin, menuPoint, menuOpen)
        val onRowRange = RangeSelectionAction(row, visibleRows, visibleColumns, onSelectionChange, selectionAnchor, activeCell)
        val focusRow = FocusRowAction(focus, row, editingCell, gridFocus, visibleColumns, onSelectionChange, multiSelect, selectionAnchor, activeCell, currentSelection)

        // A row selection adds the blue border only to the number cell. The rest of the row shows
        // the selection through its background colour.
        val selectionBorder = if (rowSelected) Modifier.border(1.5.dp, Color(0xFF5489B8)) else Modifier

        // The background shows the row's state colour. After that come the grid lines and the
        // selection border, then position tracking, then the pointer handlers. A long press opens
        // the row menu anchored at rowText, and a plain click focuses the row. The semantics
        // report the number, the state and whether the row is selected.
        val numberModifier = Modifier
            .width(WorkNumberWidth)
            .fillMaxHeight()
            .background(workStateColor(state))
            .workGridLines()
            .then(selectionBorder)
            .onGloballyPositioned(RowBoundsTracker(rowBounds, row, rowText))
            .workSelectionPointer(onRowSelect, onRowMenu, onRowRange)
            .combinedClickable(
                onLongClick = NumberOriginMenuAction(rowText, rowSelected, onSelectionChange, selection, row, focus, editingCell, gridOrigin, menuPoint, menuOpen),
                onClick = focusRow,
            ).semantics(properties = RowSelectionSemantics(number, state, rowSelected))
        // The background is chosen in order. The selection colour wins first. Then rows with an
        // even zero-based index get the paper colour and odd ones get the light stripe. Example:
        // display row 1 has number 0, so it is paper.
        val rowModifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .background(
                when {
                    rowSelected -> Color(0xFFE2EDF9)
                    number % 2 == 0 -> NotePalette.paper
                    else -> Color(0xFFF0F5F1)
                },
            )
        // Children are top-aligned. Each cell uses fillMaxHeight, so all cells take the computed
        // rowHeight.
        Row(modifier = rowModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(modifier = numberModifier, contentAlignment = Alignment.Center) {
                Text("${number + 1}", color = NotePalette.ink, fontSize = 11.sp, maxLines = 1)
            }
            // The result cell sits outside the scrolled viewport, so it stays in place while the
            // data cells scroll. Its copy action receives the whole result pair and copies the
            // first part.
            WorkOutputCell(
                stateResult.first,
                "성공/실패",
                remarkWidth,
                NotePalette.main,
                CopyOutputAction(onCopy, stateResult),
                focusRow,
            )
            // weight(1f) gives the viewport the width left over after the fixed number, result and
            // menu cells. clipToBounds hides the part of the wider data row that falls outside it.
            // Its edges are reported into the two shared float states.
            val viewportModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clipToBounds()
                .onGloballyPositioned(DataViewportTracker(dataViewportLeft, dataViewportRight))
            Box(modifier = viewportModifier, contentAlignment = Alignment.TopStart) {
                // unbounded wrapContentWidth lets the inner row keep its full contentWidth even
                // when the viewport is narrower. The offset comes from the shared horizontal
                // ScrollState, so every row shifts by the same amount.
                val dataRowModifier = Modifier
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .width(contentWidth)
                    .fillMaxHeight()
                    .offset(HorizontalOffsetProvider(horizontal))
                Row(modifier = dataRowModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The cause cell is inside the scrolled strip, so unlike the result cell it
                    // moves with the data columns. Its width, causeWidth, has to be part of
                    // contentWidth.
                    if (withCause) {
                        WorkOutputCell(
                            stateResult.second,
                            "원인",
                            causeWidth,
                            MaterialTheme.colorScheme.error,
                            CopyCauseAction(onCopy, stateResult),
                            focusRow,
                        )
                    }
                    visibleColumns.forEach { column ->
                        val key = row.id to column.key
                        // cellFormat is null when the row has no style id for this column or when
                        // the id is missing from data.cellStyles.
                        val cellFormat = data.cellStyles[row.styles[column.key]]
                        // Display text uses a precomputed style when there is one. Otherwise it
                        // uses cellStyle tinted with the main colour. The editor below builds its
                        // style from cellFormat with a different default, so editing text can look
                        // different from display text.
                        val formatted = formattedCellStyles[row.styles[column.key]] ?: cellStyle.copy(color = NotePalette.main)
                        val cellSelected = selection.contains(row.id, column.key)
                        // An editor appears only when this cell is the editing cell and the grid
                        // is neither read-only nor busy. When busy turns on, the cell shows plain
                        // text again, but editingCell is not cleared here.
                        val editingTarget = editingCell.value == key && !readOnly && !busy
                        // Holds this cell's position. CellOriginTracker writes it and the
                        // long-click action reads it to place the menu. It is keyed on both ids so
                        // each cell keeps its own.
                        val cellText = remember(row.id, column.key) { mutableStateOf(Offset.Zero) }
                        // Keyed on the (row, column) pair. It is the disposal hook for this cell's
                        // entry in the shared dragBounds map.
                        DisposableEffect(key, DragBoundsDisposer(dragBounds, key))
                        // The width comes from columnWidth, which is given both the manual and the
                        // automatic width maps for this column. The pointer handlers here are
                        // specific to the cell, and their select, menu and range order matches the
                        // order used for rows.
                        val cellModifier = Modifier
                            .width(columnWidth(manualWidths, autoWidths, column.key))
                            .fillMaxHeight()
                            .workGridLines()
                            .onGloballyPositioned(CellOriginTracker(dragBounds, key, cellText))
                            .workSelectionPointer(
                                EditCellCommitHandler(focus, row, column, editingCell, gridFocus, onSelectionChange, multiSelect, selectionAnchor, activeCell, currentSelection),
                                ShowMenuAction(cellSelected, onSelectionChange, selection, row, column, focus, editingCell, gridOrigin, menuPoint, menuOpen),
                                RangeSelectAction(row, column, visibleRows, visibleColumns, onSelectionChange, selectionAnchor, activeCell),
                            )
                            .then(
                                when {
                                    // The active cell wins over the other styles: it gets the 2dp
                                    // main-colour border and keeps the selection background if it
                                    // is also selected.
                                    activeCell.value == key -> Modifier
                                        .background(if (cellSelected) Color(0xFFE2EDF9) else Color.Transparent)
                                        .border(2.dp, NotePalette.main)
                                    // A selected cell that is not active uses the same blue fill
                                    // as a selected row, with a 1dp border.
                                    cellSelected -> Modifier
                                        .background(Color(0xFFE2EDF9))
                                        .border(1.dp, Color(0xFF5489B8))
                                    // selectedCell is outlined only when nothing is selected, so a
                                    // non-empty selection hides this marker.
                                    selectedCell == key && selection.count == 0 -> Modifier.border(1.dp, NotePalette.main)
                                    else -> Modifier
                                },
                            )
                            .workFormattedCell(cellFormat)
                        Box(modifier = cellModifier, contentAlignment = Alignment.TopStart) {
                            if (editingTarget) {
                                // The FocusRequester is kept per cell across recompositions while
                                // that cell stays in edit mode.
                                val editorFocus = remember(row.id, column.key) { FocusRequester() }
                                // LaunchedEffect runs after composition is applied, so the
                                // focusRequester modifier below is already attached when focus is
                                // requested. The request runs once each time this cell enters edit
                                // mode.
                                LaunchedEffect(row.id, column.key, RequestFocusAction(editorFocus))
                                // Focus changes on the editor go to onCellFocus and onSelectCell.
                                // The vertical padding is 10dp for unformatted cells and 3dp when
                                // a format applies.
                                val editorModifier = Modifier
                                    .fillMaxSize()
                                    .focusRequester(editorFocus)
                                    .noteTextInput()
                                    .onFocusChanged(WorkCellFocusListener(onCellFocus, onSelectCell, row, column))
                                    .padding(horizontal = 6.dp, vertical = if (cellFormat == null) 10.dp else 3.dp)
                                // The text is read straight from row.values, so a typed change
                                // shows only after onCellChange updates the row data. The Done key
                                // goes to KeyboardDoneAction with the focus manager and
                                // editingCell.
                                BasicTextField(
                                    value = row.values[column.key].orEmpty(),
                                    onValueChange = CellChangeHandler(onCellChange, row, column),
                                    modifier = editorModifier,
                                    textStyle = cellFormat.workTextStyle(MaterialTheme.typography.bodyMedium.copy(color = NotePalette.ink, fontSize = 14.sp)),
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                    keyboardActions = KeyboardActions(onDone = KeyboardDoneAction(focus, editingCell)),
                                    singleLine = true,
                                    cursorBrush = SolidColor(workFormatColor(cellFormat?.color, NotePalette.main)),
                                )
                            } else {
                                // Outside edit mode, a single click selects the cell and a double
                                // click asks to edit it. A long press either opens the selection
                                // menu or copies the value, and its accessibility label switches
                                // with multiSelect.
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .combinedClickable(
                                            onClick = CellSelectAction(focus, row, column, multiSelect, onSelectCell, editingCell, gridFocus, onSelectionChange, selectionAnchor, activeCell, currentSelection),
                                            onDoubleClick = CellEditAction(readOnly, busy, multiSelect, onSelectionChange, selection, row, column, onSelectCell, key, editingCell),
                                            onLongClick = CellClickAction(focus, multiSelect, cellSelected, onSelectionChange, selection, row, column, onSelectCell, data, onCopy, editingCell, cellText, gridOrigin, menuPoint, menuOpen),
                                            onLongClickLabel = if (multiSelect) "선택 메뉴" else "전체 값 복사",
                                        )
                                        .padding(horizontal = 6.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    // The value is kept to one line with an ellipsis. The full
                                    // text can be copied through the long-press action.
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
            // Shares the row's select, menu and range handlers with the number cell. Its plain
            // click is disabled while busy and opens the row menu anchored at rowButton.
            val menuModifier = Modifier
                .width(WorkMenuWidth)
                .fillMaxHeight()
                .workGridLines()
                .onGloballyPositioned(MenuOriginCallback(rowButton))
                .workSelectionPointer(onRowSelect, onRowMenu, onRowRange)
                .clickable(
                    enabled = !busy,
                    onClick = NumberOriginMenuAction(rowButton, rowSelected, onSelectionChange, selection, row, focus, editingCell, gridOrigin, menuPoint, menuOpen),
                )
                .semantics(properties = RowMenuDescription(number))
            // Centres the more icon in the fixed-width menu column at the right end of the row.
            Box(modifier = menuModifier, contentAlignment = Alignment.Center) {
                NoteIcon(NoteGlyph.More, Modifier.size(18.dp), NotePalette.navy)
            }
        }
    }
}
