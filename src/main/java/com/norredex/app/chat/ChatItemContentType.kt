package com.norredex.app.chat

// 모든 항목의 content type은 null이다.
class ChatItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, even though null is always returned.
        items[index]
        return null
    }
}
