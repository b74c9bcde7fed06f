package com.norredex.app.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once, when the object initialises, so every caller shares one lambda instance.
 * RowScope-receiver ones fit Material3 button content slots.
 */
internal object ComposableSingletonsNoteWidgetConfigureActivityKt {

    internal val `lambda$_761967837`: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val `lambda$806058477`: @Composable (RowScope.() -> Unit) = { Text("위젯 적용") }

    internal val `lambda$_721365167`: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val `lambda$2134118616`: @Composable () -> Unit = { Text("폴더 선택") }

    internal val `lambda$1608824506`: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val `lambda$1244637825`: @Composable () -> Unit = { Text("메모 선택") }

    internal val `lambda$_590307239`: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val `lambda$_954493920`: @Composable () -> Unit = { Text("목록 순서") }

    /**
     * U+2039 and U+203A are single angle quotation marks, drawn as ‹ and ›.
     */
    internal val `lambda$_43690912`: @Composable (RowScope.() -> Unit) = { Text("‹") }

    internal val `lambda$1765749449`: @Composable (RowScope.() -> Unit) = { Text("›") }

}
