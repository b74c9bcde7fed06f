/*
 * Wraps removing a realtime channel in runCatching so a failure comes back as a Result.
 */
package com.norredex.app.chat

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime

suspend fun chatChannelRemoval(supabase: SupabaseClient, channel: RealtimeChannel): Result<Unit> =
    runCatching { supabase.realtime.removeChannel(channel) }
