package com.norredex.app.ui

import android.graphics.Bitmap
import com.norredex.app.util.XlsxReader

/**
 * Defaults mean still loading, with no bitmap, workbook or error yet.
 */
private data class AttachmentPreview(
    val bitmap: Bitmap? = null,
    val workbook: XlsxReader.Workbook? = null,
    val error: String = "",
    val loading: Boolean = true
)
