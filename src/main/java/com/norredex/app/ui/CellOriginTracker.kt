/*
 * Layout callback for one grid cell that publishes the cell's root-relative origin to shared state
 * and its root bounds to a shared map under the cell's key.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInRoot

internal class CellOriginTracker(
    private val dragBounds: MutableMap<Pair<String, String>, Rect>,
    private val key: Pair<String, String>,
    private val cellOriginState: MutableState<Offset>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        cellOriginState.value = coords.positionInRoot()
        // Overwrites any earlier entry for this key, so the map holds only the latest bounds.
        dragBounds[key] = coords.boundsInRoot()
    }
}
