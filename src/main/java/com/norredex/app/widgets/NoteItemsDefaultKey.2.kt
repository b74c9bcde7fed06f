package com.norredex.app.widgets

internal object NoteItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every note; the argument is never read.
     */
    override fun invoke(item: Any?): Nothing? = null
}
