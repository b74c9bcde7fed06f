/*
 * Key function that returns null for every item, whatever it is.
 */
package com.norredex.app.chat

object ChatRoomListItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
