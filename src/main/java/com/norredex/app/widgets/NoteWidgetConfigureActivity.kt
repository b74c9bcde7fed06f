/*
 * Lets the user configure one home-screen note widget. The activity checks the widget id it was
 * launched for, reads that widget's saved settings, kind and current size, and shows a Compose
 * screen over the wallpaper. Every control writes into remembered state, and each recomposition
 * rebuilds a NoteWidgetSettings from that state, which feeds both the scaled WidgetPreview at the
 * top and the labels of the settings list below. The folder, note and list-order pickers open as
 * dialogs that write back into the same state. Apply saves the settings, calls
 * NoteWidgetCache.render and returns RESULT_OK; every other exit leaves RESULT_CANCELED in place.
 */
package com.norredex.app.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color as AndroidColor
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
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
import com.norredex.app.data.SupabaseProvider
import com.norredex.app.ui.NorreDexTheme
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Started by the widget host with EXTRA_APPWIDGET_ID. All work happens in onCreate, which
 * validates the id, works out the preview proportions and then hands the collected values to
 * setContent.
 */
class NoteWidgetConfigureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first, before any NoteWidgetSettings or NoteWidgetCache call below.
        SupabaseProvider.initialize(this)
        // Set before any early return, so finishing on a bad id, the Cancel button or a back
        // gesture all report a cancelled configuration to the host. Only the Apply button replaces
        // this with RESULT_OK.
        setResult(RESULT_CANCELED)
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        val context = this
        val manager = AppWidgetManager.getInstance(context)
        // A launch without the extra yields INVALID_APPWIDGET_ID, which leaves nothing to
        // configure.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish(); return
        }
        // getAppWidgetInfo returns null for an unknown id. The package check refuses ids whose
        // provider belongs to another app, so settings are only saved for this app's widgets.
        val info = manager.getAppWidgetInfo(widgetId)
        if (info == null || info.provider.packageName != packageName) {
            finish(); return
        }

        // 위젯의 현재 크기를 받아 미리보기 비율을 맞춘다.
        val initial = NoteWidgetSettings.read(context, widgetId)
        // The kind decides which preview is drawn and which setting rows appear further down.
        val kind = NoteWidgetCache.kind(context, widgetId)
        val options = manager.getAppWidgetOptions(widgetId)
        val density = resources.displayMetrics.density
        val landscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        // Portrait reads the min width and max height, and landscape reads the max width and min
        // height. These options are in dp. A missing option reads as 0 and falls back to the
        // provider's minimum size, which is in pixels and is divided by density; for example, 440
        // px at density 2.75 gives 160 dp.
        val widgetWidth = options.getInt(
            if (landscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
        ).takeIf { it > 0 }?.toFloat() ?: (info.minWidth / density)
        val widgetHeight = options.getInt(
            if (landscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
        ).takeIf { it > 0 }?.toFloat() ?: (info.minHeight / density)
        // 위젯의 실제 가로:세로 비율(dp 기준).
        val ratio = if (widgetWidth > 0f && widgetHeight > 0f) widgetWidth / widgetHeight else 1.5f

        // 창을 투명하게 두고 뒤로 배경화면이 보이게 한다.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(AndroidColor.TRANSPARENT))
        // On Android 14 and later, touches on the transparent window are not passed through to the
        // wallpaper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            window.attributes = window.attributes.apply { setWallpaperTouchEventsEnabled(false) }
        }
        setContent {
            NorreDexTheme {
                // Each editable field starts from the saved settings. remember keeps edits across
                // recompositions, but a recreated activity runs onCreate again and starts over
                // from NoteWidgetSettings.read.
                var background by remember { mutableIntStateOf(initial.background) }
                var foreground by remember { mutableIntStateOf(initial.foreground) }
                var folder by remember { mutableStateOf(initial.folder) }
                var noteId by remember { mutableStateOf(initial.noteId) }
                var transparency by remember { mutableFloatStateOf(initial.transparency.toFloat()) }
                var fontSize by remember { mutableFloatStateOf(initial.fontSize) }
                var includeChildren by remember { mutableStateOf(initial.includeChildren) }
                var sort by remember { mutableStateOf(initial.sort) }
                // These three flags open the folder, note and sort dialogs rendered at the end of
                // this block. All start closed.
                var foldersOpen by remember { mutableStateOf(false) }
                var notesOpen by remember { mutableStateOf(false) }
                var sortOpen by remember { mutableStateOf(false) }
                // 위젯 캐시에 저장된 계정·메모·폴더·첨부 데이터
                var owner by remember { mutableStateOf(NoteWidgetCache.owner(context)) }
                var rows by remember { mutableStateOf(NoteWidgetCache.rows(context)) }
                var folders by remember { mutableStateOf(NoteWidgetCache.folders(context)) }
                var attachments by remember { mutableStateOf(NoteWidgetCache.attachments(context)) }
                // Unit as the key makes this run once, after the first composition, replacing the
                // four cached values with whatever NoteWidgetCache returns at that point.
                LaunchedEffect(Unit) {
                    owner = NoteWidgetCache.owner(context)
                    rows = NoteWidgetCache.rows(context)
                    folders = NoteWidgetCache.folders(context)
                    attachments = NoteWidgetCache.attachments(context)
                }
                // Rebuilt on every recomposition from the current state. The slider value is
                // rounded to a whole percent here, so 33.6 is stored as 34.
                val settings = NoteWidgetSettings(
                    owner, folder, noteId, background, foreground,
                    transparency.roundToInt(), fontSize, includeChildren, sort,
                )
                // Recomputed from the current settings on every recomposition, so a changed folder
                // or other setting shows up at once in the preview, the note label, the note
                // picker and the STACK pager.
                val folderRows = settings.filter(rows)
        // Lowers Material's minimum interactive size from its 48 dp default, so the 36 dp rows, 32
        // dp buttons and radio buttons are not padded out to 48 dp.
        val minimumTouchTarget = 36.dp
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides minimumTouchTarget,
        ) {
        Surface(color = Color.Transparent) {
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            ) {
                // Weight 1 gives the scrolling area all of the height left over after the 44 dp
                // header and the Apply button below it.
                val contentWeight = 1f
                Row(
                    modifier = Modifier.fillMaxWidth().height(44.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("do.note · 위젯 설정", modifier = Modifier.weight(1f),
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    TextButton(
                        onClick = { finish() },
                        modifier = Modifier.height(32.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    ) { Text("취소", style = MaterialTheme.typography.labelMedium) }
                }

                // BoxWithConstraints exposes maxWidth and maxHeight, which the preview and menu
                // sizes below are derived from.
                BoxWithConstraints(modifier = Modifier.weight(contentWeight).fillMaxWidth()) {
                // The 32 dp is the 16 dp horizontal padding on each side of the preview column.
                val usableWidth = maxWidth - 32.dp
                // Quick and draw widgets get a fixed 80 dp preview width. For the others, e.g.
                // maxWidth 392 dp gives usableWidth 360, and ratio 1.5 gives 320 × 1.5 = 480, so
                // previewWidth = min(360, 390, 480) = 360 and previewHeight = 360 / 1.5 = 240. Clamping
                // the ratio to 0.5..4 keeps extreme sizes from collapsing or overflowing the
                // preview.
                val previewWidth = if (kind == NoteWidgetKind.QUICK || kind == NoteWidgetKind.DRAW) 80.dp
                else minOf(usableWidth, 390.dp, 320.dp * ratio.coerceIn(0.5f, 4f))
                val previewHeight = previewWidth / ratio.coerceIn(0.5f, 4f)
                // The 40 dp term is added only for STACK with more than one row. With maxHeight
                // 700 and previewHeight 240, menuHeight is 292, so menuFill is 408. That becomes the
                // settings column's minimum height, so its background reaches the bottom of the
                // list; it is clamped at 0 when the preview is taller than the space.
                val menuHeight = 52.dp + previewHeight + if (kind == NoteWidgetKind.STACK && folderRows.size > 1) 40.dp else 0.dp
                val menuFill = (maxHeight - menuHeight).coerceAtLeast(0.dp)
                // The preview and the settings scroll together as two items, so a tall preview can
                // scroll out of view.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                WidgetPreview(kind, settings, folderRows, attachments, previewWidth, previewHeight)
                }
                item {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background)
                        .heightIn(min = menuFill)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // "*" stands for all notes and an empty string for the default folder. Any
                    // other value is shown as the folder name.
                    WidgetSettingSelector(
                        "표시할 폴더",
                        when { settings.folder == "*" -> "모든 메모"
                            settings.folder.isEmpty() -> "기본 폴더"
                            else -> settings.folder },
                    ) { foldersOpen = true }
                    // 하위 폴더 포함은 특정 폴더를 고른 경우에만 보인다.
                    if (folder != "*" && folder.isNotEmpty()) {
                        Row(modifier = Modifier.height(36.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("하위 폴더의 메모 포함", modifier = Modifier.weight(1f),
                                fontSize = 14.sp)
                            Switch(checked = includeChildren, onCheckedChange = { includeChildren = it })
                        }
                    }
                    // Only BODY widgets choose a single note. An empty noteId means the folder's
                    // latest note. A non-empty id that is not found in folderRows shows "no
                    // selected note" instead of a title.
                    if (kind == NoteWidgetKind.BODY) {
                        val label = folderRows.firstOrNull { it.id == noteId }?.title
                            ?: if (noteId.isEmpty()) "폴더의 최근 메모" else "선택한 메모가 없습니다"
                        WidgetSettingSelector("표시할 메모", label) { notesOpen = true }
                    }
                    WidgetBackgroundColor(background) { background = it }
                    // The foreground colors are chosen from the fixed
                    // NoteWidgetSettings.foregrounds list.
                    WidgetColorChips("글자 색상", NoteWidgetSettings.foregrounds,
                        foreground) { foreground = it }
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("배경 투명도", modifier = Modifier.weight(1f),
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text("${transparency.roundToInt()}%",
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // The range 0 to 70 with 69 steps gives 71 stops, one per percent. The
                        // callback also rounds, so the stored value is always a whole number.
                        WidgetThinSlider(transparency,
                            { transparency = it.roundToInt().toFloat() }, 0f..70f, 69,
                            "배경 투명도", background != 0)
                    }
                    // 빠른 노트·그리기 위젯을 제외하고 글자 크기를 고른다
                    if (kind !in setOf(NoteWidgetKind.QUICK, NoteWidgetKind.DRAW)) Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("글자 크기", modifier = Modifier.weight(1f),
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(String.format(Locale.ROOT, "%.1f sp", fontSize),
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // The range 12 to 20 with 79 steps gives 81 stops, 0.1 sp apart. The
                        // callback rounds to one decimal, so 15.27 becomes 152.7, then 153, then
                        // 15.3.
                        WidgetThinSlider(fontSize,
                            { fontSize = ((it * 10).roundToInt() / 10f) }, 12f..20f, 79,
                            "글자 크기", false)
                    }
                    if (kind !in setOf(NoteWidgetKind.BODY, NoteWidgetKind.QUICK, NoteWidgetKind.DRAW)) {
                        // Any sort value other than "title" or "pinned", including "updated", is
                        // labelled as most recently modified.
                        val sortLabel = when (sort) {
                            "title" -> "제목순"
                            "pinned" -> "즐겨찾기 우선"
                            else -> "최근 수정순"
                        }
                        WidgetSettingSelector("목록 순서", sortLabel) { sortOpen = true }
                    }
                    // A blank owner shows this message and also disables the Apply button below.
                    if (owner.isBlank()) Text(
                        "do.note에서 로그인하거나 로컬 노트를 연 뒤 다시 설정해 주세요.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                }
                }
                }
                // Placed outside the LazyColumn, so Apply stays fixed at the bottom while the
                // settings scroll.
                Surface(color = MaterialTheme.colorScheme.background) {
                // The settings are saved before render is called. The OK result carries the widget
                // id, and the activity then closes.
                Button(
                    onClick = {
                        settings.save(context, widgetId)
                        NoteWidgetCache.render(context, manager, widgetId)
                        setResult(RESULT_OK, Intent().putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId,
                        ))
                        finish()
                    },
                    enabled = owner.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).height(40.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                ) { Text("적용") }
                }
            }
        }
        // The dialog's only button just closes it. A choice takes effect as soon as a row is
        // tapped.
        if (foldersOpen) {
            AlertDialog(
                onDismissRequest = { foldersOpen = false },
                confirmButton = { TextButton(onClick = { foldersOpen = false }, content = ComposableSingletonsNoteWidgetConfigureActivity.selectFolderCancelButton) },
                title = ComposableSingletonsNoteWidgetConfigureActivity.selectFolderTitle,
                text = {
                    // 전체/기본을 먼저 두고 실제 폴더를 붙인다
                    val options = listOf("*" to "모든 메모", "" to "기본 폴더") +
                        folders.map { it to it }
                    LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                        // LazyColumn keys must be unique, so this relies on folder names being
                        // distinct from each other and from "*" and "".
                        items(options.size, key = { options[it].first }) { index ->
                            val (key, label) = options[index]
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Changing folder clears noteId, so a BODY widget falls back
                                    // to the new folder's latest note rather than keeping an id
                                    // from the previous folder. The row and its RadioButton run
                                    // the same three assignments.
                                    folder = key
                                    noteId = ""
                                    foldersOpen = false
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = folder == key,
                                    onClick = {
                                        folder = key
                                        noteId = ""
                                        foldersOpen = false
                                    },
                                )
                                Text(label)
                            }
                        }
                    }
                },
            )
        }
        if (notesOpen) {
            AlertDialog(
                onDismissRequest = { notesOpen = false },
                confirmButton = { TextButton(onClick = { notesOpen = false }, content = ComposableSingletonsNoteWidgetConfigureActivity.selectNoteCancelButton) },
                title = ComposableSingletonsNoteWidgetConfigureActivity.selectNoteTitle,
                text = {
                    LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                        // The first entry picks no specific note (empty noteId). It is selected
                        // whenever noteId is empty.
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    noteId = ""
                                    notesOpen = false
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = noteId.isEmpty(),
                                    onClick = {
                                        noteId = ""
                                        notesOpen = false
                                    },
                                )
                                Text("폴더의 최근 메모")
                            }
                        }
                        // Only notes in folderRows are offered, keyed by note id, so the list
                        // follows the current folder choice.
                        items(folderRows.size, key = { folderRows[it].id }) { index ->
                            val row = folderRows[index]
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Picking a note stores its id and closes the dialog. The row
                                    // and the RadioButton do the same thing.
                                    noteId = row.id
                                    notesOpen = false
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = noteId == row.id,
                                    onClick = {
                                        noteId = row.id
                                        notesOpen = false
                                    },
                                )
                                Text(row.title)
                            }
                        }
                    }
                },
            )
        }
        if (sortOpen) {
            AlertDialog(
                onDismissRequest = { sortOpen = false },
                confirmButton = { TextButton(onClick = { sortOpen = false }, content = ComposableSingletonsNoteWidgetConfigureActivity.listOrderCancelButton) },
                title = ComposableSingletonsNoteWidgetConfigureActivity.listOrderTitle,
                text = {
                    Column {
                        // The first value of each pair is what is stored in sort, and the label
                        // matches the one shown by the sort selector.
                        listOf("updated" to "최근 수정순",
                            "title" to "제목순",
                            "pinned" to "즐겨찾기 우선",
                        ).forEach { (value, label) ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    sort = value
                                    sortOpen = false
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = sort == value,
                                    onClick = {
                                        sort = value
                                        sortOpen = false
                                    },
                                )
                                Text(label)
                            }
                        }
                    }
                },
            )
        }
        }
            }
        }
    }
}

