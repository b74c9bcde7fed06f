/*
 * Builds and draws the notes tree. noteFolderPaths expands slash-separated folder paths into every
 * ancestor prefix. noteTreeEntries flattens those folders and the notes into depth-tagged entries,
 * descending only into folders found in the opened set. The row composables render those entries
 * with animated drag, press, drop-target and selection states, using canvas icons scaled from
 * fixed design grids. NoteInlineRename is an editor that callers place in a row's rename slot, and
 * NoteFolderColorChips picks an index into the same palette the folder icons use. Selection,
 * dragging and rename state all come from callers; these functions only display that state and
 * report clicks and edits back.
 */
package com.norredex.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.data.NoteDto

/**
 * Each path contributes itself and all its ancestors, so "a/b/c" yields "a", "a/b" and "a/b/c".
 * Blank prefixes, such as the one an empty path produces, are filtered out. Shared ancestors
 * collapse through distinct. The plain string sort puts every parent before its children, because
 * a prefix sorts ahead of any longer string that starts with it.
 */
internal fun noteFolderPaths(paths: List<String>): List<String> {
    return paths
        .flatMap { value ->
            val parts = value.split('/')
            // Joining the first index+1 segments back with "/" rebuilds the prefix that ends at
            // that segment.
            parts.indices.map { index -> parts.take(index + 1).joinToString("/") }
        }
        .filter(String::isNotBlank)
        .distinct()
        .sorted()
}

/**
 * Returns a depth-first flattening of the tree. A folder appears only if each of its ancestors is
 * also in folders and reachable from the root. Passing the output of noteFolderPaths guarantees
 * that. Notes whose folder is never reached are left out, as are the contents of any collapsed
 * folder.
 */
internal fun noteTreeEntries(
    folders: List<String>,
    notes: List<NoteDto>,
    opened: Set<String>,
): List<NoteTreeEntry> {
    // A top-level path has no '/', so the "" default files it under the root key, and "a/b" files
    // under "a". groupBy keeps input order, so siblings appear in the order of folders.
    val folderChildren = folders.groupBy { it.substringBeforeLast('/', "") }
    // A note is matched by exact string equality between its folder and a folder path; there is no
    // normalisation here.
    val noteSiblings = notes.groupBy { it.folder }
    val entries = mutableListOf<NoteTreeEntry>()

    // Child folders first (descending into opened ones), then the notes on this level.
    fun branch(parent: String, depth: Int) {
        folderChildren[parent].orEmpty().forEach { path ->
            entries += NoteTreeEntry.Folder(path, depth)
            // A collapsed folder still gets its own entry, but its whole subtree is skipped, even
            // descendants that are listed in opened.
            if (path in opened) {
                branch(path, depth + 1)
            }
        }
        noteSiblings[parent].orEmpty().forEach { note ->
            entries += NoteTreeEntry.Note(note, depth)
        }
    }

    // The root key "" matches both the parent key that top-level folders receive and notes whose
    // folder is the empty string; those notes land at depth 0 after all top-level folders.
    branch("", 0)
    return entries
}

/**
 * front fills the front flap, edge strokes both outlines, and back fills the rear tab and the
 * highlight line across the flap.
 */
private data class NoteFolderColor(val front: Color, val edge: Color, val back: Color)

/**
 * A folder's colorIndex is a position in this list. NoteFolderColorChips uses the same index for a
 * chip's label and its icon, so this list and noteFolderColorNames must keep the same order and
 * length.
 */
private val folderColors = listOf(
    NoteFolderColor(Color(0xFFEDC46F), Color(0xFFBD9244), Color(0xFFF6DCA5)),
    NoteFolderColor(Color(0xFFE89C99), Color(0xFFB96968), Color(0xFFF7CAC5)),
    NoteFolderColor(Color(0xFF78BCD0), Color(0xFF478DA4), Color(0xFFBCE1EE)),
    NoteFolderColor(Color(0xFFAAD06E), Color(0xFF7DA64A), Color(0xFFD4EAB0)),
    NoteFolderColor(Color(0xFFB2A6D4), Color(0xFF8876B0), Color(0xFFD9D0EF)),
    NoteFolderColor(Color(0xFFB9BABB), Color(0xFF8D8E90), Color(0xFFDDDEDF)),
)

