/*
 * Builds an in-memory zip for one note, holding a JSON manifest, a standalone HTML page and each
 * attachment's bytes. Attachment entry paths are computed once and reused by the manifest, the
 * page's links and the zip entries, so all three stay in agreement.
 */
package com.norredex.app.data

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Packs the note into a zip holding a JSON description, a readable HTML page and every attachment. */
suspend fun MemoRepository.exportNoteBundle(note: NoteDto): ByteArray {
    val attachments = listAttachments(note.id)
    // Two-digit index prefixes keep duplicate file names apart, e.g. the third attachment named
    // "a/b.png" gets the suffix "03_a_b.png".
    val names = attachments.mapIndexed { i, a -> "첨부/${(i + 1).toString().padStart(2, '0')}_${safeName(a.fileName)}" }
    val json = Json { encodeDefaults = true; prettyPrint = true }
    val meta = buildJsonObject {
        put("format", "do.note.bundle/1")
        put("note", json.encodeToJsonElement(NoteDto.serializer(), note))
        putJsonArray("attachments") {
            attachments.forEachIndexed { i, a -> add(buildJsonObject {
                put("name", names[i]); put("originalName", a.fileName); put("mimeType", a.mimeType)
            }) }
        }
    }
    // Each row's cells are looked up by column key, and a missing value gives an empty cell; a
    // null workData gives an empty string.
    val work = note.workData?.let { wd ->
        "<table><thead><tr><th>항목</th>${wd.columns.joinToString("") { "<th>${escape(it.label)}</th>" }}</tr></thead><tbody>${wd.rows.joinToString("") { row -> "<tr><td>${escape(row.label)}</td>${wd.columns.joinToString("") { column -> "<td>${escape(row.values[column.key].orEmpty())}</td>" }}</tr>" }}</tbody></table>"
    }.orEmpty()
    // Links and image sources use link() so that non-ASCII relative paths resolve inside the
    // extracted folder.
    val page = "<!doctype html><html lang=\"ko\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>${escape(note.title)}</title><style>body{max-width:960px;margin:24px auto;padding:0 16px;font-family:Arial,sans-serif;color:#23352d;background:#fffdf7}pre{white-space:pre-wrap;font:inherit;line-height:1.75}img{display:block;max-width:100%;height:auto;margin:12px 0}table{border-collapse:collapse}td,th{border:1px solid #85948a;padding:8px;white-space:pre-wrap}</style><h1>${escape(note.title)}</h1><pre>${escape(note.content)}</pre>$work<h2>첨부파일</h2>${attachments.mapIndexed { i, a -> "<p><a href=\"${link(names[i])}\" download>${escape(a.fileName)}</a></p>" + if (a.mimeType.startsWith("image/")) "<img src=\"${link(names[i])}\" alt=\"${escape(a.fileName)}\">" else "" }.joinToString("")}</html>"
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.entry("메모.json", json.encodeToString(JsonObject.serializer(), meta).toByteArray())
        zip.entry("메모.html", page.toByteArray())
        attachments.forEachIndexed { i, a -> zip.entry(names[i], downloadAttachment(a)) }
    }
    // This is read only after use() has closed the zip, so the central directory is already
    // written.
    return out.toByteArray()
}
/**
 * A blank result falls back to a default name.
 */
private fun safeName(v: String) = v.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").ifBlank { "파일" }
/**
 * The ampersand is replaced first so that the entities added afterwards are not escaped twice.
 */
private fun escape(v: String) = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
/**
 * Segments are encoded one at a time to keep the slashes, and URLEncoder's "+" for a space becomes
 * "%20" as a path expects.
 */
private fun link(v: String) = v.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
private fun ZipOutputStream.entry(name: String, bytes: ByteArray) {
    putNextEntry(ZipEntry(name)); write(bytes); closeEntry()
}
