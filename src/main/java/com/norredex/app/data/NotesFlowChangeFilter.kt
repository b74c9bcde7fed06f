/*
 * Configures a realtime change filter with the table name and an optional row filter.
 */
package com.norredex.app.data

import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.realtime.PostgresChangeFilter

class NotesFlowChangeFilter(val table: String, val filter: FilterOperation?) : (PostgresChangeFilter) -> Unit {
    override fun invoke(changeFilter: PostgresChangeFilter) {
        changeFilter.table = table
        // A null filter leaves changes to every row of the table unfiltered.
        if (filter != null) {
            changeFilter.filter(filter)
        }
    }
}
