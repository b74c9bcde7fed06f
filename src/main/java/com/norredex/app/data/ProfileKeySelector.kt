/*
 * Derives a string key from an item by reading its primaryKey property.
 */
package com.norredex.app.data

import kotlin.reflect.KProperty1

internal class ProfileKeySelector(
    private val primaryKey: KProperty1<Any, *>,
) : (Any) -> String {
    /**
     * A null property value becomes the string "null".
     */
    override operator fun invoke(item: Any): String = primaryKey.get(item).toString()
}