private val treeDivider = Color(0xFFC5CBC7)
private val treeSelection = Color(0xFFA8DDBD)

/**
 * Chip labels, matched to folderColors by position.
 */
val noteFolderColorNames = listOf("노랑", "빨강", "파랑", "초록", "보라", "회색")

/**
 * The default colour comes from the path's hash, so a given path always gets the same colour.
 * floorMod keeps negative hash codes in range: a hash of -7 maps to 5, not -1.
 */
@Composable
internal fun NoteFolderIcon(
    path: String,
    modifier: Modifier = Modifier,
    opened: Boolean = false,
    colorIndex: Int = Math.floorMod(path.hashCode(), folderColors.size),
) {
    /**
     * coerceIn clamps stray indices instead of throwing, so 9 draws as 5 and -1 draws as 0.
     */
    val colors = folderColors[colorIndex.coerceIn(folderColors.indices)]
    /**
     * Coordinates below use a 32-by-28 grid that is scaled to the actual canvas size. A different
     * modifier size therefore stretches the drawing instead of clipping it.
     */
    Canvas(modifier = modifier.size(30.dp, 28.dp)) {
        val scaleX = size.width / 32f
        val scaleY = size.height / 28f
        // Scaling about Offset.Zero keeps the grid origin at the canvas's top-left corner.
        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
            val outline = Stroke(width = 1f, join = StrokeJoin.Round)
            // The rear panel with the raised tab is drawn first, so the front flap covers its
            // lower part.
            val tab = Path().apply {
                moveTo(3f, 10f)
                lineTo(3f, 6f)
                quadraticBezierTo(3f, 4f, 5f, 4f)
                lineTo(12f, 4f)
                lineTo(15f, 7f)
                lineTo(27f, 7f)
                quadraticBezierTo(29f, 7f, 29f, 9f)
                lineTo(29f, 22f)
                lineTo(3f, 22f)
                close()
            }
            // The fill comes before the stroke of the same path, so the outline stays visible on
            // top.
            drawPath(tab, colors.back)
            drawPath(tab, colors.edge, style = outline)

            val front = Path().apply {
                // When opened, the flap is a trapezoid whose lower-right corner pulls in from 29
                // to 26, which suggests a tilted flap. When closed, it is a rounded rectangle as
                // wide as the rear panel.
                if (opened) {
                    moveTo(4f, 10f)
                    lineTo(29f, 10f)
                    lineTo(26f, 24f)
                    lineTo(3f, 24f)
                    close()
                } else {
                    moveTo(3f, 10f)
                    lineTo(29f, 10f)
                    lineTo(29f, 22f)
                    quadraticBezierTo(29f, 24f, 27f, 24f)
                    lineTo(5f, 24f)
                    quadraticBezierTo(3f, 24f, 3f, 22f)
                    close()
                }
            }
            drawPath(front, colors.front)
            drawPath(front, colors.edge, style = outline)
            // A thin line in the back colour runs across the top of the flap, just below its upper
            // edge.
            drawLine(colors.back, Offset(5f, 12f), Offset(27f, 12f), strokeWidth = 1f)
        }
    }
}

