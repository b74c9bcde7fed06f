package com.norredex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

// Shifts the content left by the current horizontal scroll position.
internal class HorizontalOffsetProvider(
    private val horizontal: ScrollState
) : (Density) -> IntOffset {
    /**
     * Density is unused because the scroll value is already in pixels. The vertical offset stays
     * zero.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(-horizontal.value, 0)
}
