package com.norredex.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Every field is written out, even when it still holds its default value.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WorkData(
    @EncodeDefault val format: String = "do.note.worklist/1",
    @EncodeDefault val columns: List<WorkColumn> = emptyList(),
    @EncodeDefault val rows: List<WorkRow> = emptyList(),
    @EncodeDefault val cellStyles: Map<String, WorkCellStyle> = emptyMap(),
    @EncodeDefault val rowGroups: List<WorkGroup> = emptyList(),
    @EncodeDefault val columnGroups: List<WorkGroup> = emptyList()
)
