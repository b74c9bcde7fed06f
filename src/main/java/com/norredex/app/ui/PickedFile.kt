package com.norredex.app.ui

/**
 * The generated equals compares the ByteArray by identity, not by contents.
 */
private data class PickedFile(val name: String, val mime: String, val bytes: ByteArray)
