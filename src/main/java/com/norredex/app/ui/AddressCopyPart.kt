package com.norredex.app.ui

/**
 * Only kind, rank and value can change after construction; group, index and key stay fixed.
 */
private data class AddressCopyPart(
    var kind: String,
    var rank: Int,
    val group: String,
    val index: Int,
    var value: String,
    val key: String,
)
