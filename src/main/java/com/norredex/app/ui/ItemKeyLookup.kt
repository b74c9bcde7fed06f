/*
 * Turns an (index, row) key function into an index-only lookup for list item keys. An index
 * outside items throws.
 */
package com.norredex.app.ui

import com.norredex.app.data.WorkRow

class ItemKeyLookup(
    private val key: (Int, WorkRow) -> String,
    private val items: List<WorkRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
