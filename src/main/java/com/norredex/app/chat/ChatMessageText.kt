/*
 * Maps each chat message's kind to a brand logo and shows it as an icon. Renders message text
 * through a wrapped Android view whose copy callback reaches the current onCopy.
 */
package com.norredex.app.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView

import com.norredex.app.R

/**
 * Only "macroflow" gets its own logo; any other kind falls back to the norredex logo.
 */
internal fun chatBrandResource(message: ChatMessage): Int = when (message.messageKind) {
    "macroflow" -> R.drawable.macroflow_logo
    else -> R.drawable.norredex_logo
}

@Composable
internal fun ChatSourceIcon(message: ChatMessage, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(chatBrandResource(message)),
        contentDescription = if (message.messageKind == "macroflow") "MacroFlow 아이콘" else "do.note 노트 아이콘",
        modifier = modifier
    )
}

@Composable
internal fun ChatMessageText(
    message: ChatMessage,
    onCopy: (String) -> Unit
) {
    // The bound lambda reads the state when copy fires, so a newer onCopy is used without
    // rebinding.
    val currentOnCopy = rememberUpdatedState(onCopy)
    // The factory creates the view once, and update rebinds it to the current message.
    AndroidView(
        factory = { context -> ChatPopupTextView(context) },
        modifier = Modifier.fillMaxWidth(),
        update = { view -> view.bind(message) { text -> currentOnCopy.value(text) } }
    )
}
