/*
 * Drops this column's rectangle from the shared columnBounds map when the effect that owns it is
 * disposed.
 */
package com.norredex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

import com.norredex.app.data.WorkColumn

class ColumnBoundsDisposable(
    private val columnBounds: MutableMap<String, Rect>,
    private val column: WorkColumn,
) : DisposableEffectResult {
    override fun dispose() {
        // Only the entry for column.key is removed, and other columns stay.
        columnBounds.remove(column.key)
    }
}
