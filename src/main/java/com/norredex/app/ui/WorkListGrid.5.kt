package com.norredex.app.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import kotlin.reflect.KFunction

/**
 * A single fixed-width grid cell. A tap selects it and a long press copies it. The accessibility
 * description joins label with the long-press hint because the visible value may be truncated.
 */
@Composable
private fun WorkOutputCell(
    value: String,
    label: String,
    width: Dp,
    color: Color,
    onCopy: () -> Unit,
    onSelect: () -> Unit,
) {
    // padding comes last, so the grid lines and the click and long-press area cover the full cell
    // width and only the text is inset.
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
        // A blank value, whether empty or only whitespace, shows a dash so the cell is never
        // visually empty. Text is cut to one ellipsized line so every row keeps the same height,
        // and the long press still copies the whole value.
        Text(
            value.ifBlank { "—" },
            color = color,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Writes go straight to the state without clamping, and any composable reading it recomposes.
 */
private fun setGridFloat8(state: MutableFloatState, value: Float) { state.floatValue = value }



private fun setGridPair17(state: MutableState<Pair<String, String>>, value: Pair<String, String>) { state.value = value }



/**
 * The flag is cleared before action runs, so the dismissal is already written even if action
 * throws.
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

/**
 * This returns the number of dp, not pixels. For example, 120.dp reads as 120f.
 */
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
