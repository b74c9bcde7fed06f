/*
 * Collection suspends the caller until the room flow ends or is cancelled.
 */
package com.norredex.app.chat

import androidx.compose.runtime.MutableIntState
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

/** Each inserted room row schedules a refresh. */
internal suspend fun collectRoomChanges(
    roomChanges: Flow<PostgresAction.Insert>,
    refreshVersion: MutableIntState
) {
    // Row contents are ignored; each insert counts once.
    roomChanges.collect { refreshVersion.intValue++ }
}
