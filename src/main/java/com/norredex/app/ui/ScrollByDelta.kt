/*
 * Shifts scrollable content by a raw pixel delta inside a scroll block.
 */
package com.norredex.app.ui

import androidx.compose.foundation.gestures.ScrollScope

internal suspend fun ScrollScope.scrollByDelta(delta: Float) {
    scrollBy(delta)
}
