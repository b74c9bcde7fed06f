package com.norredex.app.ui

/**
 * Equal when kind, rank and group all match; group may be omitted.
 */
private data class AddressCopyRole(
    val kind: String,
    val rank: Int,
    val group: String = "",
)
