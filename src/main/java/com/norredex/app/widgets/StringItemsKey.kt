/*
 * Maps an index to its string and applies the given key function.
 */
package com.norredex.app.widgets

internal class StringItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
