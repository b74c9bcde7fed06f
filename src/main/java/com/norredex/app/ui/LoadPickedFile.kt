/*
 * Reads a user-picked file by delegating to the Context extension readPickedFile.
 */
package com.norredex.app.ui

import android.content.Context
import android.net.Uri

internal fun loadPickedFile(context: Context, uri: Uri) = context.readPickedFile(uri)
