/*
 * On disposal, removes one control's bounds from the shared map by its token, so stale rectangles
 * stop keeping the keyboard open.
 */
package com.norredex.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoteKeyboardControlDisposable(
    private val inputs: NoteInputBounds?,
    private val token: Any
) : DisposableEffectResult {
    override fun dispose() {
        inputs?.controls?.remove(token)
    }
}
