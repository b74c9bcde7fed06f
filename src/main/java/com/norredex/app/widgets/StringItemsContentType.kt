/*
 * Turns an item-based content-type function into an index-based one over the string list.
 */
package com.norredex.app.widgets

internal class StringItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
