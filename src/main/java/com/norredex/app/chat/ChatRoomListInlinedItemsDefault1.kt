package com.norredex.app.chat

/**
 * Returns null for every argument, whatever its type.
 */
object ChatRoomListInlinedItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
