package com.norredex.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage

suspend fun MemoRepository.uploadAttachmentSaved(
    path: String, noteId: String, uid: String,
): AttachmentDto? {
    // 방금 업로드한 행만 조회해 저장 여부를 확인한다.
    val saved = client.from("attachments").select {
        filter {
            eq("note_id", noteId)
            eq("user_id", uid)
            eq("storage_path", path)
        }
    }.decodeList<AttachmentDto>().singleOrNull()
    // singleOrNull is null for zero rows and also for several matching rows, so duplicate rows
    // also delete the uploaded file.
    if (saved == null) {
        // DB 행이 없으면 업로드된 스토리지 파일을 회수한다.
        client.storage.from(MemoRepository.BUCKET).delete(path)
    }
    return saved
}
