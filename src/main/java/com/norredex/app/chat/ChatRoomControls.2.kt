package com.norredex.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norredex.app.ui.NoteGlyph
import com.norredex.app.ui.NoteIcon

// Fixed button labels and dialog texts used by the chat room controls.
internal val renameButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uc774\ub984 \ubc14\uafb8\uae30")
}

/**
 * Held in a top-level val, so one lambda instance is reused across recompositions.
 */
internal val roomSettingsButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uc774 \ub300\ud654 \uc124\uc815")
}

internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uc0ad\uc81c")
}

internal val displayNameLabel: @Composable () -> Unit = {
    Text("\ub0b4 \ub300\ud654 \ubaa9\ub85d\uc5d0 \ud45c\uc2dc\ud560 \uc774\ub984")
}

internal val displayNameSupportingText: @Composable () -> Unit = {
    Text("\ube44\uc6b0\uba74 \uae30\ubcf8 \uc774\ub984\uc73c\ub85c \ub3cc\uc544\uac11\ub2c8\ub2e4.")
}

internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text("\ub2eb\uae30")
}

internal val unpinNoticeButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uacf5\uc9c0 \ud574\uc81c")
}

internal val noticeDialogTitle: @Composable () -> Unit = {
    Text("\ub300\ud654 \uacf5\uc9c0")
}

internal val reloadConnectionButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uc5f0\uacb0 \uc815\ubcf4 \ub2e4\uc2dc \ubd88\ub7ec\uc624\uae30")
}

/**
 * Icon, 6dp gap, then label, laid out left to right by the button's Row, so the text starts 24dp
 * (18 + 6) after the content's start.
 */
internal val manageConnectionsButtonContent: @Composable RowScope.() -> Unit = {
    NoteIcon(NoteGlyph.Settings, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("\uae30\uae30\u00b7\uc571 \uc5f0\uacb0 \uad00\ub9ac")
}
