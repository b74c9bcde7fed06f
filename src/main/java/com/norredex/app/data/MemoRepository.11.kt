/*
 * Reads and syncs notes and attachment indexes from either in-memory rows and app-private files or
 * the Supabase "notes" and "attachments" tables, chosen by localMode. importLocalNotes copies the
 * in-memory rows to the server, and listAttachments reads from whichever store the mode selects.
 */
package com.norredex.app.data

import android.content.Context
import android.util.AtomicFile
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileNotFoundException

class MemoRepository(
    internal val context: Context,
    internal val client: SupabaseClient,
) {
    /**
     * Unknown JSON keys are skipped when decoding, and null fields are left out when encoding.
     */
    private val codec=Json{ignoreUnknownKeys=true;explicitNulls=false}
    private val localRows=MutableStateFlow<List<NoteDto>>(emptyList())
    private var localMode=false
    // Uploads local notes and worklists that the server doesn't have yet; returns how many were inserted.
    suspend fun importLocalNotes():Int{
        // Fails with IllegalArgumentException before any network call if in local mode or signed
        // out.
        require(!localMode&&currentUserId()!=null){"동기화 계정으로 로그인해 주세요."}
        val userId=currentUserId()!!
        var imported=0
        // Only undeleted rows of kind note or worklist are sent, with one lookup per row. Because
        // inserts keep the local id, a repeat run skips notes already uploaded.
        for(note in localRows.value.filter{it.deletedAt==null&&it.kind in setOf("note","worklist")}){
            val existing=client.from("notes").select{filter{eq("id",note.id)}}.decodeList<NoteDto>()
            if(existing.isEmpty()){
                client.from("notes").insert(NoteInsert(userId,note.title,note.content,note.id,note.folder,note.color,note.pinned,note.paperStyle,note.kind,note.workData))
                imported++
            }
        }
        return imported
    }
    private fun localAttachmentIndex(noteId:String)=AtomicFile(File(context.filesDir,"local-attachments-$noteId.json"))
    /**
     * A missing index file is treated as an empty list, but if the base file exists the exception
     * is rethrown.
     */
    private fun readLocalAttachments(noteId:String):List<AttachmentDto> = try{localAttachmentIndex(noteId).openRead().bufferedReader(Charsets.UTF_8).use{codec.decodeFromString<List<AttachmentDto>>(it.readText())}}catch(exception:FileNotFoundException){
        if(localAttachmentIndex(noteId).baseFile.exists()){throw exception};emptyList()
    }
    /** In local mode, a failed index read yields an empty list. */
    suspend fun listAttachments(noteId:String):List<AttachmentDto> = if(localMode) runCatching{readLocalAttachments(noteId)}.getOrElse{emptyList()} else client.from("attachments").select{filter{eq("note_id",noteId)}}.decodeList<AttachmentDto>()
}
