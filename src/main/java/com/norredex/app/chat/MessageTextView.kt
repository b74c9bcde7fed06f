/*
 * Shows one chat message body as selectable text in which each part returned by
 * ChatCopyActions.copyParts becomes an underlined clickable span that copies that part. A long
 * press opens a popup that can start a range selection, copy the whole message, or call
 * onSelectMessage. While selectingMessages is true, long presses and taps call onSelectMessage
 * instead. Touches go to a GestureDetector first, so a tap on a span runs its click and the
 * TextView's own touch handling is cancelled. The open popup and selection action mode are kept in
 * fields, so rebinding or detaching can close them.
 */
package com.norredex.app.chat

import android.content.Context
import android.graphics.Rect
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.ActionMode
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

internal class MessageTextView(context: Context) : TextView(context) {
    /**
     * Must be assigned before any copy action runs, because every copy path passes it to
     * ChatCopyActions.
     */
    lateinit var message: ChatMessage
    var onSelectMessage: (() -> Unit)? = null
    var onNotice: (() -> Unit)? = null
    var selectingMessages = false
    /**
     * Set only while selectRange runs, so a long click that reaches the override below falls
     * through to TextView handling instead of opening the popup again.
     */
    private var startingSelection = false
    /**
     * Last body passed to bind; an equal body skips rebuilding spans and leaves any open selection
     * or popup alone.
     */
    private var boundBody: String? = null
    private var selectionMode: ActionMode? = null
    private var popup: PopupMenu? = null

    init {
        setPadding(0, 0, 0, 0)
        includeFontPadding = false
        setTextColor(0xFF20332D.toInt())
        setTextIsSelectable(true)
        setHorizontallyScrolling(false)
        setHighlightColor(0x553AAB83)
        // Replaces the default selection menu with copy, select all and, when onNotice is set, a
        // notice item. Both create and prepare call populate, so invalidate rebuilds the items.
        customSelectionActionModeCallback = object : ActionMode.Callback2() {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                selectionMode = mode
                populate(menu)
                return true
            }
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                populate(menu)
                return true
            }
            private fun populate(menu: Menu) {
                menu.clear()
                menu.add(0, android.R.id.copy, 0, "선택 영역 복사")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.add(0, android.R.id.selectAll, 1, "전체 선택")
                if (onNotice != null) menu.add(0, 4476420, 2, "공지")
            }
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    android.R.id.copy -> {
                        // The selection ends can be reversed, or -1 when nothing is selected. For
                        // example, start 7 and end 3 give the range 3 to 7, and -1 is clamped to
                        // 0, so subSequence gets a valid range.
                        val start = minOf(selectionStart, selectionEnd).coerceAtLeast(0)
                        val end = maxOf(selectionStart, selectionEnd).coerceIn(start, text.length)
                        val selected = text.subSequence(start, end).toString()
                        // If copy returns false, the mode stays open.
                        if (ChatCopyActions.copy(context, message, selected)) mode.finish()
                    }
                    android.R.id.selectAll -> {
                        // The cast relies on the text being set with BufferType.SPANNABLE in bind.
                        Selection.selectAll(text as Spannable)
                        mode.invalidate()
                    }
                    4476420 -> {
                        onNotice?.invoke()
                        mode.finish()
                    }
                    else -> return false
                }
                return true
            }
            // Clearing this lets onSingleTapUp handle span clicks again once the selection ends.
            override fun onDestroyActionMode(mode: ActionMode) { selectionMode = null }
            override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
                super.onGetContentRect(mode, view, outRect)
            }
        }
    }

    fun bind(body: String) {
        if (boundBody == body) return
        // The popup and the selection belong to the old text, so they are closed before the text
        // is replaced.
        popup?.dismiss()
        selectionMode?.finish()
        boundBody = body
        setText(SpannableString(body).also { spannable ->
            ChatCopyActions.copyParts(body).forEach { part ->
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        ChatCopyActions.copy(context, message, part.text)
                    }
                    override fun updateDrawState(ds: TextPaint) {
                        // Parts flagged as address get a different colour from other parts, and
                        // both kinds are underlined.
                        ds.color = if (part.address) 0xFF198754.toInt() else 0xFF2563EB.toInt()
                        ds.isUnderlineText = true
                    }
                }, part.start, part.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }, TextView.BufferType.SPANNABLE)
    }

    override fun performLongClick(): Boolean {
        if (startingSelection) return super.performLongClick()
        if (selectingMessages) {
            onSelectMessage?.invoke()
            return true
        }
        selectionMode?.finish()
        popup?.dismiss()
        val copyPopup = PopupMenu(context, this)
        copyPopup.menu.add(0, 1, 0, "선택 복사")
        copyPopup.menu.add(0, 2, 1, "복사")
        if (onSelectMessage != null) copyPopup.menu.add(0, 3, 2, "선택 삭제")
        copyPopup.setOnMenuItemClickListener {
            when (it.itemId) {
                // post starts the selection on a later pass of the message queue, and the attach
                // check skips it if the view has been removed in the meantime.
                1 -> post { if (isAttachedToWindow) selectRange() }
                2 -> ChatCopyActions.copy(context, message)
                3 -> onSelectMessage?.invoke()
            }
            true
        }
        // Dropping the reference stops later dismiss calls from targeting a popup that is already
        // closed.
        copyPopup.setOnDismissListener { popup = null }
        copyPopup.show()
        popup = copyPopup
        return true
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            if (selectingMessages) {
                onSelectMessage?.invoke()
                return true
            }
            // While a text selection is active, taps are left to TextView.
            if (selectionMode != null) return false
            val offset = getOffsetForPosition(event.x, event.y)
            val layout = layout ?: return false
            // View coordinates become layout coordinates by adding scroll and removing padding. A
            // tap left or right of the line's text returns false, because getOffsetForPosition
            // would otherwise give the nearest offset and could hit a span at the end of a short
            // line.
            val line = layout.getLineForVertical((event.y + scrollY - totalPaddingTop).toInt())
            val x = event.x + scrollX - totalPaddingLeft
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false
            val spanned = text as? Spanned ?: return false
            // A zero-width query also returns spans that end at offset. The filter keeps only
            // spans where start is at or before offset and end is past it, so a span from 4 to 9
            // matches offsets 4 to 8 but not 9.
            val span = spanned.getSpans(offset, offset, ClickableSpan::class.java)
                .firstOrNull { offset >= spanned.getSpanStart(it) && offset < spanned.getSpanEnd(it) }
                ?: return false
            span.onClick(this@MessageTextView)
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gestures.onTouchEvent(event)) {
            // Let the TextView cancel its own touch handling for a consumed tap
            val cancelled = MotionEvent.obtain(event)
            cancelled.action = MotionEvent.ACTION_CANCEL
            try { super.onTouchEvent(cancelled) } finally { cancelled.recycle() }
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun selectRange() {
        // TextView's long press starts selection mode. selectAll then widens the selection to the
        // whole text, and invalidate refreshes the menu. The finally block resets the flag even if
        // a step throws.
        startingSelection = true
        try {
            requestFocus()
            super.performLongClick()
            (text as? Spannable)?.let { Selection.selectAll(it) }
            selectionMode?.invalidate()
        } finally {
            startingSelection = false
        }
    }

    override fun onDetachedFromWindow() {
        // Closes the popup and the action mode so neither outlives the view.
        popup?.dismiss()
        selectionMode?.finish()
        super.onDetachedFromWindow()
    }
}
