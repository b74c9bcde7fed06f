/*
 * Key function that ignores its item and always returns null.
 */
package com.norredex.app.widgets

internal object StringItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
