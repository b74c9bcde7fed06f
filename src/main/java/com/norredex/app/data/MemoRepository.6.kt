package com.norredex.app.data

import android.content.Context
import java.time.Instant

class MemoRepository(private val context: Context) {
    private var localMode: Boolean = !SupabaseProvider.isConfigured

    private fun folderPreferenceKey(): String {
        val backendNamespace = SupabaseProvider.configuredUrl
        val userNamespace = currentUserId() ?: "local"
        return "folders:$backendNamespace:$userNamespace"
    }

    /** Returns the folder paths saved by this user, sorted. */
    fun savedFolders(): List<String> = context.getSharedPreferences("norredex-folders", android.content.Context.MODE_PRIVATE)
        .getStringSet(folderPreferenceKey(), emptySet())
        .orEmpty()
        .toList()
        .sorted()

    /** Stores a folder even while it is still empty. */
    fun rememberFolder(name: String) {
        val trimmed = name.trim().take(80)
        require(trimmed.isNotBlank()) { "폴더 이름을 입력해 주세요." }
        context.getSharedPreferences("norredex-folders", android.content.Context.MODE_PRIVATE)
            .edit()
            .putStringSet(folderPreferenceKey(), savedFolders().toSet() + trimmed)
            .apply()
    }

    /** Reads the local colour assigned to a folder path, defaulting to one derived from the path. */
    fun folderColor(path: String): Int = context.getSharedPreferences("norredex-folders", android.content.Context.MODE_PRIVATE)
        .getInt(
            "${folderPreferenceKey()}:color:$path",
            Math.floorMod(path.hashCode(), 6)
        )
        .coerceIn(0, 5)

    /** Persists a user-selected colour for a folder path. */
    fun setFolderColor(path: String, color: Int) {
        require(color in 0..5)
        context.getSharedPreferences("norredex-folders", android.content.Context.MODE_PRIVATE)
            .edit()
            .putInt("${folderPreferenceKey()}:color:$path", color)
            .apply()
    }

    /**
     * Moves a folder and all its descendants, with their notes and colours, to a new path.
     * Each note keeps its id.
     */
    suspend fun relocateFolder(oldPath: String, newPath: String): List<NoteDto> {
        if (oldPath == newPath) return loadNotes()
        require(newPath.isNotBlank() && newPath.split("/").none { it.isBlank() }) { "폴더 이름을 확인해 주세요." }
        require(!newPath.startsWith("$oldPath/")) { "자신의 하위 폴더로 이동할 수 없습니다." }
        val notes = loadNotes()
        val actualPaths = notes.map(NoteDto::folder).filter(String::isNotBlank)
        // Every saved or used folder path together with all of its parent paths
        val knownFolders = (savedFolders() + actualPaths).flatMap { path ->
            val segments = path.split("/")
            segments.indices.map { index -> segments.take(index + 1).joinToString("/") }
        }.distinct()
        val affectedFolders = knownFolders.filter { it == oldPath || it.startsWith("$oldPath/") }
        fun convert(path: String) = "$newPath${path.removePrefix(oldPath)}"
        require((affectedFolders + oldPath).all { convert(it).length <= 80 }) { "전체 폴더 경로는 80자 이내로 지정해 주세요." }
        require(affectedFolders.none { source ->
            val destination = convert(source)
            knownFolders.any { !(it == oldPath || it.startsWith("$oldPath/")) && it == destination }
        }) { "대상에 같은 이름의 폴더가 있습니다." }
        val affectedColors = (affectedFolders + oldPath).associateWith(::folderColor)
        if (localMode) {
            storeLocal(notes.map { note ->
                if (note.folder == oldPath || note.folder.startsWith("$oldPath/")) {
                    note.copy(folder = convert(note.folder), version = note.version + 1, updatedAt = Instant.now().toString())
                } else note
            })
        } else {
            notes.filter { it.folder == oldPath || it.folder.startsWith("$oldPath/") }.forEach { note ->
                moveToFolder(note.id, convert(note.folder), note.version)
            }
        }
        context.getSharedPreferences("norredex-folders", android.content.Context.MODE_PRIVATE).edit()
            .putStringSet(folderPreferenceKey(), (knownFolders.map { if (it == oldPath || it.startsWith("$oldPath/")) convert(it) else it } + newPath.split("/").indices.map { newPath.split("/").take(it + 1).joinToString("/") }).toSet())
            .also { edit -> affectedColors.forEach { (old, color) -> edit.remove("${folderPreferenceKey()}:color:$old").putInt("${folderPreferenceKey()}:color:${convert(old)}", color) } }
            .apply()
        return loadNotes()
    }

    /**
     * Moves every active note in a folder, including nested child folders, to the trash, then removes
     * the folder and its descendants from the saved folders.
     */
    suspend fun trashFolder(path: String): List<NoteDto> {
        loadNotes().filter { it.deletedAt == null && (it.folder == path || it.folder.startsWith("$path/")) }
            .forEach { moveToTrash(it.id) }
        context.getSharedPreferences("norredex-folders", android.content.Context.MODE_PRIVATE)
            .edit()
            .putStringSet(folderPreferenceKey(), savedFolders().filterNot { it == path || it.startsWith("$path/") }.toSet())
            .apply()
        return loadNotes()
    }
}
