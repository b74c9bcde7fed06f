package com.norredex.app.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and shared. Three take a RowScope receiver to fit button content; the
 * last takes none.
 */
internal object ComposableSingletonsWidgetColorPicker {

    internal val transparentButton: @Composable (RowScope.() -> Unit) = { Text("투명") }

    internal val applyButton: @Composable (RowScope.() -> Unit) = { Text("적용") }

    internal val cancelButton: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val backgroundColorTitle: @Composable () -> Unit = { Text("배경 색상") }

}
