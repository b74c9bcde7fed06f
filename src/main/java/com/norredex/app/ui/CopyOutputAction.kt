/*
 * Sends the first element of output to onCopy under a fixed label string.
 */
package com.norredex.app.ui

internal class CopyOutputAction(
    private val onCopy: (String, String) -> Unit,
    private val output: Pair<String, String>,
) : () -> Unit {
    override fun invoke() {
        onCopy("성공/실패", output.first)
    }
}
