/*
 * Runs once per process start: the framework's onCreate finishes first, then three setup calls run
 * in fixed order.
 */
package com.norredex.app.chat

import android.app.Application
import com.norredex.app.data.SupabaseProvider

/** Инициализация Supabase, уведомлений и наблюдателя новых сообщений. */
class ChatApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SupabaseProvider.initialize(this)
        ChatNotifications.initialize(this)
        DeviceMessages.start(this)
    }
}
