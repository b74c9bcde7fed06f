/*
 * Records the node's position in root coordinates into menuOriginState each time the layout
 * callback runs, so the value can be read when a menu is requested.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class MenuOriginCallback(
    private val menuOriginState: MutableState<Offset>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        menuOriginState.value = coordinates.positionInRoot()
    }

}
