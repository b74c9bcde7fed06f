/*
 * Maps an index to key(items[index]), so item-based key functions serve index-based callers.
 */
package com.norredex.app.chat

class ChatRoomListItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
