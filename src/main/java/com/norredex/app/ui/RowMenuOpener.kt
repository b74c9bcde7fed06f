package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

import com.norredex.app.data.WorkRow

/**
 * Passes the pointer offset it receives to onRowMenuRequested. rowSelected and selection are fixed when this
 * object is built, so a new instance is needed when they change.
 */
internal class RowMenuOpener(
    private val rowSelected: Boolean,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selection: WorkGridSelection,
    private val row: WorkRow,
    private val focus: FocusManager,
    private val editingCell: MutableState<Pair<String, String>?>,
    private val gridOrigin: MutableState<Offset>,
    private val menuPoint: MutableState<Offset>,
    private val menuOpen: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onRowMenuRequested(
            rowSelected,
            onSelectionChange,
            selection,
            row,
            focus,
            editingCell,
            gridOrigin,
            menuPoint,
            menuOpen,
            offset,
        )
    }
}
