/*
 * Reports zoom off through onZoom(false) when its effect is disposed.
 */
package com.norredex.app.ui

import androidx.compose.runtime.DisposableEffectResult

private class ZoomDisposable(private val onZoom: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() = onZoom(false)
}
