/*
 * Builds the copy text for a work-list cell whose column label names an address part, by merging
 * every address-like column of the same row into one ordered address string. workCellCopy finds
 * the clicked column's role through addressCopyRole, collects the row's other role-bearing columns
 * as AddressCopyPart objects and keeps those in one group. It then reorders the parts by rank,
 * rewrites some values in place and joins their words without repeating overlaps. When the label
 * has no role, the value is rejected by isRemoteAddress, or too few usable parts remain, the raw
 * cell value is returned unchanged as the second element.
 */
package com.norredex.app.ui

import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow
import java.util.Locale

private data class AddressCopyRole(val kind: String, val rank: Int, val group: String = "")

/**
 * kind, rank and value are mutable because workCellCopy reclassifies town parts and appends to
 * values after the parts are built; index is the column position, used to break rank ties.
 */
private data class AddressCopyPart(
    var kind: String,
    var rank: Int,
    val group: String,
    val index: Int,
    var value: String,
    val key: String,
)

private data class AddressCopyRule(val kind: String, val rank: Int, val aliases: String)

/**
 * Lookup order matters: the first matching rule wins, so of the three town rules only rank 30 can
 * be returned. Rank, not list position, sets output order, so detail (90) sorts after unit (83).
 */
private val addressCopyRules = listOf(
    AddressCopyRule("province", 10, "시도|시도명|광역시도|광역시도명|도|도명|광역시|특별시|특별자치시|특별자치도"),
    AddressCopyRule("city", 20, "시군구|시군구명|시군|시군명|시구|시|시명"),
    AddressCopyRule("county", 21, ""),
    AddressCopyRule("district", 22, "군구|구|구명|자치구"),
    AddressCopyRule("town", 30, ""),
    AddressCopyRule("town", 31, ""),
    AddressCopyRule("town", 32, ""),
    AddressCopyRule("village", 40, "리|리명|법정리|법정리명"),
    AddressCopyRule("base", 45, "주소|주소지|전체주소|기본주소|소재지|소재지주소|도로명주소|지번주소|주소1|기본주소1"),
    AddressCopyRule("street", 50, "도로명|도로명칭|도로"),
    AddressCopyRule("main", 60, "지번|번지|본번|본번지|건물번호|도로명번호"),
    AddressCopyRule("sub", 61, ""),
    AddressCopyRule("detail", 90, ""),
    AddressCopyRule("building", 80, ""),
    AddressCopyRule("block", 81, ""),
    AddressCopyRule("floor", 82, ""),
    AddressCopyRule("unit", 83, "호|호수|건물호|동호|동호수"),
)

private fun normalizeAddressLabel(value: String) = value.lowercase(Locale.ROOT).replace(Regex(""), "")

private fun addressCopyRole(label: String): AddressCopyRole? {
    /**
     * distinct drops the second form when both normalizations give the same text.
     */
    val normalized = arrayOf(normalizeAddressLabel(label), normalizeAddressLabel(label.replace(Regex(""), "")))
        .toList()
        .distinct()
    /**
     * Only the first form is tested, so a label such as 이메일주소 gets no role even though it ends
     * with the alias 주소.
     */
    if (Regex("(?:ip|mac|url|이메일|메일|홈페이지|웹사이트|사이트|웹)주소").containsMatchIn(normalized.first())) return null
    for (item in normalized) {
        // An exact alias match returns the rule's role with no group.
        addressCopyRules.firstOrNull { item in it.aliases.split(*charArrayOf()) }?.let {
            return AddressCopyRole(it.kind, it.rank)
        }
        for (rule in addressCopyRules) {
            for (alias in rule.aliases.split(*charArrayOf())) {
                if (item.endsWith(alias)) {
                    // The text before a matching alias is a group candidate; it is used only if it
                    // passes the ending checks on the next line.
                    val group = item.dropLast(alias.length)
                    if (group.endsWith("") || group.endsWith("")) return AddressCopyRole(rule.kind, rule.rank, group.takeIf { it !in listOf("", "") }.orEmpty())
                }
            }
        }
    }
    /**
     * In this fallback the whole normalized label becomes the group, not a prefix of it.
     */
    normalized.firstOrNull { it.endsWith("") || it.endsWith("") }?.let { return AddressCopyRole("base", 45, it) }
    return null
}

