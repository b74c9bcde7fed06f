/*
 * Configures a Postgres change subscription by setting its table, and applying the filter
 * operation only when one was supplied.
 */
package com.norredex.app.data

import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.realtime.PostgresChangeFilter

internal class ProfileChangeFilter(
    private val table: String,
    private val filter: FilterOperation?,
) : (PostgresChangeFilter) -> Unit {
    override operator fun invoke(changeFilter: PostgresChangeFilter) {
        changeFilter.table = table
        if (filter != null) {
            changeFilter.filter(filter)
        }
    }
}
