/*
 * Reports loss of cell focus by calling onCellFocus(false) when the effect is disposed.
 */
package com.norredex.app.ui

import androidx.compose.runtime.DisposableEffectResult

class CellFocusDisposable(
    private val onCellFocus: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onCellFocus(false)
    }
}
