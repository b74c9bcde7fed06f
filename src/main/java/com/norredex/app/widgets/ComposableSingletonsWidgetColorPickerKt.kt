package com.norredex.app.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and shared. Three take a RowScope receiver to fit button content; the
 * last takes none.
 */
internal object ComposableSingletonsWidgetColorPickerKt {

    internal val `lambda$_1869805160`: @Composable (RowScope.() -> Unit) = { Text("투명") }

    internal val `lambda$_1597075313`: @Composable (RowScope.() -> Unit) = { Text("적용") }

    internal val `lambda$_1265402890`: @Composable (RowScope.() -> Unit) = { Text("취소") }

    internal val `lambda$2063770363`: @Composable () -> Unit = { Text("배경 색상") }

}
