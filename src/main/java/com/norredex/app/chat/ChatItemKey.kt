package com.norredex.app.chat

// 인덱스와 해당 항목으로 주어진 key 람다를 호출한다.
class ChatItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws for an index outside items. The key receives both the index and its item.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
