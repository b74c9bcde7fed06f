package com.norredex.app.chat

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows one incoming device message over other apps for ChatNotifications.seconds. It needs the
 * system overlay permission and the user's (and room's) overlay switch, the same pair that moves
 * showSystem to the quieter overlay channel. A newer message replaces the one on screen.
 */
internal object DeviceMessageOverlay {
    private val main = Handler(Looper.getMainLooper())
    // The message id and window on screen; touched on the main thread only.
    private var shown: Pair<String, View>? = null

    suspend fun show(context: Context, message: ChatMessage): Boolean {
        val user = ChatNotifications.owner(context)
        if (user.isBlank() || !Settings.canDrawOverlays(context) || !ChatNotifications.overlay(context, user, message.roomId)) return false
        val app = context.applicationContext
        return withContext(Dispatchers.Main.immediate) {
            runCatching {
                remove()
                val density = app.resources.displayMetrics.density
                val view = LinearLayout(app).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding((16 * density).toInt(), (12 * density).toInt(), (16 * density).toInt(), (12 * density).toInt())
                    background = GradientDrawable().apply {
                        setColor(0xFFFFFFFF.toInt())
                        cornerRadius = 16 * density
                    }
                    elevation = 6 * density
                    addView(TextView(app).apply {
                        text = message.sourceDeviceName ?: "새 메시지"
                        setTextColor(0xFF20332D.toInt())
                        setTypeface(typeface, Typeface.BOLD)
                        textSize = 13f
                    })
                    // Tapping a copyable part copies it, and the overlay closes once the copy went through.
                    addView(ChatPopupTextView(app).apply {
                        bind(message) { text -> if (ChatCopyActions.copy(app, message, text)) clear(message.id) }
                    })
                    // Tapping elsewhere closes it.
                    setOnClickListener { clear(message.id) }
                }
                app.getSystemService(WindowManager::class.java).addView(
                    view,
                    WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT,
                    ).apply {
                        gravity = Gravity.TOP
                        horizontalMargin = 0.04f
                        y = (24 * density).toInt()
                    },
                )
                shown = message.id to view
                // Only this message is closed when the time is up; a newer one keeps its own timer.
                main.postDelayed({ clear(message.id) }, ChatNotifications.seconds(app, user, message.roomId) * 1_000L)
                true
            }.getOrDefault(false)
        }
    }

    fun clear(id: String) {
        main.post { if (shown?.first == id) remove() }
    }

    fun clear() {
        main.post { remove() }
    }

    private fun remove() {
        val view = shown?.second ?: return
        shown = null
        runCatching { view.context.getSystemService(WindowManager::class.java).removeView(view) }
    }
}
