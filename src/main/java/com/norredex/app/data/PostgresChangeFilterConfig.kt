/*
 * Configures a realtime change filter by setting its target table and, when one is given, applying
 * a single filter operation.
 */
package com.norredex.app.data

import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.realtime.PostgresChangeFilter

private class PostgresChangeFilterConfig(
    private val table: String,
    private val filter: FilterOperation?,
) : (PostgresChangeFilter) -> Unit {
    override fun invoke(postgresChangeFilter: PostgresChangeFilter) {
        postgresChangeFilter.table = table
        // With a null filter, only the table is set and no filter call is made.
        filter?.let { postgresChangeFilter.filter(it) }
    }
}
