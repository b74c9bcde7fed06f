/*
 * State of an attachment preview: an optional bitmap or workbook, a message and a loading flag.
 */
package com.norredex.app.ui

import android.graphics.Bitmap
import com.norredex.app.util.XlsxReader

/**
 * The default values describe a preview that is still loading and has nothing to show yet.
 */
internal data class AttachmentPreview(
    val bitmap: Bitmap? = null,
    val sheet: XlsxReader.Workbook? = null,
    val message: String = "",
    val loading: Boolean = true
)
