/*
 * Collection suspends the caller until the membership flow ends or is cancelled.
 */
package com.norredex.app.chat

import androidx.compose.runtime.MutableIntState
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

/** Any membership change schedules a refresh. */
internal suspend fun collectMembershipChanges(
    membership: Flow<PostgresAction>,
    refreshVersion: MutableIntState
) {
    // Event contents are ignored; only arrivals count.
    membership.collect { refreshVersion.intValue++ }
}
