/*
 * Renders a chat message as one ellipsized line that fits the view's width, with the parts found
 * by ChatCopyActions.copyParts shown as underlined clickable spans that pass their text to the
 * copy callback. bind normalizes the body, picks a text size and re-renders only when the text or
 * size changed or nothing is shown yet, while onSizeChanged re-renders whenever the width changes.
 * render measures candidate windows of the body through fits, centering on a focus part when the
 * whole body is too wide, and marks cut ends with "…".
 */
package com.norredex.app.chat

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

internal class ChatPopupTextView(context: Context) : TextView(context) {
    private var body = ""
    private var copy: (String) -> Unit = {}

    init {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        setTextColor(0xFF20332D.toInt())
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }

    fun bind(message: ChatMessage, onCopy: (String) -> Unit) {
        copy = onCopy
        // A blank body is replaced by a fixed placeholder, and line breaks become spaces so the
        // single-line view never wraps.
        val value = message.body.ifBlank { "사진을 보냈습니다." }.replace('\n', ' ').replace('\r', ' ')
        val size = if (message.messageKind == "sms" && value.length <= 40) 15f else 14f
        // textSize is in pixels while setTextSize takes sp, so the stored size is compared after
        // scaling; for example, 15 at scaledDensity 2 matches 30px.
        val rebuild = body != value || textSize != size * resources.displayMetrics.scaledDensity
        body = value
        setTextSize(size)
        // Checking for empty text covers the first bind, when body and size may already match.
        if (rebuild || text.isEmpty()) render()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) render()
    }

    private fun render() {
        // Before layout the width is 0, so available is not positive, the fitting step is skipped
        // and the whole body is set until onSizeChanged renders again.
        val available = (width - compoundPaddingLeft - compoundPaddingRight).toFloat()
        val parts = ChatCopyActions.copyParts(body)
        var start = 0
        var end = body.length
        if (available > 0f && !fits(available, start, end)) {
            // Prefer a short non-address part as the visible focus of the line.
            val focus = parts.firstOrNull { !it.address && it.text.length in 4..8 }
                ?: parts.firstOrNull()
            // When the text from the start through the focus already fits, the branch at 98 keeps
            // the longest prefix instead.
            if (focus != null && !fits(available, 0, focus.end)) {
                start = focus.start
                end = focus.end
                if (fits(available, start, end)) {
                    // Grow the window around the focus, mostly to the left, every third step to the right.
                    var turn = 0
                    while (true) {
                        val left = start > 0 && fits(available, previous(start), end)
                        val right = end < body.length && fits(available, start, next(end))
                        if (!left && !right) break
                        // Left growth wins except on turns 2, 5, 8 and so on, where right is taken
                        // if it fits; turns 0 and 1 extend left and turn 2 extends right.
                        if (left && (!right || turn % 3 != 2)) start = previous(start)
                        else end = next(end)
                        turn++
                    }
                } else {
                    // The focus alone is too wide, so the window starts at the focus and extends
                    // only as far as fits.
                    end = start
                    while (end < body.length && fits(available, start, next(end))) end = next(end)
                }
            } else {
                end = 0
                while (end < body.length && fits(available, 0, next(end))) end = next(end)
            }
        }
        val head = if (start > 0) "…" else ""
        val selected = body.substring(start, end)
        val tail = if (end < body.length) "…" else ""
        val spannable = SpannableString(head + selected + tail)
        for (part in parts) {
            // Parts are clipped to the window and shifted by the leading mark; with start 10 and
            // head "…", a part at 12 to 15 spans 3 to 6.
            val partStart = maxOf(start, part.start)
            val partEnd = minOf(end, part.end)
            if (partStart >= partEnd) continue
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = copy(part.text)
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = if (part.address) 0xFF198754.toInt() else 0xFF2563EB.toInt()
                    ds.isUnderlineText = true
                }
            }, head.length + partStart - start, head.length + partEnd - start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text = spannable
        contentDescription = body
    }

    /**
     * Steps move by code points, so a window never splits a surrogate pair.
     */
    private fun previous(index: Int): Int =
        body.offsetByCodePoints(index, -1)

    private fun next(index: Int): Int =
        body.offsetByCodePoints(index, 1)

    private fun fits(available: Float, start: Int, end: Int): Boolean {
        val head = if (start > 0) "…" else ""
        val tail = if (end < body.length) "…" else ""
        // The measured string includes the "…" marks that render would add for the same window.
        return paint.measureText(head + body.substring(start, end) + tail) <= available
    }
}
