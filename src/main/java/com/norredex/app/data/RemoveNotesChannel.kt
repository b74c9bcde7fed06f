package com.norredex.app.data

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.RealtimeImpl

/**
 * Only delegates to removeChannel and does no other cleanup here.
 */
internal suspend fun removeNotesChannel(
    realtime: RealtimeImpl,
    channel: RealtimeChannel,
) {
    realtime.removeChannel(channel)
}
