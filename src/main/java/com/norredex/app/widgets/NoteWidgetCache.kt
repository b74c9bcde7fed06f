/*
 * Keeps a cache of the signed-in owner's notes, folder paths and attachment ids for home-screen
 * widgets, and draws every widget from it. save filters and dedupes rows, writes them atomically
 * to a JSON file in filesDir, stores owner, folders and attachments in shared preferences, then
 * calls refreshAll, which runs render for each placed widget of the six receivers. render takes a
 * snapshot (per-widget settings plus cached rows, shown only when the widget's owner matches the
 * cached owner), picks a layout by kind, wires click intents and fills the list inline or through
 * a collection service. save and clear run under the object's lock, so their file and preference
 * writes never interleave.
 */
package com.norredex.app.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import android.util.TypedValue
import android.view.Gravity
import android.widget.RemoteViews
import com.norredex.app.MainActivity
import com.norredex.app.R
import com.norredex.app.data.NoteDto
import com.norredex.app.data.SupabaseProvider
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object NoteWidgetCache {
    /**
     * ignoreUnknownKeys lets the cache file still decode when the stored JSON carries fields
     * NoteDto does not declare.
     */
    private val codec = Json { ignoreUnknownKeys = true }
    private fun prefs(context: Context) = context.getSharedPreferences("note-widgets", Context.MODE_PRIVATE)
    private fun file(context: Context) = File(context.filesDir, "widget-notes.json")

    /**
     * Blank when nothing is stored; snapshot and render treat a blank owner as never matching, so
     * widgets show no notes.
     */
    fun owner(context: Context): String = prefs(context).getString("owner", "").orEmpty()
    /**
     * A missing file or any read or parse failure yields an empty list instead of throwing.
     */
    fun rows(context: Context): List<NoteDto> = runCatching {
        codec.decodeFromString(ListSerializer(NoteDto.serializer()), file(context).readText())
    }.getOrDefault(emptyList())

    /**
     * The app's own folder set is keyed by the configured URL and the current owner; the set union
     * drops duplicates before sorting alphabetically.
     */
    fun folders(context: Context): List<String> {
        val appFolders = context
            .getSharedPreferences("norredex-folders", Context.MODE_PRIVATE)
            .getStringSet("folders:${SupabaseProvider.configuredUrl}:${owner(context)}", emptySet())
            .orEmpty()
        val widgetFolders = prefs(context).getStringSet("folders", emptySet()).orEmpty()
        return (widgetFolders + appFolders).sorted()
    }

    fun attachments(context: Context): Set<String> =
        prefs(context).getStringSet("attachments", emptySet()).orEmpty().toSet()

    fun save(
        context: Context,
        owner: String,
        rows: List<NoteDto>,
        attachments: Set<String> = emptySet(),
        folders: List<String> = emptyList()
    ) = synchronized(this) {
        // Keeps only live rows of this owner, newest first; distinctBy keeps the first of each id,
        // so the most recently updated duplicate wins. updatedAt is compared as a string.
        val latest = rows.asSequence()
            .filter { it.deletedAt == null && it.userId == owner }
            .sortedByDescending { it.updatedAt }
            .distinctBy { it.id }
            .map { it.copy() }
            .toList()
        // Adds every ancestor path of each note's folder, dropping blank segments: "/work//x/"
        // contributes "work" and "work/x".
        val syncedFolders = (
            folders +
                latest.flatMap { note ->
                    val levels = note.folder
                        .split('/')
                        .filter { it.isNotBlank() }
                    levels.indices.map { levels.take(it + 1).joinToString("/") }
                }
            )
            .toSet()
        // When owner, rows, attachments and folders all equal what is stored, the file write and
        // widget refresh are skipped. Rows are compared with equals against the decoded file.
        if (
            owner == owner(context) &&
            latest == rows(context) &&
            attachments == attachments(context) &&
            syncedFolders == folders(context).toSet()
        ) {
            return@synchronized
        }
        val target = file(context)
        // AtomicFile writes to a separate file and swaps it in only at finishWrite, so rows never
        // reads a half-written list; failWrite discards the partial output before the error is
        // rethrown.
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            val bytes = codec.encodeToString(ListSerializer(NoteDto.serializer()), latest).toByteArray()
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
        // apply updates the in-memory preferences at once and persists later, so refreshAll below
        // already sees the new owner, folders and attachments.
        prefs(context).edit()
            .putString("owner", owner)
            .putStringSet("folders", syncedFolders)
            .putStringSet("attachments", attachments)
            .apply()
        refreshAll(context)
    }

    /**
     * After clearing, the owner is blank, so every widget renders with no rows and the sign-in
     * message.
     */
    fun clear(context: Context) = synchronized(this) {
        file(context).delete()
        prefs(context).edit()
            .remove("owner")
            .remove("folders")
            .remove("attachments")
            .apply()
        refreshAll(context)
    }

    /**
     * A missing widget info or any other provider class, which includes the compact and list
     * receivers, falls back to TITLES.
     */
    fun kind(context: Context, id: Int) = (AppWidgetManager.getInstance(context).getAppWidgetInfo(id)?.provider?.className).let { name ->
        when (name) {
            MemoNoteWidget::class.java.name -> NoteWidgetKind.BODY
            StackNoteWidget::class.java.name -> NoteWidgetKind.STACK
            QuickNoteWidget::class.java.name -> NoteWidgetKind.QUICK
            DrawNoteWidget::class.java.name -> NoteWidgetKind.DRAW
            else -> NoteWidgetKind.TITLES
        }
    }
    fun snapshot(context: Context, id: Int): NoteWidgetSnapshot {
        val settings = NoteWidgetSettings.read(context, id)
        // A widget set up under another account, or never set up, gets no rows and no attachments.
        val allowed = settings.owner.isNotBlank() && settings.owner == owner(context)
        return NoteWidgetSnapshot(
            kind(context, id),
            settings,
            if (allowed) settings.filter(rows(context)) else emptyList(),
            if (allowed) attachments(context) else emptySet()
        )
    }

    /**
     * Only widgets of these six receivers are re-rendered; each id goes through render, which
     * skips ids with no widget info.
     */
    fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        listOf(
            CompactNoteWidget::class.java,
            MemoNoteWidget::class.java,
            ListNoteWidget::class.java,
            StackNoteWidget::class.java,
            QuickNoteWidget::class.java,
            DrawNoteWidget::class.java
        ).forEach { receiver ->
            manager.getAppWidgetIds(ComponentName(context, receiver)).forEach { widgetId ->
                render(context, manager, widgetId)
            }
        }
    }

    /**
     * Uses updatedAt, falling back to createdAt when blank; the pattern gives year, unpadded month
     * and day, each followed by a dot, in the device time zone. Any parse failure yields an empty
     * string.
     */
    fun date(note: NoteDto): String = runCatching {
        DateTimeFormatter.ofPattern("yyyy. M. d.").withZone(ZoneId.systemDefault())
            .format(Instant.parse(note.updatedAt.ifBlank { note.createdAt }))
    }.getOrDefault("")

    /**
     * A 128 by 128 bitmap filled with a rounded rectangle of radius 7 in the given color; the
     * color's alpha carries the widget's transparency.
     */
    private fun background(color: Int): Bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).also { bitmap ->
        Canvas(bitmap).drawRoundRect(
            0f,
            0f,
            128f,
            128f,
            7f,
            7f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        )
    }

    /**
     * Each pending intent uses the widget id as request code; the data URI carries id and action,
     * so intents for different actions stay distinct instead of overwriting one another under
     * FLAG_UPDATE_CURRENT.
     */
    private fun open(context: Context, id: Int, action: String, folder: String?, noteId: String? = null, template: Boolean = false): PendingIntent {
        val intent = Intent(context, if (action == "draw") WidgetSketchActivity::class.java else MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = Uri.parse("norredex-widget://$id/$action")
            putExtra("note_folder", folder)
            noteId?.let { putExtra("note_id", it) }
            if (action == "new") putExtra("new_note", true)
        }
        val mutability = when {
            // A template must be mutable so each row's fill-in extras can be merged in; on
            // releases before S, flags of zero leave it mutable.
            !template -> PendingIntent.FLAG_IMMUTABLE
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
            else -> 0
        }
        return PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or mutability
        )
    }

    fun render(context: Context, manager: AppWidgetManager, id: Int) {
        // Ids whose widget was removed are skipped.
        if (manager.getAppWidgetInfo(id) == null) return
        val snapshot = snapshot(context, id)
        val settings = snapshot.settings
        val layout = when (snapshot.kind) {
            NoteWidgetKind.BODY -> R.layout.widget_memo
            NoteWidgetKind.STACK -> R.layout.widget_stack
            NoteWidgetKind.QUICK -> R.layout.widget_quick
            NoteWidgetKind.DRAW -> R.layout.widget_draw
            else -> R.layout.widget_list
        }
        val views = RemoteViews(context.packageName, layout)
        views.setImageViewBitmap(R.id.widget_background, background(settings.backgroundWithAlpha))
        views.setOnClickPendingIntent(
            R.id.widget_add,
            open(
                context,
                id,
                if (snapshot.kind == NoteWidgetKind.DRAW) "draw" else "new",
                settings.folder.takeUnless { it == "*" }
            )
        )
        views.setInt(R.id.widget_add, "setColorFilter", settings.foreground)
        // Quick and draw widgets have only the background and add button, so they are pushed here
        // without title, settings or list.
        if (snapshot.kind == NoteWidgetKind.QUICK || snapshot.kind == NoteWidgetKind.DRAW) {
            manager.updateAppWidget(id, views)
            return
        }
        val hasOwner = settings.owner.isNotBlank() && settings.owner == owner(context)
        // The configured noteId picks the note; when it is blank the first filtered row is used,
        // and the body widget's title falls back to the default text when no note is found.
        val memo =
            if (settings.noteId.isNotBlank()) snapshot.rows.firstOrNull { it.id == settings.noteId } else snapshot.rows.firstOrNull()
        views.setTextViewText(
            R.id.widget_title,
            if (snapshot.kind == NoteWidgetKind.BODY) memo?.title ?: "메모" else settings.folderTitle
        )
        views.setTextColor(R.id.widget_title, settings.foreground)
        views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, settings.fontSize)
        views.setOnClickPendingIntent(R.id.widget_title, open(context, id, "folder", settings.folder.takeUnless { it == "*" }))
        views.setInt(R.id.widget_settings, "setColorFilter", settings.foreground)
        // Keeps the foreground's RGB and sets alpha to 0x55: foreground 0xFF202020 gives a divider
        // of 0x55202020.
        views.setInt(R.id.widget_divider, "setBackgroundColor", (settings.foreground and 0x00FFFFFF) or (0x55 shl 24))
        // The settings data URI keeps this intent distinct from the open intents that share the
        // same request code.
        val config = Intent(context, NoteWidgetConfigureActivity::class.java)
            .setData(Uri.parse("norredex-widget://$id/settings"))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        views.setOnClickPendingIntent(R.id.widget_settings, PendingIntent.getActivity(context, id, config, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        views.setTextColor(R.id.widget_empty, settings.foreground)
        views.setTextViewText(
            R.id.widget_empty,
            if (!hasOwner) "do.note에 로그인한 뒤 위젯 설정에서 폴더를 선택해 주세요." else "이 폴더에 메모가 없습니다. ＋로 추가해 주세요."
        )
        views.setEmptyView(R.id.widget_collection, R.id.widget_empty)
        // Row clicks use this template; itemView fills in the tapped note's id.
        views.setPendingIntentTemplate(R.id.widget_collection, open(context, id, "note", settings.folder.takeUnless { it == "*" }, template = true))

        val items = snapshot.items
        // Counts row text plus titles. Inline items need Android S and at most 120 rows and 40,000
        // characters; 100 rows averaging 450 characters give 45,000 and go through the service.
        val characters = items.sumOf { it.text.length + it.note.title.length }
        val fastCollection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            items.size <= 120 &&
            characters <= 40_000
        if (fastCollection) {
            val builder = RemoteViews.RemoteCollectionItems.Builder()
                .setHasStableIds(true)
                .setViewTypeCount(1)
            // Stable ids let the host match rows across updates.
            items.forEach { item ->
                builder.addItem(item.stableId, itemView(context, snapshot, item))
            }
            views.setRemoteAdapter(R.id.widget_collection, builder.build())
        } else {
            // Older APIs and very large folders use a service. The settings hash in the data URI
            // keeps each settings change distinct.
            val intent = Intent(context, NoteWidgetCollectionService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .setData(Uri.parse("norredex-widget://$id/collection/${settings.hashCode()}"))
            views.setRemoteAdapter(R.id.widget_collection, intent)
        }
        manager.updateAppWidget(id, views)
        // Service-backed collections need an explicit data refresh.
        if (!fastCollection) manager.notifyAppWidgetViewDataChanged(id, R.id.widget_collection)
    }

    fun itemView(context: Context, snapshot: NoteWidgetSnapshot, item: NoteWidgetItem): RemoteViews {
        val settings = snapshot.settings
        val layout = when (snapshot.kind) {
            NoteWidgetKind.BODY -> R.layout.widget_body_row
            NoteWidgetKind.STACK -> R.layout.widget_stack_row
            else -> R.layout.widget_title_row
        }
        return RemoteViews(context.packageName, layout).apply {
            // Body rows show the segment text; other kinds show the note title, with a star prefix
            // when pinned.
            setTextViewText(R.id.widget_item_title, if (snapshot.kind == NoteWidgetKind.BODY) item.text else (if (item.note.pinned) "★ " else "") + item.note.title)
            setTextColor(R.id.widget_item_title, settings.foreground)
            setTextViewTextSize(R.id.widget_item_title, TypedValue.COMPLEX_UNIT_SP, settings.fontSize)
            // In body widgets the segment Int.MAX_VALUE row is drawn smaller and right-aligned:
            // font size minus 5, at least 8, so 16 becomes 11 and 11 becomes 8. Other body rows set
            // start alignment, so a recycled date row does not stay right-aligned.
            if (snapshot.kind == NoteWidgetKind.BODY && item.segment == Int.MAX_VALUE) {
                setTextViewTextSize(R.id.widget_item_title, TypedValue.COMPLEX_UNIT_SP, (settings.fontSize - 5f).coerceAtLeast(8f))
                setInt(R.id.widget_item_title, "setGravity", Gravity.END)
            } else if (snapshot.kind == NoteWidgetKind.BODY) {
                setInt(R.id.widget_item_title, "setGravity", Gravity.START)
            }
            // Date, icon and their colors apply to every kind except body.
            if (snapshot.kind != NoteWidgetKind.BODY) {
                setTextViewText(R.id.widget_item_date, date(item.note))
                setTextColor(R.id.widget_item_date, settings.foreground)
                setTextViewTextSize(R.id.widget_item_date, TypedValue.COMPLEX_UNIT_SP, (settings.fontSize - 5f).coerceAtLeast(8f))
                // The attachment icon appears when the note's id is in the cached attachment set.
                setImageViewResource(
                    R.id.widget_item_icon,
                    if (item.note.id in snapshot.attachments) R.drawable.widget_attachment_icon else R.drawable.widget_note_icon
                )
                setInt(R.id.widget_item_icon, "setColorFilter", settings.foreground)
            }
            if (snapshot.kind == NoteWidgetKind.STACK) {
                // Each card is opaque in the widget's background colour, so the cards beneath don't show through.
                setInt(R.id.widget_item, "setBackgroundColor", settings.background or (0xFF shl 24))
                setTextViewText(R.id.widget_item_body, item.text)
                setTextColor(R.id.widget_item_body, settings.foreground)
                setTextViewTextSize(R.id.widget_item_body, TypedValue.COMPLEX_UNIT_SP, settings.fontSize)
            }
            // The note id merged here into the list's template intent tells the opened activity
            // which note was tapped.
            setOnClickFillInIntent(R.id.widget_item, Intent().putExtra("note_id", item.note.id))
        }
    }
}
