/*
 * Positions popups centered horizontally at the window's top edge, ignoring the anchor and the
 * layout direction.
 */
package com.norredex.app.chat

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal object ChatBannerPosition : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: window 1080, popup 600 gives x 240; a popup wider than the window gets x 0,
        // never negative.
        return IntOffset((windowSize.width - popupContentSize.width).coerceAtLeast(0) / 2, 0)
    }
}
