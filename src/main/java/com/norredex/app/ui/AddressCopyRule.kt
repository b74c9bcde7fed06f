package com.norredex.app.ui

/**
 * Equal when kind, rank and aliases all match; aliases is one string.
 */
private data class AddressCopyRule(
    val kind: String,
    val rank: Int,
    val aliases: String,
)
