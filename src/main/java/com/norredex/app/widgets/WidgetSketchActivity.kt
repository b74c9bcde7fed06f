/*
 * Collects a hand drawing with a title and saves it as a new note carrying a single PNG
 * attachment, then opens that note in the main screen. The drawing is written to a draft file in
 * the cache directory on stop and on state save, and restored on create, so the sketch survives
 * recreation. The id of a note being created is kept in pendingNoteId and in the saved state. A
 * retried save can then adopt that note instead of creating a duplicate, and cancelling can remove
 * it. Saves run on the IO dispatcher under a process-wide mutex, and the busy flag blocks other
 * actions while one runs.
 */
package com.norredex.app.widgets

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.norredex.app.MainActivity
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import com.norredex.app.data.userMessage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Sketch screen that saves a drawing as a new note with a PNG attachment. */
class WidgetSketchActivity : ComponentActivity() {
    private lateinit var drawing: WidgetSketchView
    private lateinit var titleInput: EditText
    private lateinit var save: Button
    private lateinit var draft: File
    /**
     * Volatile because saveSketch reads and writes this on an IO thread while the close and
     * state-save paths read it on the main thread.
     */
    @Volatile
    private var pendingNoteId: String? = null
    /**
     * True while a save or cleanup coroutine runs; the save, close, undo and clear paths return
     * early while it is set.
     */
    private var busy = false
    /**
     * Once set, onStop and onSaveInstanceState no longer rewrite the draft that was just deleted.
     */
    private var discarded = false
    /**
     * Owner captured when the screen first opens; restoring it from the saved state keeps a
     * recreated screen tied to the same account.
     */
    internal var expectedOwner = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SupabaseProvider.initialize(this)
        expectedOwner = savedInstanceState?.getString("owner") ?: NoteWidgetCache.owner(this)
        pendingNoteId = savedInstanceState?.getString("note")
        val savedDraft = savedInstanceState?.getString("draft")
        // A saved name is reused only if it has the expected prefix and no path separators, so the
        // draft file always sits directly in cacheDir; anything else gets a fresh random name.
        val draftName = savedDraft?.takeIf {
            it.startsWith("widget-sketch-") &&
                !it.contains('/') &&
                !it.contains('\\')
        } ?: "widget-sketch-${UUID.randomUUID()}.json"
        draft = File(cacheDir, draftName)
        drawing = WidgetSketchView(this)
        // An unreadable or malformed draft is ignored and the canvas starts blank.
        runCatching { if (draft.isFile) drawing.restore(draft.readText()) }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(244, 247, 246))
            setPadding(dp(12), dp(8), dp(12), dp(12))
        }
        root.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    Button(this@WidgetSketchActivity).apply {
                        text = "취소"
                        setOnClickListener { requestClose() }
                    }
                )
                addView(
                    TextView(this@WidgetSketchActivity).apply {
                        text = "바로 그리기"
                        textSize = 18f
                        setTextColor(Color.rgb(23, 103, 80))
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                save = Button(this@WidgetSketchActivity).apply {
                    text = "저장"
                    setOnClickListener { saveDrawing() }
                }
                addView(save)
            }
        )
        titleInput = EditText(this).apply {
            hint = "제목 (선택)"
            setSingleLine()
            setText(savedInstanceState?.getString("title").orEmpty())
        }
        root.addView(titleInput)
        root.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                listOf(
                    Color.rgb(45, 49, 50) to "검정 펜",
                    Color.rgb(31, 108, 174) to "파랑 펜",
                    Color.rgb(183, 58, 66) to "빨강 펜",
                    Color.rgb(25, 121, 82) to "초록 펜"
                ).forEach { (color, label) ->
                    addView(
                        Button(this@WidgetSketchActivity).apply {
                            text = ""
                            contentDescription = label
                            minWidth = 0
                            minimumWidth = 0
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(color)
                            }
                            setOnClickListener { drawing.penColor = color }
                        },
                        LinearLayout.LayoutParams(dp(28), dp(28)).apply {
                            setMargins(dp(3), dp(4), dp(6), dp(4))
                        }
                    )
                }
                addView(
                    Button(this@WidgetSketchActivity).apply {
                        text = "되돌리기"
                        textSize = 12f
                        minWidth = 0
                        minimumWidth = 0
                        setPadding(dp(2), 0, dp(2), 0)
                        setOnClickListener {
                            if (!busy) drawing.undo()
                        }
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    Button(this@WidgetSketchActivity).apply {
                        text = "지우기"
                        textSize = 12f
                        minWidth = 0
                        minimumWidth = 0
                        setPadding(dp(2), 0, dp(2), 0)
                        setOnClickListener {
                            if (busy || !drawing.hasDrawing()) return@setOnClickListener
                            AlertDialog.Builder(this@WidgetSketchActivity)
                                .setMessage("손그림을 모두 지우시겠습니까?")
                                .setNegativeButton("취소", null)
                                .setPositiveButton("지우기") { _, _ -> drawing.clear() }
                                .show()
                        }
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
            }
        )
        root.addView(
            SeekBar(this).apply {
                contentDescription = "펜 굵기"
                // Progress 0 to 15 maps to a pen width of 1 to 16 in onProgressChanged; the
                // starting progress 3 corresponds to width 4.
                max = 15
                progress = 3
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        bar: SeekBar,
                        value: Int,
                        fromUser: Boolean
                    ) {
                        drawing.penWidth = (value + 1).toFloat()
                    }

                    override fun onStartTrackingTouch(bar: SeekBar) = Unit
                    override fun onStopTrackingTouch(bar: SeekBar) = Unit
                })
            }
        )
        // Width -1 is match-parent, and height 0 with weight 1 lets the canvas fill all height
        // left below the controls.
        root.addView(drawing, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // From API 33 back gestures arrive through this callback; older versions reach
        // requestClose through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { requestClose() }
        }
    }

    private fun saveDrawing() {
        if (busy) return
        if (!drawing.hasDrawing()) {
            AlertDialog.Builder(this)
                .setMessage("손그림을 그린 뒤 저장해 주세요.")
                .setPositiveButton("확인", null)
                .show()
            return
        }
        // The bitmap is encoded on the main thread and recycled once its PNG bytes are copied out,
        // so the coroutine only holds the byte array.
        val bitmap = drawing.image()
        val png = ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            output.toByteArray()
        }
        bitmap.recycle()
        // A blank title becomes the default title, and any title is cut to 200 characters.
        val title = titleInput.text.toString().trim()
            .ifBlank { "손그림 메모" }
            .take(200)
        // Launches without a folder extra save with an empty folder.
        val folderId = intent.getStringExtra("note_folder").orEmpty()

        // The busy state is set before launching so a second tap cannot start another save;
        // finally clears it even after success.
        busy = true
        save.isEnabled = false
        save.text = "저장 중"
        drawing.isEnabled = false
        lifecycleScope.launch {
            try {
                val noteId = withContext(Dispatchers.IO) {
                    // The mutex lives in the companion object, so saves from any instance in this
                    // process run one at a time.
                    sketchWrites.withLock {
                        saveSketch(openSketchRepository(), title, folderId, png)
                    }
                }
                // Set before deleting the draft so the onStop triggered by finish does not write
                // it back.
                discarded = true
                draft.delete()
                startActivity(
                    Intent(this@WidgetSketchActivity, MainActivity::class.java)
                        .putExtra("note_id", noteId)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                finish()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                if (isFinishing || isDestroyed) return@launch
                AlertDialog.Builder(this@WidgetSketchActivity)
                    .setMessage(userMessage(error, "손그림을 저장하지 못했습니다. 다시 시도해 주세요."))
                    .setPositiveButton("확인", null)
                    .show()
            } finally {
                busy = false
                save.isEnabled = true
                save.text = "저장"
                drawing.isEnabled = true
            }
        }
    }

    /**
     * Throws IllegalStateException with a user-facing message on any of three checks: the widget
     * cache owner must still match the owner captured at launch; a non-local owner needs a
     * restored session; and the repository's current user must equal the expected owner.
     */
    internal suspend fun openSketchRepository(): MemoRepository {
        check(
            expectedOwner.isNotBlank() &&
                NoteWidgetCache.owner(this) == expectedOwner
        ) {
            "do.note에서 손그림을 시작한 계정으로 로그인해 주세요."
        }
        val repository = MemoRepository(SupabaseProvider.client, this)
        if (expectedOwner == "local") {
            repository.useLocal()
        } else {
            check(repository.restoreAndroidSession()) {
                "do.note에서 로그인한 뒤 다시 시도해 주세요."
            }
        }
        check(repository.currentUserId() == expectedOwner) {
            "계정이 변경되었습니다. 다시 로그인해 주세요."
        }
        return repository
    }

    /**
     * Returns the id of a note that holds exactly this PNG, creating the note and uploading only
     * what is missing. Empty data or data over MAX_FILE_BYTES is rejected before any repository
     * call.
     */
    internal suspend fun saveSketch(
        repository: MemoRepository,
        title: String,
        folderId: String,
        png: ByteArray
    ): String {
        require(png.isNotEmpty() && png.size <= MemoRepository.MAX_FILE_BYTES) {
            "손그림 파일은 20MB 이하로 저장해 주세요."
        }
        // With no pending id, pending is null and a new note is created. A pending id that finds
        // no note is reused as the new note's id. A found but deleted note makes a fresh random
        // id.
        val pending = pendingNoteId?.let { repository.findWidgetSketchNote(it) }
        // Only adopt a pending note that still has the generated defaults, and byte-compare
        // any existing attachment before treating it as a retry.
        val adoptPending = pending != null && pending.deletedAt == null
        if (adoptPending) {
            check(
                pending.kind == "note" &&
                    pending.version == 1 &&
                    pending.content == MemoRepository.WIDGET_SKETCH_CONTENT
            ) {
                "손그림 노트가 다른 곳에서 변경되었습니다. 작성한 그림을 다시 저장해 주세요."
            }
        }
        // An adopted note must still be an untouched kind "note" at version 1 with the generated
        // content; otherwise the check throws instead of overwriting it.
        val note = if (adoptPending) {
            pending
        } else {
            repository.createNote(
                title,
                MemoRepository.WIDGET_SKETCH_CONTENT,
                folderId,
                noteId = ((if (pending == null) pendingNoteId else null)
                    ?: UUID.randomUUID().toString()).also {
                    // The id is stored before createNote runs, so if creation fails after the note
                    // was written, the retry looks up that same id.
                    pendingNoteId = it
                }
            )
        }
        // Only an adopted note can match here: a newly created note gets an id that differs from
        // any deleted pending note, and a null pending never matches.
        val attachments = if (pending?.id == note.id) {
            repository.listAttachments(note.id)
        } else {
            emptyList()
        }
        // With no attachment the PNG is uploaded. If one already exists, it counts as an earlier
        // upload of this drawing only when it is the sole attachment and its name, MIME type, size
        // and downloaded bytes all equal the new PNG.
        if (attachments.isEmpty()) {
            repository.uploadAttachment(note.id, SKETCH_FILE_NAME, SKETCH_MIME_TYPE, png)
        } else {
            // singleOrNull yields null when there are two or more attachments, which makes the
            // check fail.
            val stored = attachments.singleOrNull()
            check(
                stored?.fileName == SKETCH_FILE_NAME &&
                    stored.mimeType == SKETCH_MIME_TYPE &&
                    stored.fileSize == png.size.toLong() &&
                    repository.downloadAttachment(stored).contentEquals(png)
            ) {
                "먼저 저장된 노트에 다른 첨부가 있습니다. 작성한 그림을 새 노트로 다시 저장해 주세요."
            }
        }
        return note.id
    }

    /**
     * The id is cleared only after discardEmptyWidgetSketch returns, so a failed discard keeps it
     * for another attempt; with no pending id this does nothing.
     */
    internal suspend fun discardPendingNote(repository: MemoRepository) {
        val id = pendingNoteId ?: return
        repository.discardEmptyWidgetSketch(id)
        pendingNoteId = null
    }

    private fun requestClose() {
        if (busy) return
        // With nothing drawn and no note started, the screen closes without asking.
        if (!drawing.hasDrawing() && pendingNoteId == null) {
            finishWithoutDraft()
            return
        }
        AlertDialog.Builder(this)
            .setMessage("저장하지 않은 손그림을 취소하시겠습니까?")
            .setNegativeButton("계속 그리기", null)
            .setPositiveButton("손그림 취소") { _, _ -> discardAndClose() }
            .show()
    }

    private fun discardAndClose() {
        // With no started note, only the local draft needs removing.
        if (pendingNoteId == null) {
            finishWithoutDraft()
            return
        }
        busy = true
        save.isEnabled = false
        save.text = "정리 중"
        drawing.isEnabled = false
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    DiscardAndCloseTask(this@WidgetSketchActivity).run()
                }
                finishWithoutDraft()
            } catch (timeout: TimeoutCancellationException) {
                showCleanupFailure(timeout)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                showCleanupFailure(error)
            } finally {
                busy = false
                save.isEnabled = true
                save.text = "저장"
                drawing.isEnabled = true
            }
        }
    }

    /**
     * Skipped when the screen is already going away, since a dialog cannot be shown then.
     */
    private fun showCleanupFailure(error: Exception) {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setMessage(
                userMessage(error, "미완료 노트를 정리하지 못했습니다.") +
                    "\n현재 손그림을 보관했습니다. 연결을 확인한 뒤 다시 취소해 주세요."
            )
            .setPositiveButton("확인", null)
            .show()
    }

    private fun finishWithoutDraft() {
        discarded = true
        draft.delete()
        finish()
    }

    @Deprecated("Handled through requestClose")
    override fun onBackPressed() = requestClose()

    /**
     * The pending note id goes into the state along with the draft name, so a recreated screen can
     * still adopt or discard the same note.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (!discarded) {
            runCatching { draft.writeText(drawing.snapshot()) }
        }
        outState.putString("draft", draft.name)
        outState.putString("owner", expectedOwner)
        outState.putString("note", pendingNoteId)
        outState.putString("title", titleInput.text.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * Writing here as well keeps the drawing if the process is killed while in the background.
     */
    override fun onStop() {
        if (!discarded) {
            runCatching { draft.writeText(drawing.snapshot()) }
        }
        super.onStop()
    }

    /**
     * Truncates toward zero; at density 2.75, dp(12) gives 33 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    internal companion object {
        // Name and MIME type are used both for upload and for recognising an earlier upload in
        // saveSketch.
        const val SKETCH_FILE_NAME = "손그림.png"
        const val SKETCH_MIME_TYPE = "image/png"
        val sketchWrites = Mutex()
    }
}
