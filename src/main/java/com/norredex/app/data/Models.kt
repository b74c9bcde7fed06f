package com.norredex.app.data

private fun pruneGroups(groups: List<WorkGroup>, validIds: Set<String>): List<WorkGroup> {
    val used = mutableSetOf<String>()
    val seen = mutableSetOf<String>()
    return groups.mapNotNull { group ->
        if (!seen.add(group.id)) return@mapNotNull null
        // Earlier groups claim members first, so each id ends up in at most one group.
        val members = group.members
            .filter { it in validIds && it !in used }
            .distinct()
        // Groups with no members left are dropped.
        if (members.isEmpty()) {
            null
        } else {
            used += members
            group.copy(
                label = group.label.take(80).ifBlank { "그룹" },
                members = members,
            )
        }
    }
}

fun WorkData.prunedGroups(): WorkData = copy(
    rowGroups = pruneGroups(rowGroups, rows.map { it.id }.toSet()),
    columnGroups = pruneGroups(columnGroups, columns.map { it.key }.toSet()),
)
