/*
 * Binds a flow of realtime insert events to the chat screen's state by collecting it with an
 * InsertCollector built from the same state holders. A call to the instance suspends for as long
 * as the flow stays active, so callers run it inside a coroutine they can cancel.
 */
package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class InsertSubscription(
    private val inserts: Flow<PostgresAction.Insert>,
    private val context: Context,
    private val owner: String,
    private val users: MutableState<List<ChatUser>>,
    private val incoming: MutableState<ChatMessage?>,
    private val refreshVersion: MutableIntState,
    private val currentActive: State<String>,
    private val currentVisible: State<Boolean>,
    private val chat: ChatRepository,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val reloadRoom: MutableState<String?>,
    private val active: MutableState<String>,
    private val older: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val onUnread: (Int) -> Unit,
    private val roomLoads: MutableIntState,
    private val rooms: MutableState<List<ChatRoom>>,
    private val contacts: MutableState<List<ChatContact>>,
    private val status: MutableState<String>,
) {
    /**
     * Each call builds a new collector and starts a fresh collection of inserts. The arguments are
     * positional and must follow InsertCollector's parameter order. Several of them share a type,
     * such as refreshVersion and roomLoads or loading and older, so a swap would still compile.
     */
    suspend operator fun invoke(launchScope: CoroutineScope) = inserts.collect(
        InsertCollector(
            launchScope,
            context,
            owner,
            users,
            incoming,
            refreshVersion,
            currentActive,
            currentVisible,
            chat,
            scope,
            loading,
            reloadRoom,
            active,
            older,
            messages,
            onUnread,
            roomLoads,
            rooms,
            contacts,
            status,
        )
    )
}
