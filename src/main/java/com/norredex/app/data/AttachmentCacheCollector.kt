package com.norredex.app.data

import io.github.jan.supabase.collections.AtomicMutableMap
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PrimaryKey
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.producer
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps a live map of attachments keyed by primary key and pushes the whole list after every
 * change event.
 */
private class AttachmentCacheCollector(
    private val primaryKeys: List<PrimaryKey<AttachmentDto>>,
    private val cache: AtomicMutableMap<String, AttachmentDto>,
    private val scope: ProducerScope<List<AttachmentDto>>,
) : FlowCollector<PostgresAction> {
    override suspend fun emit(value: PostgresAction) {
        when (value) {
            is PostgresAction.Insert -> {
                val attachment = value.decodeRecord<AttachmentDto>()
                // Insert and Update both overwrite the entry under the same key, so a repeated
                // insert replaces the row.
                cache[primaryKeys.producer(attachment)] = attachment
            }

            is PostgresAction.Update -> {
                val attachment = value.decodeRecord<AttachmentDto>()
                cache[primaryKeys.producer(attachment)] = attachment
            }

            is PostgresAction.Delete -> {
                // Rebuild the cache key from the primary key columns of the deleted row.
                val oldKey =
                    primaryKeys
                        .map { value.oldRecord[it.columnName]?.jsonPrimitive?.content }
                        .joinToString(separator = "")
                cache.remove(oldKey)
            }

            is PostgresAction.Select -> Unit
        }
        // trySend never suspends; if the channel cannot take this snapshot, it is dropped and the
        // next event sends a full list again.
        scope.trySend(cache.values.toList())
    }
}