private fun isRemoteAddress(value: String) =
    Regex("", RegexOption.IGNORE_CASE).containsMatchIn(value) ||
        Regex("").matches(value) ||
        Regex("").matches(value) ||
        Regex("", RegexOption.IGNORE_CASE).matches(value)

fun workCellCopy(columns: List<WorkColumn>, row: WorkRow, key: String): Pair<String, String> {
    val column = columns.firstOrNull { it.key == key }
    val currentValue = row.values[key].orEmpty()
    val role = column?.let { addressCopyRole(it.label) }
    // A column key that is not in columns yields a null role, so the raw value is returned.
    if (role == null || isRemoteAddress(currentValue.trim())) return "" to currentValue
    val parts = columns.mapIndexedNotNull { index, col ->
        val colRole = addressCopyRole(col.label) ?: return@mapIndexedNotNull null
        val value = row.values[col.key].orEmpty().trim().replace(Regex(""), " ")
        if (value.isEmpty() || value.matches(Regex("")) || isRemoteAddress(value)) return@mapIndexedNotNull null
        AddressCopyPart(colRole.kind, colRole.rank, colRole.group, index, value, col.key)
    }
    val groups = parts.map { it.group }.filter { it.isNotEmpty() }.distinct()
    // With groups A and B and an ungrouped clicked column, singleOrNull gives null, so activeGroup
    // is empty and only ungrouped parts survive.
    val activeGroup = role.group.ifEmpty { groups.singleOrNull().orEmpty() }
    var usable = parts.filter { it.group.isEmpty() || it.group == activeGroup }
    // 형식이 맞는 읍면동 값은 건물 동으로 다룬다.
    usable.forEach { part ->
        if (part.kind == "town" && part.value.matches(Regex(""))) {
            // Rank 81 moves the part among the building parts when sorting.
            part.kind = "block"
            part.rank = 81
            if (part.value.matches(Regex(""))) part.value += ""
        }
    }
    val addressKinds = setOf("province", "city", "county", "district", "town", "village", "base", "street")
    if (usable.size < 2 || usable.none { it.kind in addressKinds && Regex("", RegexOption.IGNORE_CASE).containsMatchIn(it.value) }) {
        return "" to currentValue
    }
    val selectedBase = usable.filter { it.kind == "base" }
    if (selectedBase.size > 1) {
        // The clicked column's base part is preferred; otherwise the leftmost one is kept.
        // Identity comparison keeps exactly that instance.
        val preferred = selectedBase.firstOrNull { it.key == key } ?: selectedBase.first()
        usable = usable.filter { it.kind != "base" || it === preferred }
    }
    var sorted = usable.sortedWith(compareBy<AddressCopyPart> { it.rank }.thenBy { it.index })
    // Only the first matching main and sub pair is merged. For example, main 12 with sub 3 becomes
    // 12-3, while a sub made only of zeros is dropped without being appended.
    sorted.firstOrNull { it.kind == "main" && it.value.matches(Regex("")) }?.let { main ->
        sorted.firstOrNull { it.kind == "sub" && it.value.matches(Regex("")) }?.let { sub ->
            if (sub.value.any { it != '0' }) main.value += "-${sub.value}"
            sorted = sorted.filter { it !== sub }
        }
    }
    sorted.forEach { part ->
        if (part.value.matches(Regex(""))) {
            part.value += when (part.kind) { "unit" -> ""; "floor" -> ""; "block" -> ""; else -> "" }
        }
    }
    val namedParts = sorted.map { it.value.split(*charArrayOf()) }
    var result = mutableListOf<String>()
    // 앞 부분과 겹치는 단어는 한 번만 이어 붙인다.
    namedParts.forEach { part ->
        if (result.isNotEmpty() && part.size >= result.size && result.indices.all { index -> result[index] == part[index] }) {
            result = part.toMutableList()
            return@forEach
        }
        // A part that is a prefix of the merged words adds nothing.
        if (part.size <= result.size && part.indices.all { index -> part[index] == result[index] }) return@forEach
        val maxOverlap = minOf(result.size, part.size)
        // This finds the longest tail of result that equals the head of part: [A,B,C] followed by
        // [C,D] overlaps by 1 and gives [A,B,C,D].
        val overlap = (maxOverlap downTo 1).firstOrNull { count -> (0 until count).all { offset -> result[result.size - count + offset] == part[offset] } } ?: 0
        result.addAll(part.drop(overlap))
    }
    return "" to result.joinToString(" ")
}
