/*
 * Feeds a home-screen widget's list from snapshots loaded through NoteWidgetCache for one widget
 * id. The factory loads a snapshot when built and reloads it on creation and on each data-set
 * change, so count, views and ids all read the same snapshot.
 */
package com.norredex.app.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

class NoteWidgetCollectionService : RemoteViewsService() {
    /**
     * A missing widget id extra falls back to 0.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Factory(
        context = applicationContext,
        id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
    )

    private class Factory(
        val context: Context,
        val id: Int
    ) : RemoteViewsFactory {
        private var snapshot = NoteWidgetCache.snapshot(context, id)
        private var items = snapshot.items

        override fun onCreate() { onDataSetChanged() }

        override fun onDataSetChanged() {
            snapshot = NoteWidgetCache.snapshot(context, id)
            items = snapshot.items
        }

        override fun onDestroy() { items = emptyList() }
        // Items are only shown while the snapshot belongs to the current owner
        override fun getCount(): Int = if (snapshot.settings.owner == NoteWidgetCache.owner(context)) items.size else 0
        // Positions outside the list yield null instead of throwing.
        override fun getViewAt(position: Int): RemoteViews? = items.getOrNull(position)?.let { NoteWidgetCache.itemView(context, snapshot, it) }
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount(): Int = 1
        // Without an item at the position, the position itself serves as id, so position 3 gives
        // 3.
        override fun getItemId(position: Int): Long = items.getOrNull(position)?.stableId ?: position.toLong()
        override fun hasStableIds(): Boolean = true
    }
}
