package com.norredex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.data.WorkCellStyle
import kotlin.math.abs

internal val WorkRowHeight = 42.dp

private val WorkMinColumnWidth = 72.dp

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
    // Keeping these current lets the gesture loop read the latest width and callbacks without
    // restarting, since it is keyed only on density and minWidth.
    val currentWidth by rememberUpdatedState(width)
    val currentOnResize by rememberUpdatedState(onResize)
    val currentOnAutoSize by rememberUpdatedState(onAutoSize)
    // headerOrigin is where the long-press context menu is anchored.
    var headerOrigin by remember { mutableStateOf(Offset.Zero) }
    var resizeOrigin by remember { mutableStateOf(Offset.Zero) }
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
                onBounds?.invoke(coordinates.boundsInRoot())
            },
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = if (usage == null) 3.dp else 6.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (letter != null) {
                    Text(
                        letter,
                        Modifier.padding(end = 5.dp),
                        color = NotePalette.Muted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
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
                            color = NotePalette.Ink,
                            fontSize = when {
                                // Columns narrower than 60dp always get the smallest font,
                                // whatever the usage.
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

            // This row always reserves 18dp when the column is resizable. Its end padding keeps
            // the usage label out from under the resize handle.
            if (onResize != null) {
                Row(
                    Modifier.fillMaxWidth().height(18.dp).padding(end = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (usage != null) {
                        Text(
                            if (usage == "display") "보기용" else "입력용",
                            Modifier.weight(1f),
                            color = NotePalette.Muted,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        }

        if (onResize != null) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(24.dp, 20.dp)
                    .onGloballyPositioned {
                        resizeOrigin = it.localToRoot(Offset.Zero)
                    }
                    .drawBehind {
                        // Draws three diagonal grip lines at 6, 10 and 14dp in from the
                        // bottom-right corner. Each runs from (width − inset, height − 3dp) to
                        // (width − 3dp, height − inset).
                        repeat(3) { index ->
                            val inset = (6 + index * 4).dp.toPx()
                            val edge = 3.dp.toPx()
                            drawLine(
                                NotePalette.Main.copy(alpha = 0.6f),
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
                        var lastUpTime = 0L
                        var lastUpPosition = Offset.Zero
                        awaitEachGesture {
                            // The handle takes the down even if another handler already consumed
                            // it. It then consumes the down so handlers that check consumption
                            // skip it.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            down.consume()
                            // The handle sits at the header's bottom end and moves as the width
                            // changes, so pointer positions are taken relative to the root. Local
                            // positions alone would drift during a resize.
                            val globalStart = resizeOrigin + down.position
                            // Double tap is detected across two separate gestures. It needs a
                            // second down within the platform double-tap timeout and within touch
                            // slop of the previous tap's up. lastUpTime and lastUpPosition reset
                            // whenever density or minWidth restart this block.
                            if (down.uptimeMillis - lastUpTime < viewConfiguration.doubleTapTimeoutMillis &&
                                (globalStart - lastUpPosition).getDistance() < viewConfiguration.touchSlop
                            ) {
                                // Clearing the time keeps a third quick tap from counting as
                                // another double tap.
                                lastUpTime = 0L
                                currentOnAutoSize?.invoke()
                                // The second tap's up is consumed, and no resize runs for this
                                // gesture.
                                waitForUpOrCancellation()?.consume()
                                return@awaitEachGesture
                            }
                            // The drag is based on the header's measured pixel width at the moment
                            // of the down, not on the width parameter.
                            val startWidthPx = headerWidthPx
                            var dragged = false
                            var lastChange = down
                            while (true) {
                                val event = awaitPointerEvent()
                                // If the tracked pointer no longer appears in the event, for
                                // example on cancellation, the gesture ends.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                lastChange = change
                                if (!change.pressed) {
                                    change.consume()
                                    break
                                }
                                // 손잡이가 너비와 함께 움직이므로 루트 기준 위치로 계산
                                val global = resizeOrigin + change.position
                                val deltaPx = global.x - globalStart.x
                                // Resizing starts only once horizontal movement passes touch slop.
                                // After that it stays on for the rest of the gesture, even if the
                                // finger returns inside the slop.
                                if (!dragged && abs(deltaPx) > viewConfiguration.touchSlop) {
                                    dragged = true
                                }
                                if (dragged) {
                                    // The new width is clamped at minWidth. For example, at
                                    // density 2 a 200px start with a -150px delta gives 50px,
                                    // raised to 144px (72dp).
                                    val nextWidth = with(density) {
                                        (startWidthPx + deltaPx).coerceAtLeast(minWidth.toPx()).toDp()
                                    }
                                    // While the width is held at the minimum, repeated identical
                                    // widths cause no callback.
                                    if (nextWidth != currentWidth) {
                                        currentOnResize?.invoke(nextWidth)
                                    }
                                }
                                change.consume()
                            }
                            // A drag is never the first half of a double tap. Only a plain tap
                            // records its up time and position.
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
