/*
 * Reads the primary key property by reflection and returns it as text.
 */
package com.norredex.app.data

import kotlin.reflect.KProperty1

private class PrimaryKeyString(
    private val primaryKey: KProperty1<Any, *>,
) : (Any) -> String {
    /**
     * A null key value becomes the string "null".
     */
    override fun invoke(value: Any): String = primaryKey.get(value).toString()
}
