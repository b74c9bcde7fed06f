/*
 * Drives MainActivity under Robolectric to check attaching files to a note, viewing, saving a
 * copy, sharing and ZIP export, both signed in and in local mode, then checks what was stored
 * through MemoRepository. The system pickers are answered from the test side: pick and
 * answerCreateDocument take the activity's pending start-for-result intent, back it with a content
 * URI that PickedDocuments or the shadow content resolver serves, and deliver RESULT_OK for that
 * same intent. The UI is reached only through its semantics tree, so every step first waits for a
 * node or a text before acting on it. The random tag keeps each run's notes, folders and file
 * names apart from rows other runs left behind.
 */
package com.norredex.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.AttachmentInsert
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import io.ktor.client.request.HttpSendPipeline
import io.ktor.http.content.TextContent
import io.ktor.http.encodedPath
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Attachment jobs N8 (add, panel, viewer, save a copy, share) and N9 (ZIP export) through MainActivity: alice
 * against the stand-in, and once in local mode. The system pickers are answered as the host answers them: the
 * picker activity's result, and a documents provider that tells the picked file's name and type.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttachmentJobsTest {
    /**
     * An empty rule launches no activity itself, so each test starts MainActivity through
     * ActivityScenario and the rule then finds that activity's compose hierarchy.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Eight characters of a random UUID, put into every title, folder and file name, so lookups by
     * text match only this run's rows.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    /**
     * Set only by signInAlice; the local-mode test never calls it and must not read it.
     */
    private lateinit var device: MemoRepository

    /** The documents provider behind the pickers: each picked document's display name and type. */
    class PickedDocuments : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with a single DISPLAY_NAME column, whatever projection is asked for;
         * a URI registered by pick gives one row with its name, and any other URI gives an empty
         * cursor.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { documents[uri]?.let { addRow(arrayOf(it.first)) } }
        /**
         * The MIME type that pick recorded for the URI, or null for a URI it never registered.
         */
        override fun getType(uri: Uri) = documents[uri]?.second
        /**
         * Read-only: inserts, deletes and updates are ignored and report that nothing changed.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * answerCreateDocument builds its save targets on this same authority, but serves them
             * through the shadow resolver's output streams rather than through this provider.
             */
            const val AUTHORITY = "com.android.externalstorage.documents"
            /**
             * Lives in the companion, so it outlives a single test and any provider instance;
             * every key is a fresh random URI, so entries from earlier picks never collide with
             * new ones.
             */
            val documents = mutableMapOf<Uri, Pair<String, String>>()
        }
    }

    /**
     * StandIn.connect runs before the repository is built on SupabaseProvider.client; the assert
     * makes a refused sign-in fail at setup instead of later, somewhere in the UI.
     */
    private fun signInAlice() {
        StandIn.connect(context)
        device = MemoRepository(SupabaseProvider.client, context)
        runBlocking { assertTrue(device.signIn(StandIn.USER, StandIn.USER_PASSWORD)) }
    }

    @Test
    fun n8AddsAttachmentsOpensThemSavesACopyAndShares() {
        signInAlice()
        // The note is created through the repository before launch, so the UI must find it inside
        // the folder named after the tag.
        val note = runBlocking { device.createNote("첨부 $tag", "첨부 본문 $tag", "첨부$tag") }
        val png = png()
        val xlsx = xlsx()
        // use closes the scenario at the end of the block, so the storage checks below run after
        // the activity is gone.
        launch().use { scenario ->
            openFolder("첨부$tag")
            show("첨부 $tag").performClick()
            waitForText("첨부 본문 $tag")
            // Each pick is followed by a wait for its confirmation text, so the next pick starts
            // only after the previous attachment was reported.
            pick(scenario, "이미지 · 갤러리", "사진 $tag.png", "image/png", png)
            waitForText("사진 $tag.png 파일을 첨부했습니다.")
            pick(scenario, "내 폴더 · 파일", "표 $tag.xlsx", XLSX, xlsx)
            waitForText("표 $tag.xlsx 파일을 첨부했습니다.")
            // Over the 20 MB limit: refused, and nothing is added.
            pick(scenario, "이미지 · 갤러리", "큰 사진 $tag.png", "image/png", ByteArray(20 * 1024 * 1024 + 1))
            waitForText("파일은 20MB 이하만 첨부할 수 있습니다.")

            // The panel lists both; the PNG opens in the viewer as an image, a swipe shows the sheet.
            compose.onNode(hasText("사진 $tag.png") and hasClickAction()).performClick()
            waitFor(hasContentDescription("사진 $tag.png"))
            // The viewer's counter reads 1/2, consistent with the refused large file not being
            // counted among the attachments.
            waitForText("1/2", substring = true)
            // A left swipe moves to the next attachment; the cell text 판교 $tag, written into
            // sheet1 by xlsx(), can appear only if the sheet was read.
            compose.onNodeWithContentDescription("사진 $tag.png").performTouchInput { swipeLeft() }
            waitForText("판교 $tag")
            waitForText("2/2", substring = true)

            // Save a copy of the sheet where the user chooses.
            compose.onNodeWithContentDescription("저장").performClick()
            val saved = ByteArrayOutputStream()
            // The app must start ACTION_CREATE_DOCUMENT with the file name as its title; whatever
            // it writes to the returned URI lands in saved.
            answerCreateDocument(scenario, "표 $tag.xlsx", saved)
            waitForText("표 $tag.xlsx 파일을 저장했습니다.")
            // Compared byte for byte with what was picked, so the saved copy must be the uploaded
            // file unchanged.
            assertArrayEquals(xlsx, saved.toByteArray())

            // Share it: ACTION_SEND through the chooser, a FileProvider URI with a read grant.
            compose.onNodeWithContentDescription("공유").performClick()
            // sharedIntent consumes the chooser and returns the ACTION_SEND intent wrapped inside
            // it, which is where the type, flags and stream are checked.
            val send = sharedIntent(scenario)
            assertEquals(XLSX, send.type)
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The URI must come from the app's FileProvider authority; shared() then maps its path
            // to a file under the cache folder.
            assertEquals("com.norredex.app.files", stream.authority)
            assertArrayEquals(xlsx, shared(stream))

            // Back in the editor of the same note.
            compose.onNodeWithContentDescription("뒤로").performClick()
            waitForText("첨부 본문 $tag")
            compose.onNode(hasText("표 $tag.xlsx") and hasClickAction()).assertExists()
        }
        // Runs after the activity closed: the server rows, not the UI, show which attachments were
        // kept.
        val stored = runBlocking { device.listAttachments(note.id) }
        assertEquals(setOf("사진 $tag.png", "표 $tag.xlsx"), stored.map { it.fileName }.toSet())
        // Each storage path must start with <user id>/<note id>/; the assert message is the path
        // itself, so a failure shows the path that broke the rule.
        stored.forEach { assertTrue(it.storagePath, it.storagePath.startsWith("${device.currentUserId()}/${note.id}/")) }
        // Downloading the one PNG row must give back exactly the bytes that were picked.
        assertArrayEquals(png, runBlocking { device.downloadAttachment(stored.single { it.mimeType == "image/png" }) })
    }

    @Test
    fun n9ExportsANoteWithItsAttachmentsAsAZip() {
        signInAlice()
        // The attachments are uploaded directly through the repository, so only the export goes
        // through the UI.
        val note = runBlocking { device.createNote("내보낼 메모 $tag", "내보낼 본문 $tag", "내보내기$tag") }
        val png = png()
        val xlsx = xlsx()
        runBlocking {
            device.uploadAttachment(note.id, "그림.png", "image/png", png)
            device.uploadAttachment(note.id, "목록.xlsx", XLSX, xlsx)
        }
        val zip = ByteArrayOutputStream()
        launch().use { scenario ->
            openFolder("내보내기$tag")
            // Opens the note row's long-press menu, where the export entry is offered.
            menu("내보낼 메모 $tag")
            compose.onNodeWithText("메모·첨부 내보내기").performClick()
            // The suggested file name must be the note title plus .zip.
            answerCreateDocument(scenario, "내보낼 메모 $tag.zip", zip)
            // Matched as a substring, so any text around this phrase is accepted.
            waitForText("메모·첨부를 내보냈습니다.", substring = true)
        }
        val entries = unzip(zip.toByteArray())
        // Exactly four entries: the note as JSON and HTML, and each attachment under 첨부/ with a
        // two-digit index before its name; the image, uploaded first, is expected as 01 and the
        // sheet as 02.
        assertEquals(setOf("메모.json", "메모.html", "첨부/01_그림.png", "첨부/02_목록.xlsx"), entries.keys)
        val json = entries.getValue("메모.json").decodeToString()
        // The JSON is matched as plain text, so the single space after the colon in the
        // originalName check is part of what is tested; the assert message is the whole JSON for a
        // failing run.
        assertTrue(json, "do.note.bundle/1" in json && "내보낼 본문 $tag" in json && "\"originalName\": \"목록.xlsx\"" in json)
        assertTrue("내보낼 본문 $tag" in entries.getValue("메모.html").decodeToString())
        assertArrayEquals(png, entries.getValue("첨부/01_그림.png"))
        assertArrayEquals(xlsx, entries.getValue("첨부/02_목록.xlsx"))
    }

    @Test
    fun localNotesKeepTheirAttachmentsAndExportThem() {
        // No sign-in here: device stays unset, and the app starts at the screen that offers local
        // notes.
        StandIn.connect(context)
        val png = png()
        // launch() is not used; its wait for a scrollable list is replaced here by waiting for the
        // local-notes button.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("로컬 노트 사용")
            compose.onNodeWithText("로컬 노트 사용").performClick()
            compose.onNodeWithText("새 노트").performClick()
            compose.onNodeWithContentDescription("본문").performTextInput("로컬 첨부 $tag")
            // The new note is saved, and its save confirmation awaited, before anything is
            // attached to it.
            compose.onNodeWithText("저장").performClick()
            waitForText("저장했습니다.")
            pick(scenario, "이미지 · 갤러리", "로컬 사진.png", "image/png", png)
            waitForText("로컬 사진.png 파일을 첨부했습니다.")
            // A type the data layer refuses, handed back by a file manager that ignores the filter.
            pick(scenario, "내 폴더 · 파일", "문서.pdf", "application/pdf", "%PDF-1.4".toByteArray())
            // The refusal must leave nothing behind: the export below lists only the PNG, with no
            // entry for the PDF.
            waitForText("지원하지 않는 파일 형식입니다.")
            compose.onNodeWithContentDescription("뒤로").performClick()
            menu("로컬 첨부 $tag")
            compose.onNodeWithText("메모·첨부 내보내기").performClick()
            val zip = ByteArrayOutputStream()
            answerCreateDocument(scenario, "로컬 첨부 $tag.zip", zip)
            waitForText("메모·첨부를 내보냈습니다.", substring = true)
            // Checked inside use, because in local mode the notes and their attachments are only
            // reachable while the app runs.
            val entries = unzip(zip.toByteArray())
            assertEquals(setOf("메모.json", "메모.html", "첨부/01_로컬 사진.png"), entries.keys)
            assertArrayEquals(png, entries.getValue("첨부/01_로컬 사진.png"))
        }
    }

    @Test
    fun anUploadWhoseRowIsRefusedDeletesItsFileAgain() {
        signInAlice()
        // The attachments row the app sends names the file it stored.
        val rows = mutableListOf<String>()
        // Hooks the ktor client under SupabaseProvider.client before every request is sent; only
        // text bodies posted to a path ending in /attachments that mention this run's file name
        // are recorded, so unrelated traffic is ignored and no request is changed.
        SupabaseProvider.client.httpClient.httpClient.sendPipeline.intercept(HttpSendPipeline.Before) { body ->
            (body as? TextContent)?.text?.takeIf { context.url.encodedPath.endsWith("/attachments") && "orphan-$tag" in it }?.let(rows::add)
        }
        // No such note: storage takes the file, the attachments row is refused.
        val noteId = UUID.randomUUID().toString()
        // onSuccess sits outside runCatching, so its AssertionError reaches JUnit; a thrown upload
        // is the expected outcome and is swallowed.
        runCatching { runBlocking { device.uploadAttachment(noteId, "orphan-$tag.png", "image/png", png()) } }
            .onSuccess { throw AssertionError("the upload must fail") }
        // rows.single() demands exactly one recorded insert; its body is a JSON array holding one
        // AttachmentInsert, whose storagePath names the object the upload stored.
        val uploaded = Json.decodeFromString<List<AttachmentInsert>>(rows.single()).single().storagePath
        // Built by hand around the recorded storage path, since no attachments row exists to read
        // it from.
        val orphan = AttachmentDto("x", noteId, device.currentUserId()!!, "orphan.png", "image/png", 1, uploaded)
        // The download of that path must fail, which the test takes as the file having been
        // deleted once its row was refused.
        assertTrue(runCatching { runBlocking { device.downloadAttachment(orphan) } }.isFailure)
    }

    /**
     * Waits up to 20 s for a node with the scroll-to-index action, so the list has been composed
     * before the scenario is returned.
     */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.waitUntil(20_000) { compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
        }

    /** Opens the editor's attach menu, picks [label] and answers the picker with a document of the provider. */
    private fun pick(scenario: ActivityScenario<MainActivity>, label: String, name: String, mime: String, bytes: ByteArray) {
        // The first match is the editor's attach button; an image row of the panel may show the same icon while
        // its thumbnail loads.
        waitFor(hasContentDescriptionExactly("첨부") and hasClickAction())
        compose.onAllNodes(hasContentDescriptionExactly("첨부") and hasClickAction())[0].performClick()
        compose.onNodeWithText(label).performClick()
        // Lets the click's effects settle, so the picker launch has been recorded before the
        // shadow activity is read.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
            // Consumes the pending start-for-result intent; if the click started nothing this is
            // null, and the call below fails the test.
            val picker = shadowOf(activity).nextStartedActivityForResult
            val picked = Uri.parse("content://${PickedDocuments.AUTHORITY}/document/${UUID.randomUUID()}")
            PickedDocuments.documents[picked] = name to mime
            // A supplier, so every open of the URI gets a fresh stream over the same bytes.
            shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
            // Delivers RESULT_OK with the picked URI for the same intent, so the result reaches
            // whatever launcher started this picker.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
    }

    /** Answers the create-document picker, checking the suggested [title], with a document written to [out]. */
    private fun answerCreateDocument(scenario: ActivityScenario<MainActivity>, title: String, out: ByteArrayOutputStream) {
        // Polls by peeking, which leaves the intent queued; only the very next start-for-result
        // intent is looked at, and the flag goes through a local because onActivity returns
        // nothing.
        compose.waitUntil(20_000) {
            var started = false
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CREATE_DOCUMENT }
            started
        }
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
            assertEquals(title, picker.intent.getStringExtra(Intent.EXTRA_TITLE))
            // Every save gets a fresh URI whose output stream is the caller's buffer, so the bytes
            // written can be read back from out.
            val target = Uri.parse("content://com.android.externalstorage.documents/document/saved-${UUID.randomUUID()}")
            shadowOf(activity.contentResolver).registerOutputStream(target, out)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        }
    }

    /** The ACTION_SEND intent inside the chooser the app started. */
    private fun sharedIntent(scenario: ActivityScenario<MainActivity>): Intent {
        var chooser: Intent? = null
        compose.waitUntil(20_000) {
            // Peeks only at the next started activity and keeps it once it is a chooser, up to 20
            // s.
            scenario.onActivity { chooser = shadowOf(it).peekNextStartedActivity()?.takeIf { intent -> intent.action == Intent.ACTION_CHOOSER } }
            chooser != null
        }
        // Consumes the chooser, so it does not stay queued for later checks of started activities.
        scenario.onActivity { shadowOf(it).nextStartedActivity }
        // EXTRA_INTENT holds the ACTION_SEND intent the app wrapped; the action is asserted before
        // it is handed back.
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.also {
            assertEquals(Intent.ACTION_SEND, it.action)
        }
    }

    /** The copy a FileProvider URI of the viewer-share path stands for, under the cache folder. */
    private fun shared(uri: Uri): ByteArray {
        // The first path segment must name the share folder; the whole path is then read as a file
        // under cacheDir, e.g. viewer-share/a/b.xlsx becomes cacheDir/viewer-share/a/b.xlsx.
        assertEquals("viewer-share", uri.pathSegments[0])
        return File(context.cacheDir, uri.pathSegments.joinToString("/")).readBytes()
    }

    /**
     * Waits up to 20 s for at least one matching node; duplicates are allowed.
     */
    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * With substring false, a node's text must equal text in full.
     */
    private fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    /** Scrolls the tree to the row with [text], waiting for it to arrive. */
    private fun show(text: String): SemanticsNodeInteraction {
        // Retried until performScrollToNode stops throwing, which happens once the row has loaded;
        // it gives up after 20 s.
        compose.waitUntil(20_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        // The row holds the gestures; its title may sit in a child of its own.
        return compose.onNode((hasText(text) or hasAnyDescendant(hasText(text))) and hasClickAction())
    }

    /**
     * Folder rows are found by their content description, the folder path; after the click, it
     * waits up to 10 s for one of them to report the 펼쳐짐 state, so that folder's notes are
     * composed before the test looks for them.
     */
    private fun openFolder(path: String) {
        compose.waitUntil(20_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription(path)) }.isSuccess
        }
        compose.onNode(hasContentDescription(path) and hasClickAction()).performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription(path) and hasClickAction()).fetchSemanticsNodes().any { node ->
                node.config.getOrNull(SemanticsProperties.StateDescription) == "펼쳐짐"
            }
        }
    }

    private fun menu(title: String) {
        // The long click is sent as a semantics action rather than a gesture; the 닫기 text
        // appearing is taken as the sign that the menu is open.
        show(title).performSemanticsAction(SemanticsActions.OnLongClick)
        waitForText("닫기")
    }

    /**
     * A 320×200 bitmap filled with one colour and PNG-compressed: an image the viewer can decode,
     * and the bytes each comparison uses.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { out ->
        Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(android.graphics.Color.rgb(200, 60, 40)) }
            .compress(Bitmap.CompressFormat.PNG, 100, out)
    }.toByteArray()

    /**
     * Builds a small spreadsheet zip: a workbook with one sheet, the relationship from the
     * workbook to sheet1.xml, and the sheet itself, holding a header row 지점/인원 and a row with 판교
     * $tag and the number 14; the tagged cell is what the viewer test waits for.
     */
    private fun xlsx(): ByteArray {
        val main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
        val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        return ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                listOf(
                    "xl/workbook.xml" to """<workbook xmlns="$main" xmlns:r="$rel"><sheets><sheet name="지점" sheetId="1" r:id="rId1"/></sheets></workbook>""",
                    "xl/_rels/workbook.xml.rels" to """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships"><Relationship Id="rId1" Type="$rel/worksheet" Target="worksheets/sheet1.xml"/></Relationships>""",
                    "xl/worksheets/sheet1.xml" to """<worksheet xmlns="$main"><sheetData><row r="1"><c r="A1" t="inlineStr"><is><t>지점</t></is></c><c r="B1" t="inlineStr"><is><t>인원</t></is></c></row><row r="2"><c r="A2" t="inlineStr"><is><t>판교 $tag</t></is></c><c r="B2"><v>14</v></c></row></sheetData></worksheet>""",
                ).forEach { (name, text) ->
                    zip.putNextEntry(ZipEntry(name))
                    // toByteArray() encodes as UTF-8, so the Korean cell text is stored as UTF-8
                    // bytes.
                    zip.write(text.toByteArray())
                    zip.closeEntry()
                }
            }
        }.toByteArray()
    }

    /**
     * Reads entries until nextEntry returns null, and readBytes reads only the current entry; if a
     * name repeats, the last entry's bytes win in the map.
     */
    private fun unzip(bytes: ByteArray): Map<String, ByteArray> = buildMap {
        ZipInputStream(bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { put(it.name, zip.readBytes()) }
        }
    }

    private companion object {
        /**
         * The spreadsheet MIME type, used for the pick, the share check and the direct upload.
         */
        const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }
}
