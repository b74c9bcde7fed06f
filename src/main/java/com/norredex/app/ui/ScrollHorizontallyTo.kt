/*
 * Scrolls to the given offset after truncating its fraction toward zero.
 */
package com.norredex.app.ui

import androidx.compose.foundation.ScrollState

private suspend fun scrollHorizontallyTo(
    horizontal: ScrollState,
    offset: Float,
) {
    horizontal.scrollTo(offset.toInt())
}
