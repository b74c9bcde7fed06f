/*
 * Holds a name and a list of kinds for the current device.
 */
package com.norredex.app.chat

/**
 * Without arguments, the name is empty and kinds holds only "app".
 */
data class CurrentDeviceIdentity(
    val name: String = "",
    val kinds: List<String> = listOf("app"),
)
