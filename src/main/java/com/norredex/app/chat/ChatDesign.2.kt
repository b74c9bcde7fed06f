package com.norredex.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Row content that draws nothing.
internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
