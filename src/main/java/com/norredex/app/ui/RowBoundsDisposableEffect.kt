/*
 * Removes the row's entry, keyed by its id, from the shared row-bounds map when the effect is
 * disposed.
 */
package com.norredex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

import com.norredex.app.data.WorkRow

class RowBoundsDisposableEffect(private val rowBounds: MutableMap<String, Rect>, private val row: WorkRow) : DisposableEffectResult {
    override fun dispose() { rowBounds.remove(row.id) }
}
