package com.norredex.app.data

import io.github.jan.supabase.collections.AtomicMutableMap
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PrimaryKey
import io.github.jan.supabase.realtime.producer
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.jsonPrimitive
import kotlin.reflect.typeOf

// Applies realtime changes to the cached notes and sends the current snapshot.
class NotesFlowChangeCollector(
    val `$primaryKeys`: List<PrimaryKey<NoteDto>>,
    val `$cache`: AtomicMutableMap<String, NoteDto>,
    val `$this_channelFlow`: ProducerScope<List<NoteDto>>,
) : FlowCollector<PostgresAction> {
    override suspend fun emit(value: PostgresAction) {
        val action = value
        when (action) {
            is PostgresAction.Insert -> {
                val serializer = action.serializer
                // Insert and Update both overwrite the entry under the produced key, so an update
                // for an unseen row adds it.
                val decodedObject = serializer.decode<NoteDto>(typeOf<NoteDto>(), action.record.toString())
                val key = `$primaryKeys`.producer(decodedObject)
                `$cache`.put(key, decodedObject)
            }
            is PostgresAction.Update -> {
                val serializer = action.serializer
                val decodedObject = serializer.decode<NoteDto>(typeOf<NoteDto>(), action.record.toString())
                val key = `$primaryKeys`.producer(decodedObject)
                `$cache`.put(key, decodedObject)
            }
            is PostgresAction.Delete -> {
                val keyParts = ArrayList<String?>(`$primaryKeys`.size)
                for (primaryKey in `$primaryKeys`) {
                    keyParts.add(action.oldRecord[primaryKey.columnName]?.jsonPrimitive?.content)
                }
                // Parts are joined with no separator and must equal the key stored on insert, or
                // nothing is removed. A missing column adds "null".
                `$cache`.remove(keyParts.joinToString(separator = ""))
            }
            else -> {}
        }
        // trySend drops this snapshot instead of suspending if the channel can't take it. Every
        // action sends one, including ignored kinds.
        `$this_channelFlow`.trySend(`$cache`.values.toList())
    }
}
