/*
 * Wires one realtime channel's change flows into the chat screen's state and keeps them running.
 * Each flow gets its own coroutine in the receiver scope: new and edited messages go to
 * subscription objects that share the room, message and contact state, while deletions,
 * membership, room and channel-status changes only touch their own state or bump refreshVersion.
 * An outbox flush loop runs beside them. Collectors are launched first; the channel is subscribed
 * last, and the function then stays suspended until cancelled.
 */
package com.norredex.app.chat

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

suspend fun CoroutineScope.chatHostSubscriptions(
    inserts: Flow<PostgresAction.Insert>,
    updates: Flow<PostgresAction.Update>,
    deletions: Flow<PostgresAction.Insert>,
    retractions: Flow<PostgresAction.Insert>,
    membership: Flow<PostgresAction>,
    roomChanges: Flow<PostgresAction.Insert>,
    channel: RealtimeChannel,
    chat: ChatRepository,
    owner: String,
    rooms: MutableState<List<ChatRoom>>,
    active: MutableState<String>,
    messages: MutableState<List<ChatMessage>>,
    contacts: MutableState<List<ChatContact>>,
    users: MutableState<List<ChatUser>>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    reloadRoom: MutableState<String?>,
    older: MutableState<Boolean>,
    deletedMessages: MutableState<Set<String>>,
    incoming: MutableState<ChatMessage?>,
    refreshVersion: MutableIntState,
    context: Context,
    currentActive: State<String>,
    currentVisible: State<Boolean>,
    onUnread: (Int) -> Unit,
    roomLoads: MutableIntState,
    chatScope: CoroutineScope,
) {
    // The subscription object is built with all shared state and then invoked with the launched
    // coroutine's scope.
    launch {
        InsertSubscription(
            inserts, context, owner, users, incoming, refreshVersion,
            currentActive, currentVisible, chat,
            chatScope, loading, reloadRoom, active, older, messages,
            onUnread, roomLoads, rooms, contacts, status,
        )(this)
    }
    launch {
        UpdateSubscription(
            updates, refreshVersion, currentVisible, currentActive, chat, chatScope,
            loading, reloadRoom, active, older, messages, owner, context, onUnread,
            roomLoads, rooms, users, contacts, status,
        )(this)
    }
    // Deletions and retractions share one handler but each flow gets its own coroutine, so one
    // stalling does not block the other.
    listOf(deletions, retractions).forEach { removals ->
        launch {
            collectMessageDeletes(removals, chat, context, deletedMessages, messages, incoming, refreshVersion)
        }
    }
    launch {
        collectMembershipChanges(membership, refreshVersion)
    }
    launch {
        collectRoomChanges(roomChanges, refreshVersion)
    }
    // The loop receives this inner coroutine's scope, so it stops when the receiver scope is
    // cancelled.
    launch {
        flushOutboxLoop(this, context, owner)
    }
    launch {
        collectChannelStatus(channel, refreshVersion)
    }
    // Suspends until the server confirms the subscription, so the increment below happens only
    // after a successful subscribe.
    channel.subscribe(blockUntilSubscribed = true)
    // Bumping the counter signals observers of refreshVersion that the channel is now live.
    refreshVersion.intValue++
    awaitCancellation()
}
