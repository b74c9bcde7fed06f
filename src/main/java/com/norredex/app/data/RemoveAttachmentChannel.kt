package com.norredex.app.data

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.RealtimeImpl

/**
 * Suspends while the channel is removed from this realtime client.
 */
private suspend inline fun RealtimeImpl.removeAttachmentChannel(channel: RealtimeChannel) {
    removeChannel(channel)
}
