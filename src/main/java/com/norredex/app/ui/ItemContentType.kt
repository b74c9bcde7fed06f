package com.norredex.app.ui

import com.norredex.app.data.WorkRow

class ItemContentType(
    private val items: List<WorkRow>,
) : (Int) -> Any? {
    /**
     * Indexing items first makes an out-of-range index throw instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        // Every row shares the same (null) content type.
        items[index]
        return null
    }
}
