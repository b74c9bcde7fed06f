/*
 * Runs a loop that never exits on its own and ends only when its coroutine is cancelled, for
 * example while suspended in delay. Each pass reads owner, rows and folders from NoteWidgetCache
 * on Dispatchers.IO. It then writes them, along with attachments, into the Compose states that the
 * screen observes.
 */
package com.norredex.app.widgets

import androidx.compose.runtime.MutableState
import com.norredex.app.data.NoteDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Reloads the cached widget data into the screen state every three seconds.
class NoteWidgetRefreshLoop(
    private val activity: NoteWidgetConfigureActivity,
    private val cacheOwner: MutableState<String>,
    private val notes: MutableState<List<NoteDto>>,
    private val folders: MutableState<List<String>>,
    private val attachments: MutableState<Set<String>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            withContext(Dispatchers.IO) {
                Triple(
                    NoteWidgetCache.owner(activity),
                    NoteWidgetCache.rows(activity),
                    NoteWidgetCache.folders(activity)
                )
            }.let { (owner, rows, folderList) ->
                cacheOwner.value = owner
                notes.value = rows
                folders.value = folderList
                // Attachments is read after withContext returns, so it runs on the caller's
                // dispatcher and not on Dispatchers.IO.
                attachments.value = NoteWidgetCache.attachments(activity)
            }
            delay(3000)
        }
    }
}
