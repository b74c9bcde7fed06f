/*
 * Animates the tree list to its first item, suspending until the scroll ends.
 */
package com.norredex.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollTreeToTop(treeListState: LazyListState) = treeListState.animateScrollToItem(0)
