/*
 * Pairs copied cell text, by row then column, with optional per-cell styles.
 */
package com.norredex.app.ui

import com.norredex.app.data.WorkCellStyle

data class WorkClipboardTable(
    val rows: List<List<String>>,
    val styles: List<List<WorkCellStyle>>? = null
)
