/*
 * Click action that passes a fixed label and the second element of the output pair to onCopy.
 */
package com.norredex.app.ui

internal class CopyCauseAction(
    private val onCopy: (String, String) -> Unit,
    private val output: Pair<String, String>
) : () -> Unit {
    override fun invoke() {
        onCopy("원인", output.second)
    }
}
