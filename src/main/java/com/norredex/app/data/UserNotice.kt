package com.norredex.app.data

/**
 * Notice meant for the user.
 *
 * [retryAfterSeconds] is the delay before trying again. [estimated]
 * marks whether that delay is an estimate.
 */
data class UserNotice(
    val message: String,
    val retryAfterSeconds: Long = 0,
    val estimated: Boolean = false,
)
