package com.norredex.app.widgets

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norredex.app.R
import com.norredex.app.data.NoteDto

@Composable
internal fun WidgetColorChips(label: String, colors: List<Pair<String, Int>>, selected: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // Scrolls horizontally so a long palette is never clipped on narrow screens.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is matched by color value alone, so two entries with the same color would
            // both show as selected.
            colors.forEach { (name, color) ->
                Box(
                    modifier = Modifier.size(30.dp).background(Color(color), CircleShape)
                        .border(if (selected == color) 2.dp else 1.dp, if (selected == color) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape)
                        .clickable { onSelect(color) }
                        .semantics { contentDescription = "$label · $name" },
                    contentAlignment = Alignment.Center,
                ) {
                    // A dark check mark keeps the selection visible on a white chip.
                    if (selected == color) Text("✓", fontSize = 14.sp, color = if (color == AndroidColor.WHITE) Color.DarkGray else Color.White)
                }
            }
        }
    }
}

@Composable
internal fun WidgetSettingSelector(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed label width keeps the values of stacked selector rows aligned.
        Text(
            label,
            modifier = Modifier.width(100.dp),
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text("›", modifier = Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 20.sp)
    }
}

@Composable
private fun WidgetPreview(
    kind: NoteWidgetKind,
    settings: NoteWidgetSettings,
    notes: List<NoteDto>,
    attachments: Set<String>,
    width: androidx.compose.ui.unit.Dp,
    height: androidx.compose.ui.unit.Dp,
) {
    // The page index lives only in this composition and is never written to settings.
    var previewIndex by remember { mutableIntStateOf(0) }
    // Clamps the remembered index to the current list, so a shrinking list never indexes past the
    // end; with 5 notes and previewIndex 7 this gives 4. An empty list gives the range 0..0, and
    // getOrNull then yields null.
    val safeIndex = previewIndex.coerceIn(0, (notes.size - 1).coerceAtLeast(0))
    val note = when {
        // A BODY widget bound to a note looks it up by id rather than by position. If that id is
        // not in the list, note is null and the placeholder below is shown.
        kind == NoteWidgetKind.BODY && settings.noteId.isNotEmpty() -> notes.find { it.id == settings.noteId }
        else -> notes.getOrNull(safeIndex)
    }
    val foreground = Color(settings.foreground)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The fixed size makes the preview match the widget dimensions passed in, rather than the
        // available screen width.
        Column(
            modifier = Modifier
                .size(width, height)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(settings.backgroundWithAlpha), RoundedCornerShape(14.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // Launcher kinds show only their icon and ignore notes and font size.
            if (kind == NoteWidgetKind.QUICK || kind == NoteWidgetKind.DRAW) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(
                        painterResource(if (kind == NoteWidgetKind.DRAW) R.drawable.widget_draw_icon else R.drawable.widget_add_icon),
                        contentDescription = if (kind == NoteWidgetKind.DRAW) "바로 그리기" else "바로 쓰기",
                        modifier = Modifier.size(42.dp),
                        tint = foreground,
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().height(32.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // BODY shows the note title, and falls back to "메모" when there is no note or
                    // its title is null. The other list kinds show the folder title.
                    val title = if (kind == NoteWidgetKind.BODY) note?.title ?: "메모" else settings.folderTitle
                    Text(title, modifier = Modifier.weight(1f), color = foreground, fontSize = settings.fontSize.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Icon(painterResource(R.drawable.widget_settings_icon), contentDescription = "위젯 설정", modifier = Modifier.size(24.dp), tint = foreground)
                    Spacer(Modifier.width(6.dp))
                    Icon(painterResource(R.drawable.widget_add_icon), contentDescription = "새 메모", modifier = Modifier.size(24.dp), tint = foreground)
                }
                HorizontalDivider(color = foreground.copy(alpha = 0.3f))
                // For every kind except BODY, a non-empty list always yields a note. So this only
                // falls back on an empty list, or when a bound BODY note is not found.
                if (notes.isEmpty() || (kind == NoteWidgetKind.BODY && note == null)) {
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(
                            "폴더의 메모가 여기에 표시됩니다.",
                            modifier = Modifier.padding(8.dp),
                            color = foreground,
                            fontSize = settings.fontSize.sp,
                            lineHeight = (settings.fontSize * 1.2f).sp,
                        )
                    }
                } else if (kind == NoteWidgetKind.BODY || kind == NoteWidgetKind.STACK) {
                    // Single note: optional title, body lines, then the note date.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(vertical = 10.dp),
                    ) {
                        // STACK puts the folder title in the header, so the note's own title goes
                        // inside the body. BODY already shows it in the header.
                        if (kind == NoteWidgetKind.STACK) {
                            item {
                                Text(note?.title ?: "", color = foreground, fontSize = settings.fontSize.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // split always returns at least one element, so empty content still
                        // renders one blank line before the date. "a\nb" gives two lines.
                        val lines = (note?.content ?: "").split('\n')
                        items(lines) { line ->
                            Text(line, color = foreground, fontSize = settings.fontSize.sp)
                        }
                        item {
                            Text(
                                note?.let { NoteWidgetCache.date(it) } ?: "",
                                modifier = Modifier.fillMaxWidth(),
                                color = foreground,
                                fontSize = 10.sp,
                            )
                        }
                    }
                } else {
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Note ids serve as lazy-list keys and must be unique within the list.
                        items(notes, key = { it.id }) { item ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    item.title ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = foreground,
                                    fontSize = settings.fontSize.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                if (item.id in attachments) {
                                    Text("📎", color = foreground, fontSize = settings.fontSize.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The pager only matters for STACK, which shows one note at a time, and only when there is
        // more than one note to page through.
        if (kind == NoteWidgetKind.STACK && notes.size > 1) {
            Row(
                modifier = Modifier
                    .height(32.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f), RoundedCornerShape(16.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Buttons step from safeIndex rather than previewIndex, so one tap moves away from
                // a stale out-of-range value. The enabled checks keep the result within 0 until
                // notes.size.
                TextButton(
                    onClick = { previewIndex = safeIndex - 1 },
                    enabled = safeIndex > 0,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text("‹")
                }
                // Shown 1-based: safeIndex 0 of 3 notes reads "1 / 3".
                Text("${safeIndex + 1} / ${notes.size}", style = MaterialTheme.typography.bodySmall)
                TextButton(
                    onClick = { previewIndex = safeIndex + 1 },
                    enabled = safeIndex + 1 < notes.size,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text("›")
                }
            }
        }
        Box(
            modifier = Modifier
                .height(20.dp)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("미리보기", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}