@Composable
internal fun NoteLibraryIcon(modifier: Modifier = Modifier, workList: Boolean = false) {
    // workList only switches the colour; the drawing is the same in both modes.
    val color = if (workList) NotePalette.navy else NotePalette.main
    // Drawn on a 32-by-32 grid. The layers are a faint rounded backdrop, a translucent rear sheet
    // offset up and to the right, then a paper-filled front page with an outline, a spine line and
    // three text lines.
    Canvas(modifier = modifier.size(25.dp)) {
        val scaleX = size.width / 32f
        val scaleY = size.height / 32f
        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
            drawRoundRect(color.copy(alpha = 0.10f), Offset(1f, 1f), Size(30f, 30f), CornerRadius(8f, 8f))
            val back = Path().apply {
                moveTo(9f, 7f)
                lineTo(24f, 7f)
                lineTo(24f, 25f)
                lineTo(9f, 25f)
                close()
            }
            drawPath(back, color.copy(alpha = 0.20f))
            drawRoundRect(NotePalette.paper, Offset(6f, 9f), Size(16f, 18f), CornerRadius(2f, 2f))
            drawRoundRect(
                color,
                Offset(6f, 9f),
                Size(16f, 18f),
                CornerRadius(2f, 2f),
                style = Stroke(1.4f),
            )
            drawLine(color, Offset(10f, 9f), Offset(10f, 27f), strokeWidth = 1.3f)
            listOf(14f, 18f, 22f).forEach { y ->
                drawLine(color.copy(alpha = 0.7f), Offset(13f, y), Offset(19f, y), strokeWidth = 1.2f)
            }
        }
    }
}

/**
 * workList selects both the colour and the glyph, a small table instead of text lines. attached
 * adds a paperclip over the top edge.
 */
