package com.norredex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norredex.app.data.WorkData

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
    // Any kind other than "row" or "column" is labelled as cells.
    val unit = when (selection.kind) {
        "row" -> "행"
        "column" -> "열"
        else -> "셀"
    }
    // This is a disabled header showing the count. The remembered empty lambda keeps the same
    // instance across recompositions.
    DropdownMenuItem(
        text = { Text("${selection.count}개 $unit 선택") },
        onClick = remember { {} },
        enabled = false,
    )
    // Copy depends only on a non-empty selection, so it stays available while the project is
    // locked.
    DropdownMenuItem(
        text = { Text("선택 $unit 복사") },
        onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "copy") } },
        enabled = selection.count > 0,
    )
    DropdownMenuItem(
        text = { Text("선택 비우기") },
        onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "clear") } },
        enabled = selection.count > 0 && !isProjectLocked && !isInteractionDisabled,
    )
    if (selection.kind != "cell") {
        DropdownMenuItem(
            text = { Text("선택 $unit 그룹 만들기") },
            onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "group") } },
            enabled = selection.count > 0 && !isProjectLocked && !isInteractionDisabled,
        )
    }
    if (selection.kind == "row") {
        // The isNotEmpty check must come before first() and last(), which throw on an empty list.
        // Moving up is disabled once the top row is selected, and moving down once the bottom row
        // is.
        DropdownMenuItem(
            text = { Text("선택 행 위로") },
            onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "up") } },
            enabled = !isProjectLocked && !isInteractionDisabled && selection.count > 0 && data.rows.isNotEmpty() && !selection.rows.contains(data.rows.first().id),
        )
        DropdownMenuItem(
            text = { Text("선택 행 아래로") },
            onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "down") } },
            enabled = !isProjectLocked && !isInteractionDisabled && selection.count > 0 && data.rows.isNotEmpty() && !selection.rows.contains(data.rows.last().id),
        )
    }
    if (selection.kind == "column") {
        // Editing is offered only when exactly one column is selected.
        if (selection.count == 1) {
            DropdownMenuItem(
                text = { Text("선택 열 수정") },
                onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "edit-column") } },
                enabled = !isProjectLocked && !isInteractionDisabled,
            )
        }
        DropdownMenuItem(
            text = { Text("선택 열 입력 필요") },
            onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "input") } },
            enabled = !isProjectLocked && !isInteractionDisabled,
        )
        DropdownMenuItem(
            text = { Text("선택 열 표시 안함") },
            onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "display") } },
            enabled = !isProjectLocked && !isInteractionDisabled,
        )
    }
    if (selection.kind != "cell") {
        DropdownMenuItem(
            text = { Text("선택 $unit 삭제", color = MaterialTheme.colorScheme.error) },
            onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "delete") } },
            enabled = selection.count > 0 && !isProjectLocked && !isInteractionDisabled,
        )
    }
    // With no enabled argument, these two stay available even when the project is locked or
    // interaction is disabled.
    DropdownMenuItem(
        text = { Text("전체 행 선택") },
        onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "all") } },
    )
    DropdownMenuItem(
        text = { Text("선택 해제") },
        onClick = remember(onAction) { { runSelectionAction(onAction, showMenu, "unselect") } },
    )
}
