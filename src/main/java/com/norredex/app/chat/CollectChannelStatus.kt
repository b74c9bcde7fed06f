package com.norredex.app.chat

import androidx.compose.runtime.MutableIntState
import io.github.jan.supabase.realtime.RealtimeChannel

/** Each SUBSCRIBED status of the channel schedules a refresh. */
internal suspend fun collectChannelStatus(
    channel: RealtimeChannel,
    refreshVersion: MutableIntState
) {
    // Bumps each time status becomes SUBSCRIBED again, not only on the first subscribe.
    channel.status.collect { status ->
        if (status == RealtimeChannel.Status.SUBSCRIBED) refreshVersion.intValue++
    }
}
