package com.norredex.app.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once, when the object initialises, so every caller shares one lambda instance.
 * RowScope-receiver ones fit Material3 button content slots.
 */
internal object ComposableSingletonsNoteWidgetConfigureActivity {

    internal val cancelButton: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val applyWidgetButton: @Composable (RowScope.() -> Unit) = { Text("위젯 적용") }

    internal val selectFolderCancelButton: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val selectFolderTitle: @Composable () -> Unit = { Text("폴더 선택") }

    internal val selectNoteCancelButton: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val selectNoteTitle: @Composable () -> Unit = { Text("메모 선택") }

    internal val listOrderCancelButton: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val listOrderTitle: @Composable () -> Unit = { Text("목록 순서") }

    /**
     * U+2039 and U+203A are single angle quotation marks, drawn as ‹ and ›.
     */
    internal val previousNoteButton: @Composable (RowScope.() -> Unit) = { Text("‹") }

    internal val nextNoteButton: @Composable (RowScope.() -> Unit) = { Text("›") }

}
