/*
 * Layout callback that records the horizontal extent of the measured node on every layout, writing
 * the left and right edges of its root bounds each to its own float state.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class DataViewportTracker(
    private val dataViewportLeftState: MutableFloatState,
    private val dataViewportRightState: MutableFloatState
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        dataViewportLeftState.floatValue = coords.boundsInRoot().left
        dataViewportRightState.floatValue = coords.boundsInRoot().right
    }
}
