/*
 * Effect body for a DisposableEffect that, when disposed on leaving composition or on a key
 * change, removes the row's entry, keyed by row id, from the shared row-bounds map.
 */
package com.norredex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.Rect
import com.norredex.app.data.WorkRow

private class RowBoundsDisposer(
    private val rowBounds: MutableMap<String, Rect>,
    private val row: WorkRow
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
            override fun dispose() {
                rowBounds.remove(row.id)
            }
        }
}
