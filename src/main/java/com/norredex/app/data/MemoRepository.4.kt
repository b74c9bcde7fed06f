/*
 * Reads notes and their work-progress rows from Supabase, or from an in-memory list when localMode
 * is set. workProgress fetches every progress row of a note page by page and returns one row per
 * item.
 */
package com.norredex.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow

class MemoRepository(internal val client: SupabaseClient) {

    /** 内存模式：笔记只保存在 localRows 中，不访问 Supabase。 */
    private var localMode: Boolean = false

    private val localRows = MutableStateFlow<List<NoteDto>>(emptyList())

    suspend fun getNote(id: String): NoteDto {
        // If no row has this id, first throws NoSuchElementException; the remote path's first does
        // the same on an empty result.
        if (localMode) return localRows.value.first { it.id == id }
        return client.from(T_NOTES).select { filter { eq("id", id) } }.decodeList<NoteDto>().first()
    }

    suspend fun workProgress(id: String): List<WorkProgressDto> {
        if (localMode) return emptyList()
        // 分页拉取全部进度记录，一页不满即为最后一页。
        // 按 createdAt 降序排序后按 itemId 去重，每项保留最新一条。
        val all = mutableListOf<WorkProgressDto>()
        var from = 0L
        while (true) {
            val page = client.from(T_PROGRESS)
                .select { filter { eq("note_id", id) }; range(from..(from + PAGE - 1)) }
                .decodeList<WorkProgressDto>()
            all += page
            // With exactly 1000 rows, a second request returns an empty page and ends the loop.
            if (page.size < PAGE) break
            from += PAGE
        }
        return all.sortedByDescending { it.createdAt }.distinctBy { it.itemId }
    }

    companion object {
        private const val T_NOTES = "notes"
        private const val T_PROGRESS = "work_progress"
        // 每页行数，按此步长分页
        private const val PAGE = 1000
    }
}