@Composable
internal fun NoteDocumentIcon(
    workList: Boolean,
    attached: Boolean,
    modifier: Modifier = Modifier,
) {
    val color = if (workList) Color(0xFF746BB2) else Color(0xFF478876)
    Canvas(modifier = modifier.size(28.dp)) {
        val scaleX = size.width / 32f
        val scaleY = size.height / 32f
        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
            // The page outline cuts off its top-right corner from (22,5) to (27,10) for the folded
            // flap drawn next.
            val page = Path().apply {
                moveTo(6f, 5f)
                lineTo(22f, 5f)
                lineTo(27f, 10f)
                lineTo(27f, 27f)
                quadraticBezierTo(27f, 29f, 25f, 29f)
                lineTo(7f, 29f)
                quadraticBezierTo(5f, 29f, 5f, 27f)
                lineTo(5f, 7f)
                quadraticBezierTo(5f, 5f, 6f, 5f)
                close()
            }
            drawPath(page, NotePalette.paper)
            drawPath(page, color, style = Stroke(width = 1.4f, join = StrokeJoin.Round))
            val fold = Path().apply {
                moveTo(22f, 5f)
                lineTo(22f, 10f)
                lineTo(27f, 10f)
            }
            drawPath(fold, color.copy(alpha = 0.17f))
            drawPath(fold, color, style = Stroke(1.1f))

            if (workList) {
                // The table is a 12-by-10 box with one vertical divider at x 14 and row lines at y
                // 18 and 21.
                drawRect(color.copy(alpha = 0.12f), Offset(10f, 14f), Size(12f, 10f))
                drawRect(color, Offset(10f, 14f), Size(12f, 10f), style = Stroke(1f))
                drawLine(color, Offset(14f, 14f), Offset(14f, 24f), strokeWidth = 1f)
                listOf(18f, 21f).forEach { y ->
                    drawLine(color, Offset(10f, y), Offset(22f, y), strokeWidth = 1f)
                }
            } else {
                // Three text lines; the last stops at x 19 instead of 22, so it reads as a short
                // final line.
                listOf(15f, 19f, 23f).forEach { y ->
                    drawLine(
                        color.copy(alpha = 0.8f),
                        Offset(10f, y),
                        Offset(if (y == 23f) 19f else 22f, y),
                        strokeWidth = 1.3f,
                    )
                }
            }

            if (attached) {
                // The second moveTo starts a separate inner stroke of the clip. The clip is drawn
                // twice: first a wide paper-coloured stroke, then a thin coloured one. The paper
                // halo hides page lines directly under the clip.
                val clip = Path().apply {
                    moveTo(16.5f, 11f)
                    lineTo(16.5f, 3.8f)
                    cubicTo(16.5f, 0.5f, 22f, 0.5f, 22f, 3.8f)
                    lineTo(22f, 11f)
                    cubicTo(22f, 15.5f, 14f, 15.5f, 14f, 11f)
                    lineTo(14f, 5f)
                    moveTo(19f, 4f)
                    lineTo(19f, 10f)
                }
                drawPath(clip, NotePalette.paper, style = Stroke(3.4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawPath(clip, color, style = Stroke(1.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

@Composable
internal fun NoteTreeHeading(
    label: String,
    workList: Boolean = false,
    modifier: Modifier = Modifier,
    dropTarget: Boolean = false,
) {
    // drawBehind comes before the padding modifier, so the divider spans the row's full width,
    // padding included.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .background(if (dropTarget) Color(0xFFB6DAF5) else NotePalette.background)
            .drawBehind {
                drawLine(
                    treeDivider,
                    Offset(0f, size.height),
                    Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        NoteLibraryIcon(Modifier.size(25.dp), workList)
        Text(label, color = NotePalette.muted, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

/**
 * expanded null means the row shows no chevron and reports no expand state. true or false controls
 * the chevron and whether the folder icon is drawn open. A blank path stands for the root row and
 * shows the library icon.
 */
@Composable
internal fun NoteFolderRow(
    path: String,
    depth: Int = 0,
    isSelected: Boolean = false,
    expanded: Boolean? = null,
    colorIndex: Int = Math.floorMod(path.hashCode(), folderColors.size),
    count: Int? = null,
    modifier: Modifier = Modifier,
    dropTarget: Boolean = false,
    dragging: Boolean = false,
    pressed: Boolean = false,
    held: Boolean = false,
    onClick: (() -> Unit)? = null,
    rename: (@Composable () -> Unit)? = null,
) {
    // The when picks the first match, so dragging (0.38) wins over held (0.64).
    val dragAlpha by animateFloatAsState(
        targetValue = when {
            dragging -> 0.38f
            held -> 0.64f
            else -> 1f
        },
        animationSpec = tween(100),
        label = "folder-drag-opacity",
    )
    // Held or dragging shrinks to 0.96; pressed alone shrinks slightly less, to 0.975.
    val pressScale by animateFloatAsState(
        targetValue = if (held || dragging) 0.96f else if (pressed) 0.975f else 1f,
        animationSpec = tween(100),
        label = "folder-press",
    )
    // Turning the right-pointing chevron by 90 degrees makes it point down when expanded.
    val disclosureRotation by animateFloatAsState(
        targetValue = if (expanded == true) 90f else 0f,
        animationSpec = tween(180),
        label = "folder-arrow",
    )
    // A drop-target highlight takes precedence over the selection colour.
    val backgroundColor by animateColorAsState(
        targetValue = when {
            dropTarget -> Color(0xFFB6DAF5)
            isSelected -> treeSelection
            else -> Color(0xFFF3F6F4)
        },
        animationSpec = tween(160),
        label = "folder-selection",
    )
    // The state description is only set when expanded is non-null.
    val stateDescription = if (expanded == null) null else if (expanded) "펼쳐짐" else "접힘"
    // A blank path gets the same fixed label that the visible text falls back to below.
    val rowDescription = if (path.isBlank()) "메인 · 폴더 없이 저장" else path

    // Modifier order matters. The outer padding sits outside graphicsLayer, so the margins are not
    // scaled. graphicsLayer is applied before clip and background, so the whole rounded card fades
    // and shrinks about its centre. clickable comes after clip, so its indication stays inside the
    // rounded shape. Indentation is depth*16 capped at 64, plus 9dp: depth 2 gives 41dp, and any
    // depth of 4 or more gives 73dp.
    Row(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .fillMaxWidth()
            .graphicsLayer {
                alpha = dragAlpha
                scaleX = pressScale
                scaleY = pressScale
            }
            .clip(RoundedCornerShape(10.dp))
            .background(backgroundColor)
            .drawBehind {
                val inset = 10.dp.toPx()
                val y = size.height - 0.5.dp.toPx()
                // The bottom hairline is inset 10dp at each end. Selected rows also get a 3dp
                // accent bar along the left edge.
                drawLine(treeDivider.copy(alpha = 0.4f), Offset(inset, y), Offset(size.width - inset, y), strokeWidth = 0.5.dp.toPx())
                if (isSelected) drawRect(NotePalette.main, Offset.Zero, Size(3.dp.toPx(), size.height))
            }
            .semantics(mergeDescendants = false) {
                this.selected = isSelected
                contentDescription = rowDescription
                stateDescription?.let { this.stateDescription = it }
            }
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .heightIn(min = 44.dp)
            .padding(start = ((depth * 16).coerceAtMost(64) + 9).dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (expanded != null) {
            // The chevron uses a 16-by-16 grid and rotates about its centre (8,8), so it turns in
            // place instead of swinging.
            Canvas(Modifier.size(24.dp)) {
                val scaleX = size.width / 16f
                val scaleY = size.height / 16f
                withTransform({
                    scale(scaleX, scaleY, pivot = Offset.Zero)
                    rotate(disclosureRotation, pivot = Offset(8f, 8f))
                }) {
                    drawPath(
                        Path().apply { moveTo(6f, 4f); lineTo(10f, 8f); lineTo(6f, 12f) },
                        color = NotePalette.muted,
                        style = Stroke(1.6f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
        if (path.isBlank()) {
            NoteLibraryIcon(Modifier.size(28.dp))
        } else {
            // A null expanded counts as closed for the icon.
            NoteFolderIcon(path, opened = expanded == true, colorIndex = colorIndex)
        }
        // The rename slot replaces the label with the same weight, so the count stays pinned at
        // the end.
        if (rename != null) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { rename() }
        } else {
            // Only the last segment is shown, so "a/b" reads "b"; indentation conveys the parents.
            // Only the blank root gets the fixed fallback label.
            Text(
                path.substringAfterLast('/').ifBlank { "메인 · 폴더 없이 저장" },
                modifier = Modifier.weight(1f),
                color = NotePalette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The count is optional. Its minimum width of 22dp with end alignment lines counts up in a
        // column across rows.
        count?.let {
            Text(
                it.toString(),
                modifier = Modifier.widthIn(min = 22.dp),
                color = NotePalette.muted,
                fontSize = 11.sp,
                textAlign = TextAlign.End,
            )
        }
    }
}

/**
 * Uses the same drag, press and selection animations as NoteFolderRow. There is no click parameter
 * or semantics here, so callers attach interaction through modifier.
 */
@Composable
internal fun NoteTreeNoteRow(
    note: NoteDto,
    title: String,
    depth: Int = 0,
    isSelected: Boolean = false,
    attached: Boolean = false,
    modifier: Modifier = Modifier,
    dropTarget: Boolean = false,
    dragging: Boolean = false,
    pressed: Boolean = false,
    held: Boolean = false,
    rename: (@Composable () -> Unit)? = null,
) {
    val dragAlpha by animateFloatAsState(
        targetValue = when {
            dragging -> 0.38f
            held -> 0.64f
            else -> 1f
        },
        animationSpec = tween(100),
        label = "note-drag-opacity",
    )
    val pressScale by animateFloatAsState(
        targetValue = if (held || dragging) 0.96f else if (pressed) 0.975f else 1f,
        animationSpec = tween(100),
        label = "note-press",
    )
    val backgroundColor by animateColorAsState(
        targetValue = when {
            dropTarget -> Color(0xFFB6DAF5)
            isSelected -> treeSelection
            else -> NotePalette.paper
        },
        animationSpec = tween(160),
        label = "note-selection",
    )

    // Unlike the folder row, the minimum height is set before graphicsLayer, and the indentation
    // lives on the inner Row.
    Row(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .graphicsLayer {
                alpha = dragAlpha
                scaleX = pressScale
                scaleY = pressScale
            }
            .clip(RoundedCornerShape(10.dp))
            .background(backgroundColor)
            .drawBehind {
                val inset = 10.dp.toPx()
                val y = size.height - 0.5.dp.toPx()
                drawLine(treeDivider.copy(alpha = 0.4f), Offset(inset, y), Offset(size.width - inset, y), strokeWidth = 0.5.dp.toPx())
                if (isSelected) drawRect(NotePalette.main, Offset.Zero, Size(3.dp.toPx(), size.height))
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Depth 0 uses a flat 12dp. Deeper notes use depth*16 capped at 64, plus 34: depth 1 gives
        // 50dp, and depth 4 or more gives 98dp.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = (if (depth == 0) 12 else (depth * 16).coerceAtMost(64) + 34).dp,
                    top = 7.dp,
                    end = 10.dp,
                    bottom = 7.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The "worklist" and "macro" kinds both get the table glyph; any other kind gets text
            // lines.
            NoteDocumentIcon(note.kind in listOf("worklist", "macro"), attached, modifier = Modifier.size(28.dp))
            // Pinned notes show a star between the document icon and the title.
            if (note.pinned) NoteIcon(NoteGlyph.Star, Modifier.size(17.dp), NotePalette.gold, true)
            if (rename != null) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { rename() }
            } else {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = NotePalette.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The field text is remembered per key, so switching key resets it to value with everything
 * selected. A new value under the same key does not reset the field. The focus and keyboard
 * request also runs once per key.
 */
@Composable
internal fun NoteInlineRename(
    key: String,
    value: String,
    maxLength: Int,
    busy: Boolean,
    error: String,
    onChange: (String) -> Unit,
    onCommit: () -> Unit,
    onCancel: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    var fieldValue by remember(key) {
        // The whole text starts selected, so the first keystroke replaces the old name.
        mutableStateOf(TextFieldValue(value, TextRange(0, value.length)))
    }
    LaunchedEffect(key) {
        focusRequester.requestFocus()
        keyboard?.show()
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = fieldValue,
                onValueChange = { next ->
                    val trimmed = next.text.take(maxLength)
                    fieldValue = if (trimmed != next.text) {
                        TextFieldValue(trimmed, TextRange(trimmed.length))
                    } else {
                        next
                    }
                    onChange(trimmed)
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .noteTextInput()
                    .background(NotePalette.paper, RoundedCornerShape(5.dp))
                    .onPreviewKeyEvent { event ->
                        when {
                            // Enter and Escape act on key-up and are consumed. Enter's key-down is
                            // consumed too, so a hardware Enter does not also run the field's Done
                            // action; the soft keyboard's Done reaches onCommit through keyboardActions.
                            event.key == Key.Enter -> {
                                if (event.type == KeyEventType.KeyUp) onCommit()
                                true
                            }
                            event.type == KeyEventType.KeyUp && event.key == Key.Escape -> {
                                onCancel()
                                true
                            }
                            else -> false
                        }
                    }
                    .padding(horizontal = 6.dp, vertical = 7.dp),
                enabled = !busy,
                singleLine = true,
                textStyle = TextStyle(color = NotePalette.ink, fontSize = 17.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onCommit() }),
            )
            IconButton(onClick = onCommit, modifier = Modifier.size(30.dp), enabled = !busy) { commitIcon() }
            IconButton(onClick = onCancel, modifier = Modifier.size(30.dp), enabled = !busy) { cancelIcon() }
        }
        // The error line appears only when the error is non-blank, so passing "" hides it.
        if (error.isNotBlank()) Text(error, color = Color(0xFFA42643), fontSize = 11.sp)
    }
}

@Composable
private fun commitIcon() = NoteIcon(NoteGlyph.Check, tint = NotePalette.main)

@Composable
private fun cancelIcon() = NoteIcon(NoteGlyph.Close, tint = NotePalette.muted)

@Composable
internal fun NoteFolderColorChips(value: Int, onSelect: (Int) -> Unit) {
    // The six names chunk into two rows of three. weight(1f) gives the chips in a row equal
    // widths, so a shorter last row would get wider chips.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Three color chips per row.
        noteFolderColorNames.indices.toList().chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when its index equals value. Its icon passes an explicit
                // colorIndex with an empty path, so the hash-based default colour is never used.
                row.forEach { index ->
                    FilterChip(
                        selected = value == index,
                        onClick = { onSelect(index) },
                        label = { Text(noteFolderColorNames[index], fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        leadingIcon = { NoteFolderIcon("", Modifier.size(23.dp), colorIndex = index) },
                    )
                }
            }
        }
    }
}
