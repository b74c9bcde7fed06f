package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

import com.norredex.app.data.WorkRow

internal class NumberOriginMenuAction(
    private val numberOriginState: MutableState<Offset>,
    private val rowSelected: Boolean,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selection: WorkGridSelection,
    private val row: WorkRow,
    private val focus: FocusManager,
    private val editingCell: MutableState<Pair<String, String>?>,
    private val gridOrigin: MutableState<Offset>,
    private val menuPoint: MutableState<Offset>,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * This is the same onRowMenuRequested call as the pointer opener, but the position comes from
     * anchorOffset(numberOriginState). That state is read on each invoke, so later updates are
     * picked up.
     */
    override fun invoke() {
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
            anchorOffset(numberOriginState),
        )
    }
}
