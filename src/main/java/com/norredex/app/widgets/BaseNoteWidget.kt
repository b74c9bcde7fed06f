package com.norredex.app.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Base of the six note widget receivers. NoteWidgetCache draws every kind by its receiver class,
 * so this only renders on update and on resize, and drops a removed widget's settings.
 */
abstract class BaseNoteWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id -> NoteWidgetCache.render(context, appWidgetManager, id) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        NoteWidgetCache.render(context, appWidgetManager, appWidgetId)
    }

    /**
     * Removes the "name:id" keys NoteWidgetSettings.save writes, and the legacy "color:id".
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val editor = context.getSharedPreferences("note-widgets", Context.MODE_PRIVATE).edit()
        appWidgetIds.forEach { id ->
            listOf("owner", "folder", "note", "background", "foreground", "transparency", "fontSize", "children", "sort", "color")
                .forEach { name -> editor.remove("$name:$id") }
        }
        editor.apply()
    }
}
