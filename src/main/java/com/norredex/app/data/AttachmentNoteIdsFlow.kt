package com.norredex.app.data

import io.github.jan.supabase.collections.AtomicMutableMap
import io.github.jan.supabase.exceptions.NotFoundRestException
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.PostgrestQueryBuilder
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PrimaryKey
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.decodeOldRecord
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.producer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll

private suspend inline fun FlowCollector<List<AttachmentDto>>.emitAttachmentNoteIds(
    table: PostgrestQueryBuilder,
    channel: RealtimeChannel,
    filter: FilterOperation?,
    primaryKeys: List<PrimaryKey<AttachmentDto>>,
) {
    val schema = table.schema
    val entityName = table.table

    // Current rows keyed by primary key; every emission is a fresh list of its values.
    val items = AtomicMutableMap<String, AttachmentDto>()
    val eventFlow = channel.postgresChangeFlow<PostgresAction>(
        schema = schema,
    ) {
        this.table = entityName
        if (filter != null) {
            this.filter(filter)
        }
    }

    val dataFlow = channelFlow {
        // Initial snapshot; every row is cached under its primary key
        val result = try {
            val data = channel.supabaseClient.postgrest.from(schema, entityName).select {
                if (filter != null) {
                    this.filter { this.filter(filter) }
                }
            }.decodeList<AttachmentDto>()
            for (item in data) {
                items[primaryKeys.producer(item)] = item
            }
            data
        } catch (e: NotFoundRestException) {
            // A missing table reaches the collector as an IllegalStateException, not a REST
            // exception.
            error("Table with name $entityName not found")
        }

        // The first emission is the full snapshot, before any change event.
        trySend(result)

        eventFlow.collect {
            when (it) {
                is PostgresAction.Insert -> {
                    val item = it.decodeRecord<AttachmentDto>()

                    items[primaryKeys.producer(item)] = item
                }
                is PostgresAction.Delete -> {
                    items.remove(primaryKeys.producer(it.decodeOldRecord<AttachmentDto>()))
                }
                is PostgresAction.Update -> {
                    val old = primaryKeys.producer(it.decodeOldRecord<AttachmentDto>())
                    val updated = it.decodeRecord<AttachmentDto>()

                    // The old key goes first, so an update that changes the primary key leaves no
                    // stale row.
                    items.remove(old)
                    items[primaryKeys.producer(updated)] = updated
                }
                else -> {}
            }

            // Every event, including ignored kinds, re-emits the whole cache.
            send(items.values.toList())
        }
    }

    // The change flow is declared above, so it is registered before the channel subscribes.
    channel.subscribe()

    emitAll(dataFlow)
}
