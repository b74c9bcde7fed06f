/*
 * Holds one widget's display and filter settings, stores them in a private SharedPreferences file
 * under keys ending in the widget id, and rebuilds them in read with defaults and clamped ranges.
 * The filter method applies the folder, child-folder and sort settings to note rows.
 */
package com.norredex.app.widgets

import android.content.Context
import android.graphics.Color
import com.norredex.app.data.NoteDto

data class NoteWidgetSettings(
    val owner: String = "",
    val folder: String = "*",
    val noteId: String = "",
    val background: Int = Color.rgb(146, 207, 204),
    val foreground: Int = Color.rgb(62, 66, 67),
    val transparency: Int = 20,
    val fontSize: Float = 16f,
    val includeChildren: Boolean = false,
    val sort: String = "updated",
) {
    fun save(context: Context, id: Int) {
        // Removing color:$id means a later read takes background from background:$id, or from the
        // constructor default, and not from the legacy color-name map.
        context.getSharedPreferences("note-widgets", Context.MODE_PRIVATE).edit()
            .putString("owner:$id", owner)
            .putString("folder:$id", folder)
            .putString("note:$id", noteId)
            .putInt("background:$id", background)
            .putInt("foreground:$id", foreground)
            .putInt("transparency:$id", transparency)
            .putFloat("fontSize:$id", fontSize)
            .putBoolean("children:$id", includeChildren)
            .putString("sort:$id", sort)
            .remove("color:$id")
            .apply()
    }
    // Replaces the alpha byte with one derived from the transparency percentage.
    val backgroundWithAlpha: Int
        get() = if (background == Color.TRANSPARENT) Color.TRANSPARENT else (background and 0x00FFFFFF) or ((100 - transparency) * 255 / 100 shl 24)
    /**
     * "*" and the empty folder get fixed labels, and any other path shows only its last segment,
     * so "a/b" becomes "b".
     */
    val folderTitle: String get() = when (folder) { "*" -> "모든 메모"; "" -> "기본 폴더"; else -> folder.substringAfterLast('/') }
    /**
     * Deleted notes are always dropped. The child match needs a "/" boundary, so "a" includes
     * "a/x" but not "ab". "title" sorts ascending ignoring case, "pinned" puts pinned notes first
     * and then the newest, and any other value sorts newest first.
     */
    fun filter(rows: List<NoteDto>) = rows.filter { it.deletedAt == null && (folder == "*" || it.folder == folder || includeChildren && folder.isNotEmpty() && it.folder.startsWith("$folder/")) }.let { if (sort == "title") it.sortedBy { n -> n.title.lowercase() } else if (sort == "pinned") it.sortedWith(compareByDescending<NoteDto> { n -> n.pinned }.thenByDescending { n -> n.updatedAt }) else it.sortedByDescending { n -> n.updatedAt }
    }
    companion object {
        /**
         * Label and ARGB pairs, and the first pair is the foreground that read falls back to.
         */
        val foregrounds = listOf("짙은 회색" to 0xFF3E4243.toInt(), "검정" to 0xFF000000.toInt(), "흰색" to 0xFFFFFFFF.toInt(), "남색" to 0xFF173B56.toInt(), "초록" to 0xFF176750.toInt(), "갈색" to 0xFF755134.toInt(), "빨강" to 0xFFAB3443.toInt(), "보라" to 0xFF6D4C91.toInt())
        fun read(context: Context, id: Int) = context.getSharedPreferences("note-widgets", Context.MODE_PRIVATE).let { p ->
            // Older widgets stored a named color instead of a background value.
            val old = mapOf("white" to 0xFFFFFFFF.toInt(), "blue" to 0xFFDCEBFF.toInt(), "green" to 0xFFDDF2E9.toInt(), "yellow" to 0xFFFFF2C5.toInt(), "pink" to 0xFFFFE4ED.toInt(), "dark" to 0xFF223C55.toInt())
            // Stored values are forced into range whatever was saved: transparency to 0..70, so
            // alpha is at least 30*255/100 = 76, and fontSize to 12..20.
            NoteWidgetSettings(p.getString("owner:$id", "").orEmpty(), p.getString("folder:$id", "*").orEmpty(), p.getString("note:$id", "").orEmpty(), p.getInt("background:$id", old[p.getString("color:$id", "")] ?: Color.rgb(146, 207, 204)), p.getInt("foreground:$id", foregrounds.first().second), p.getInt("transparency:$id", 20).coerceIn(0, 70), p.getFloat("fontSize:$id", 16f).coerceIn(12f, 20f), p.getBoolean("children:$id", false), p.getString("sort:$id", "updated") ?: "updated")
        }
    }
}
