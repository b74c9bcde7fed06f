/*
 * Renders a note's attachments as a collapsible panel: a header row shows the count and toggles
 * expansion, and below it an animated, height-capped list shows each attachment's thumbnail, file
 * name and formatted size. The panel keeps no expansion state of its own, so the caller supplies
 * `expanded` and must flip it inside `onToggle`. Each thumbnail fetches the attachment's bytes
 * through the repository on the IO dispatcher and decodes a downsampled bitmap. Until that
 * succeeds, or when the file is not an image, it shows an icon with a short type label.
 */
package com.norredex.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.MemoRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `enabled` only gates taps on attachment rows, so the header stays clickable and can still expand
 * or collapse the list while rows are disabled.
 */
@Composable
fun NoteAttachmentPanel(
    repository: MemoRepository,
    attachments: List<AttachmentDto>,
    expanded: Boolean, enabled: Boolean, onToggle: () -> Unit, onOpen: (AttachmentDto) -> Unit
) {
    Column(Modifier.fillMaxWidth().background(NotePalette.paper)) {
        HorizontalDivider(color = NotePalette.border)
        // The semantics block exposes the expanded or collapsed state to accessibility services,
        // since the chevron icon alone carries it only visually.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).background(Color(0xFFE3E8E2))
                .semantics { stateDescription = if (expanded) "펼쳐짐" else "접힘" }
                .clickable(role = Role.Button, onClick = onToggle)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            NoteIcon(NoteGlyph.Attachment, tint = NotePalette.navy)
            Text("첨부파일", Modifier.weight(1f), color = NotePalette.navy, fontWeight = FontWeight.SemiBold)
            // The count badge reflects the whole list and stays visible while the panel is
            // collapsed.
            Text(attachments.size.toString(), modifier = Modifier.background(NotePalette.navy, RoundedCornerShape(7.dp)).padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontSize = 12.sp)
            NoteIcon(if (expanded) NoteGlyph.ChevronUp else NoteGlyph.ChevronDown, tint = NotePalette.navy)
        }
        // Expanding takes 200 ms and collapsing 180 ms, with the fades finishing slightly earlier
        // than the size change.
        AnimatedVisibility(
            expanded,
            enter = expandVertically(tween(200)) + fadeIn(tween(150)),
            exit = shrinkVertically(tween(180)) + fadeOut(tween(130))
        ) {
            // The 180 dp cap makes a long list scroll inside the panel instead of pushing the
            // surrounding layout down.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                // Keying rows by attachment id keeps each row's thumbnail state attached to the
                // right item when the list changes. Ids must be unique within the list, because
                // LazyColumn rejects duplicate keys.
                items(attachments.size, key = { attachments[it].id }) { index ->
                    val dto = attachments[index]
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(enabled = enabled, role = Role.Button) { onOpen(dto) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        NoteAttachmentThumbnail(repository, dto)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(dto.fileName, color = NotePalette.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                            Text(humanBytes(dto.fileSize), color = NotePalette.muted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // The 73 dp start inset is the row padding of 14 plus the 48 dp thumbnail plus
                    // the 11 dp spacing, so the divider lines up with the text column.
                    HorizontalDivider(Modifier.padding(start = 73.dp, end = 14.dp), color = Color(0xFFD8E3DC))
                }
            }
        }
    }
}

@Composable
fun NoteAttachmentThumbnail(repository: MemoRepository, attachment: AttachmentDto) {
    val isImage = attachment.mimeType.startsWith("image/")
    // Loading restarts, cancelling the previous load, whenever the attachment id or repository
    // changes. The initial null shows the placeholder until a bitmap arrives.
    val state = produceState<Bitmap?>(null, attachment.id, repository) {
        // Non-image attachments are never downloaded, so their state stays null.
        if (!isImage) return@produceState
        // Cancellation is rethrown so the load stops when the thumbnail leaves composition. Any
        // other failure leaves the value null and the placeholder in place.
        try {
            value = withContext(Dispatchers.IO) {
                val bytes = repository.downloadAttachment(attachment)
                // The first decode reads only the image dimensions, without allocating pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Bytes that do not decode as an image leave the bounds non-positive, so no bitmap
                // is produced.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
                    // Downscale by powers of two until both sides fit within 160px
                    var sample = 1
                    // For a 1000×600 image, the sample goes 1, 2, 4, 8, stopping at 8 because 125
                    // and 75 both fit.
                    while (bounds.outWidth / sample > 160 || bounds.outHeight / sample > 160) sample *= 2
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            }
        } catch (e: CancellationException) { throw e; } catch (_: Exception) { }
    }
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).border(1.dp, NotePalette.border, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        val bitmap = state.value
        // Fit keeps the aspect ratio inside the 48 dp box, which can leave margins around
        // non-square images.
        if (bitmap != null) Image(bitmap.asImageBitmap(), "${attachment.fileName} 미리보기", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else Column(horizontalAlignment = Alignment.CenterHorizontally) {
            NoteIcon(if (isImage) NoteGlyph.Attachment else NoteGlyph.Ruled, Modifier.size(21.dp), tint = NotePalette.navy)
            // For example, "image/png" gives "PNG", and "Report.XLSX" gives "XLSX" because the
            // extension check ignores case. An image whose load failed still shows its subtype.
            Text(if (isImage) attachment.mimeType.substringAfter('/').uppercase() else if (attachment.fileName.endsWith(".xlsx", true)) "XLSX" else "FILE", color = NotePalette.navy, fontSize = 8.sp)
        }
    }
}

// For example, 980 gives "980 B", 1536 gives "1.5 KB" and 1,258,291 gives "1.2 MB".
internal fun humanBytes(size: Long): String = when {
    size < 1024 -> "$size B"
    // Locale.US keeps the decimal separator a dot whatever the device locale is.
    size < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", size / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0))
}
