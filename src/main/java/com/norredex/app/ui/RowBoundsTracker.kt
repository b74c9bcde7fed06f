/*
 * Layout callback that writes the node's root-relative origin to numberOriginState and its root
 * bounds into rowBounds under the row id.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInRoot
import com.norredex.app.data.WorkRow

internal class RowBoundsTracker(
    private val rowBounds: MutableMap<String, Rect>,
    private val row: WorkRow,
    private val numberOriginState: MutableState<Offset>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        numberOriginState.value = coords.positionInRoot()
        // Rows share the map by id, so the latest layout of a row replaces its earlier bounds.
        rowBounds[row.id] = coords.boundsInRoot()
    }
}
