/*
 * A key function that returns null for every item it is given.
 */
package com.norredex.app.widgets

object NoteItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
