/*
 * A key function that ignores its argument and always returns null.
 */
package com.norredex.app.widgets

object FolderItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
