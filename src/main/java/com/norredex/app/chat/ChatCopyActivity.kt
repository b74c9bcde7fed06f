/*
 * Runs the notification copy only on a fresh launch, not on recreation, and finishes even if
 * copying throws.
 */
package com.norredex.app.chat

import android.app.Activity
import android.os.Bundle

class ChatCopyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            if (savedInstanceState == null) {
                ChatCopyActions.copyNotification(this, intent)
            }
        } finally {
            finish()
        }
    }
}
