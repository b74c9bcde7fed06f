/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.norredex.app.ui

private val NullContentType = { _: Any? -> null }
