package com.norredex.app.chat

import android.content.Context

/**
 * Suspend wrapper; failures from openWeb reach the caller uncaught.
 */
private suspend fun openDeviceWeb(context: Context, owner: String) {
    DeviceMessages.openWeb(context, owner)
}