/**
 * Draws a labelled, horizontally scrolling row of 30 dp color circles. The selected chip gets a 2
 * dp primary border and a check mark, and the others get a 1 dp outline. Tapping a chip passes its
 * color int to onSelect.
 */
@Composable
internal fun WidgetColorChips(label: String, colors: List<Pair<String, Int>>, selected: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is matched by color value, so two entries with the same int would both
            // show as selected. The name is used only in the spoken description.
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

/**
 * A 36 dp tappable row with a 100 dp label on the left, the current value right-aligned in the
 * primary color and cut to one line with an ellipsis, and a chevron at the end.
 */
@Composable
internal fun WidgetSettingSelector(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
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

/**
 * Draws a width × height card in the widget's colors, matching the widget kind. Below it are a
 * pager when a STACK widget has several notes, and a small preview label. notes is the filtered
 * folder list from the activity.
 */
@Composable
private fun WidgetPreview(
    kind: NoteWidgetKind,
    settings: NoteWidgetSettings,
    notes: List<NoteDto>,
    attachments: Set<String>,
    width: Dp,
    height: Dp,
) {
    // The page index is local to the preview and starts at the first note.
    var previewIndex by remember { mutableIntStateOf(0) }
    // Clamped so a shrinking list never points past its end: previewIndex 5 with 3 notes shows
    // index 2. An empty list clamps to 0.
    val safeIndex = previewIndex.coerceIn(0, (notes.size - 1).coerceAtLeast(0))
    // A BODY widget with a chosen note is looked up by id, which gives null if that note is not in
    // the list. Every other case takes the current page, which is null when the list is empty.
    val note = when {
        kind == NoteWidgetKind.BODY && settings.noteId.isNotEmpty() -> notes.find { it.id == settings.noteId }
        else -> notes.getOrNull(safeIndex)
    }
    val foreground = Color(settings.foreground)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(
            modifier = Modifier
                .size(width, height)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(settings.backgroundWithAlpha), RoundedCornerShape(14.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // QUICK and DRAW widgets show a single 42 dp icon tinted with the text color, and no
            // header or notes.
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
                    // BODY shows the note's title, or a generic label when there is no note. The
                    // other kinds show the folder title from the settings.
                    val title = if (kind == NoteWidgetKind.BODY) note?.title ?: "메모" else settings.folderTitle
                    Text(title, modifier = Modifier.weight(1f), color = foreground, fontSize = settings.fontSize.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Icon(painterResource(R.drawable.widget_settings_icon), contentDescription = "위젯 설정", modifier = Modifier.size(24.dp), tint = foreground)
                    Spacer(Modifier.width(6.dp))
                    Icon(painterResource(R.drawable.widget_add_icon), contentDescription = "새 메모", modifier = Modifier.size(24.dp), tint = foreground)
                }
                HorizontalDivider(color = foreground.copy(alpha = 0.3f))
                // The placeholder covers an empty list, and also a BODY widget whose note cannot
                // be resolved.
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
                        // Only STACK repeats the note title inside the body. BODY already shows it
                        // in the header row.
                        if (kind == NoteWidgetKind.STACK) {
                            item {
                                Text(note?.title ?: "", color = foreground, fontSize = settings.fontSize.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // Each newline starts a separate Text item. Blank lines stay as empty
                        // items, and a missing note gives one empty line.
                        val lines = (note?.content ?: "").split('\n')
                        items(lines) { line ->
                            Text(line, color = foreground, fontSize = settings.fontSize.sp)
                        }
                        // The date line is empty when there is no note.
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
                    // The remaining kinds list every note title on one line, with a clip mark for
                    // notes whose id is in attachments.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        items(notes, key = { it.id }) { item ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    item.title,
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
        // This pager is 32 dp tall, and together with the 8 dp spacing it accounts for the extra
        // 40 dp the activity reserves for STACK widgets with more than one note.
        if (kind == NoteWidgetKind.STACK && notes.size > 1) {
            Row(
                modifier = Modifier
                    .height(32.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f), RoundedCornerShape(16.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both buttons move from safeIndex rather than from the raw index, and each is
                // disabled at its end of the list, so the shown position stays between 1 and
                // notes.size.
                TextButton(
                    onClick = { previewIndex = safeIndex - 1 },
                    enabled = safeIndex > 0,
                    contentPadding = PaddingValues(0.dp),
                    content = ComposableSingletonsNoteWidgetConfigureActivity.previousNoteButton,
                )
                Text("${safeIndex + 1} / ${notes.size}", style = MaterialTheme.typography.bodySmall)
                TextButton(
                    onClick = { previewIndex = safeIndex + 1 },
                    enabled = safeIndex + 1 < notes.size,
                    contentPadding = PaddingValues(0.dp),
                    content = ComposableSingletonsNoteWidgetConfigureActivity.nextNoteButton,
                )
            }
        }
        // This 20 dp label is the last part of the 52 dp that the activity adds to previewHeight
        // when it sizes the settings area.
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
