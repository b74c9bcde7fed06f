package com.norredex.app.data

import io.github.jan.supabase.exceptions.NotFoundRestException
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PrimaryKey
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.producer
import kotlinx.coroutines.channels.ProducerScope

/**
 * Emits the full list once from a fresh select, then passes change events to NotesFlowCollector,
 * which shares the cache seeded here.
 */
internal suspend fun ProducerScope<List<NoteDto>>.produceNotes(
    channel: RealtimeChannel,
    schema: String,
    table: String,
    changeFlow: kotlinx.coroutines.flow.Flow<PostgresAction>,
    filter: io.github.jan.supabase.postgrest.query.filter.FilterOperation?,
    primaryKeys: List<PrimaryKey<NoteDto>>,
    cache: io.github.jan.supabase.collections.AtomicMutableMap<String, NoteDto>
) {
    // Load the current rows once and seed the cache before listening for changes
    val initialList = try {
        val initialRows = channel.supabaseClient.postgrest.from(schema, table).select {
            filter?.let { operation -> this@select.filter { this.filter(operation) } }
        }.decodeList<NoteDto>()
        // Rows are keyed through primaryKeys, so rows with equal key values overwrite one another.
        initialRows.forEach { note ->
            cache[primaryKeys.producer(note)] = note
        }
        initialRows
    } catch (e: NotFoundRestException) {
        // A missing table ends the flow with IllegalStateException instead of the REST exception.
        error("Table with name $table not found")
    }
    trySend(initialList)
    
    val notesFlowCollector = com.norredex.app.data.NotesFlowCollector(
        primaryKeys,
        cache,
        this
    )
    // Suspends here until changeFlow completes or the producer scope is cancelled.
    changeFlow.collect(notesFlowCollector)
}
