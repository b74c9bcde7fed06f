/*
 * Collects a flow of realtime update events with an UpdateCollector that shares this instance's
 * state holders. Invoking it suspends until the flow completes or the caller's coroutine is
 * cancelled.
 */
package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class UpdateSubscription(
    private val updates: Flow<PostgresAction.Update>,
    private val refreshVersion: MutableIntState,
    private val currentVisible: State<Boolean>,
    private val currentActive: State<String>,
    private val chat: ChatRepository,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val reloadRoom: MutableState<String?>,
    private val active: MutableState<String>,
    private val older: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val owner: String,
    private val context: Context,
    private val onUnread: (Int) -> Unit,
    private val roomLoads: MutableIntState,
    private val rooms: MutableState<List<ChatRoom>>,
    private val users: MutableState<List<ChatUser>>,
    private val contacts: MutableState<List<ChatContact>>,
    private val status: MutableState<String>,
) {
    /**
     * A new collector is made on each call, with its arguments in UpdateCollector's own order,
     * which differs from InsertCollector's order. The arguments are positional, so same-typed
     * holders such as refreshVersion and roomLoads, or loading and older, would compile if
     * swapped.
     */
    suspend operator fun invoke(launchScope: CoroutineScope) = updates.collect(
        UpdateCollector(
            refreshVersion,
            currentVisible,
            currentActive,
            chat,
            scope,
            loading,
            reloadRoom,
            active,
            older,
            messages,
            owner,
            context,
            onUnread,
            roomLoads,
            rooms,
            users,
            contacts,
            status,
        )
    )
}
