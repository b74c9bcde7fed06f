/*
 * Records finger strokes as points stored as fractions of the view size, so a drawing redraws
 * correctly at any size. Touch events build one active stroke that follows the first pointer. That
 * stroke joins the finished list when the pointer lifts, and undo, clear or a cancel event discard
 * it. One paint routine draws to the screen, including the active stroke, and to an exported
 * bitmap, which leaves it out. Finished strokes round-trip through a JSON array holding color,
 * width and point pairs.
 */
package com.norredex.app.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View

import org.json.JSONArray
import org.json.JSONObject

internal class WidgetSketchView(context: Context) : View(context) {
    /**
     * The width is scaled by display density at paint time, and each point is an x,y fraction
     * between 0 and 1.
     */
    private data class Stroke(val color: Int, val width: Float, val points: MutableList<PointF>)

    private val strokes = mutableListOf<Stroke>()
    private var activeStroke: Stroke? = null
    /**
     * Only moves from this pointer extend the active stroke, so other fingers are ignored.
     */
    private var activePointer: Int = MotionEvent.INVALID_POINTER_ID
    var penColor = Color.rgb(0x2D, 0x31, 0x32)
    var penWidth = 4f

    init {
        setBackgroundColor(Color.WHITE)
        contentDescription = "손그림 입력 영역"
    }

    fun hasDrawing(): Boolean = strokes.isNotEmpty()

    fun undo() {
        when {
            // Undo first discards a stroke that is still being drawn, and only when none is active
            // does it remove the last finished one.
            activeStroke != null -> cancelStroke()
            strokes.isNotEmpty() -> strokes.removeAt(strokes.lastIndex)
        }
        invalidate()
    }

    fun clear() {
        cancelStroke()
        strokes.clear()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Cancel is handled before the enabled and size checks, so it clears the active stroke
        // even on a disabled or unsized view.
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
            cancelStroke()
            invalidate()
            return true
        }
        // A zero size would make the normalizing division below divide by zero.
        if (!isEnabled || width == 0 || height == 0) return false
        // For example, x=540 in a view 1080 wide becomes 0.5, and a drag past the right edge is
        // clamped to 1.
        fun point(index: Int) = PointF(
            (event.getX(index) / width).coerceIn(0f, 1f),
            (event.getY(index) / height).coerceIn(0f, 1f),
        )
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointer = event.getPointerId(0)
                activeStroke = Stroke(penColor, penWidth, mutableListOf(point(0)))
            }
            MotionEvent.ACTION_MOVE -> {
                // Pointer indexes shift as fingers go down and up, so the index is looked up by id
                // on each move, and -1 means the pointer is gone.
                val index = event.findPointerIndex(activePointer)
                if (index >= 0) activeStroke?.points?.add(point(index))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val index = event.actionIndex
                // Lifting any other finger does nothing, and only the finger that started the
                // stroke commits it.
                if (event.getPointerId(index) == activePointer) {
                    activeStroke?.let {
                        it.points.add(point(index))
                        strokes.add(it)
                    }
                    cancelStroke()
                    performClick()
                }
            }
            else -> Unit
        }
        invalidate()
        return true
    }

    private fun cancelStroke() {
        activeStroke = null
        activePointer = MotionEvent.INVALID_POINTER_ID
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun paint(canvas: Canvas, w: Int, h: Int, includeActive: Boolean = false) {
        canvas.drawColor(Color.WHITE)
        fun draw(stroke: Stroke) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = stroke.color
                strokeWidth = stroke.width * resources.displayMetrics.density
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                style = Paint.Style.STROKE
            }
            val start = stroke.points.firstOrNull() ?: return
            // A tap leaves only identical points, so it is drawn as a filled dot whose diameter
            // equals the scaled pen width rather than as a path.
            if (stroke.points.any { it.x != start.x || it.y != start.y }) {
                val path = Path().apply {
                    moveTo(start.x * w, start.y * h)
                    stroke.points.drop(1).forEach { lineTo(it.x * w, it.y * h) }
                }
                canvas.drawPath(path, paint)
            } else {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(start.x * w, start.y * h, paint.strokeWidth / 2, paint)
            }
        }
        strokes.forEach(::draw)
        if (includeActive) activeStroke?.let(::draw)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint(canvas, width, height, includeActive = true)
    }

    fun image(): Bitmap {
        // Each side is at least 1 because createBitmap rejects zero sizes, which a view has before
        // layout.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        paint(Canvas(bitmap), bitmap.width, bitmap.height)
        return bitmap
    }

    /**
     * Only finished strokes are written, for example
     * [{"color":-13815502,"width":4,"points":[[0.5,0.25]]}].
     */
    fun snapshot(): String = JSONArray().apply {
        strokes.forEach { stroke ->
            put(
                JSONObject()
                    .put("color", stroke.color)
                    .put("width", stroke.width)
                    .put("points", JSONArray().apply {
                        stroke.points.forEach { put(JSONArray().put(it.x).put(it.y)) }
                    }),
            )
        }
    }.toString()

    fun restore(text: String) {
        // Text that cannot be parsed throws here, before the existing strokes are cleared.
        val strokeArray = JSONArray(text)
        strokes.clear()
        for (index in 0 until strokeArray.length()) {
            val obj = strokeArray.getJSONObject(index)
            val pointArray = obj.getJSONArray("points")
            val points = buildList {
                for (pointIndex in 0 until pointArray.length()) {
                    val pair = pointArray.getJSONArray(pointIndex)
                    // Loaded coordinates are clamped to 0..1, widths to 1..16, and strokes with no
                    // points are skipped.
                    add(PointF(pair.getDouble(0).toFloat().coerceIn(0f, 1f), pair.getDouble(1).toFloat().coerceIn(0f, 1f)))
                }
            }
            if (points.isNotEmpty()) strokes += Stroke(obj.getInt("color"), obj.getDouble("width").toFloat().coerceIn(1f, 16f), points.toMutableList())
        }
        invalidate()
    }
}
