/*
 * Effect body for a DisposableEffect that sets up nothing on start and, when disposed on leaving
 * composition or on a key change, removes this cell's entry from the shared drag-bounds map.
 */
package com.norredex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.Rect

internal class DragBoundsDisposer(
    private val dragBounds: MutableMap<Pair<String, String>, Rect>,
    private val key: Pair<String, String>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
            override fun dispose() {
                dragBounds.remove(key)
            }
        }
}
