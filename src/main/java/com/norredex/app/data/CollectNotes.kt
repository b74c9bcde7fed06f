package com.norredex.app.data

import io.github.jan.supabase.collections.AtomicMutableMap
import io.github.jan.supabase.postgrest.query.PostgrestQueryBuilder
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PrimaryKey
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll

internal suspend inline fun FlowCollector<List<NoteDto>>.collectNotes(builder: PostgrestQueryBuilder, channel: RealtimeChannel, filter: FilterOperation?, primaryKeys: List<PrimaryKey<NoteDto>>) {
    val schema = builder.schema
    val table = builder.table
    // A new map on every call, so each collection starts with an empty cache.
    val cache = AtomicMutableMap<String, NoteDto>()
    val changeFlow = with(channel) {
        // The change binding is registered here, before subscribe, so the subscription includes
        // it.
        channel.postgresChangeFlowInternal<PostgresAction>(
            PostgresAction::class,
            schema,
            com.norredex.app.data.NotesChangeFilter(
                table,
                filter
            )
        )
    }
    // channelFlow is cold, so the initial select runs only when emitAll starts collecting, after
    // subscribing.
    val flow = channelFlow<List<NoteDto>> {
        produceNotes(channel, schema, table, changeFlow, filter, primaryKeys, cache)
    }
    channel.subscribe()
    emitAll(flow)
}
