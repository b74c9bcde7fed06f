/*
 * Turns copied spreadsheet data into a grid of cell texts and cell styles. When the HTML holds a
 * table, decode parses it with Jsoup, collects the stylesheet rules, then walks the rows and
 * places each cell into a 64-column grid while honouring colspan and rowspan. Each cell's look
 * comes from styleOf, which resolves an element's style on top of its parent's and caches the
 * result per element. Without a table, only the tab-separated text is parsed. Size limits throw
 * IllegalArgumentException carrying a message.
 */
package com.norredex.app.ui

import android.graphics.Color
import com.norredex.app.data.WorkCellStyle
import java.util.IdentityHashMap
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object WorkClipboardFormat {
    /**
     * Needs whitespace or ">" after "<table", so "<tablex" does not count as a table.
     */
    private val tableTag = Regex("<table[\\s>]", RegexOption.IGNORE_CASE)
    /**
     * Root of style inheritance, since styleOf returns it for a null parent, and the style given
     * to grid slots no cell covers.
     */
    private val defaults = WorkCellStyle("#ffffff", "#000000", 400, fontStyle = "normal", textDecoration = "none")

    fun decode(text: String, html: String? = null): WorkClipboardTable {
        if (html == null || !tableTag.containsMatchIn(html)) return WorkClipboardTable(parseWorkClipboard(text))
        // Checked before Jsoup.parse, so oversized HTML is never parsed.
        if (html.length > 12_000_000) throw IllegalArgumentException("복사한 표가 너무 큽니다. 셀 범위를 나누어 붙여넣어 주세요.")
        val document = Jsoup.parse(html)
        // Takes the first table in document order; rows of tables nested inside it are filtered
        // out below.
        val table = document.selectFirst("table") ?: return WorkClipboardTable(parseWorkClipboard(text))
        // Stylesheet rules; the score orders them by specificity, then by source order.
        val rules = buildList {
            document.select("style").forEach { styleTag ->
                val css = styleTag.data().replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "")
                    .replace("<!--", "").replace("-->", "")
                // Matches "selectors { body }" pairs whose body holds no braces; selectors
                // starting with '@' are dropped on the next line.
                Regex("([^{}]+)\\{([^{}]*)}").findAll(css).forEach { match ->
                    val declarations = declarations(match.groupValues[2])
                    match.groupValues[1].split(',').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith('@') && it.length < 500 }.forEach { selector ->
                        if (size >= 5_000) throw IllegalArgumentException("복사한 표의 서식이 너무 많습니다. 범위를 나누어 붙여넣어 주세요.")
                        // The score is specificity times 10,000 plus the rule's index, so at equal
                        // specificity a later rule wins; the 5,000-rule cap keeps the index below
                        // 10,000. For example, "td.x" as rule 3 has specificity 1,001 and score
                        // 10,010,003. A rule is simple when its selector is only an optional tag
                        // or "*" followed by classes, like "td.x", and not "tr td".
                        add(Rule(selector, specificity(selector) * 10_000 + size, declarations, selector.matches(Regex("""(?:\*|[a-z][\w-]*)?(?:\.[\w-]+)*""", RegexOption.IGNORE_CASE))))
                    }
                }
            }
        }
        // Runs after the style tags are read, so their CSS never ends up in cell text.
        document.select("script,iframe,object,embed,link,img,video,audio,style").remove()
        val simpleRules = rules.filter { it.simple }
        val complexRules = rules.filter { !it.simple }
        val selectorCache = mutableMapOf<String, List<Rule>>()
        val styleCache = IdentityHashMap<Element, WorkCellStyle>()
        val colorCache = mutableMapOf<String, String?>()
        // Keeps only rows whose nearest table is this one, so rows of nested tables are skipped.
        val rows = table.select("tr").filter { it.closest("table") == table }
        if (rows.size > 5_001) throw IllegalArgumentException("5,000개 행 이내로 붙여넣어 주세요.")
        val cells = mutableListOf<MutableList<String>>()
        val styles = mutableListOf<MutableList<WorkCellStyle?>>()
        var columns = 0
        rows.forEachIndexed { rowIndex, row ->
            ensureRow(cells, styles, rowIndex)
            // Only direct td/th children count as cells.
            val nodes = row.children().filter { it.normalName() in listOf("td", "th") }
            var cursor = 0
            nodes.forEach { cell ->
                // Skip slots already taken by a rowspan from an earlier row.
                while (cursor < 64 && styles[rowIndex][cursor] != null) cursor++
                val span = (cell.attr("colspan").toIntOrNull() ?: 1).coerceAtLeast(1)
                val rowSpan = (cell.attr("rowspan").toIntOrNull() ?: 1).coerceAtLeast(1)
                // Example: with the cursor at 62, a colspan of 3 reaches 65 and throws.
                if (cursor + span > 64 || rowIndex + rowSpan > 5_001) throw IllegalArgumentException("64개 열·5,000개 행 이내로 붙여넣어 주세요.")
                val style = styleOf(styleCache, selectorCache, complexRules, simpleRules, colorCache, cell)
                // Text styling comes from the first element holding non-blank text. For <td><p
                // style="text-align:center"><b>x</b></p></td> that is the <b>, which inherits the
                // centring from the <p>. The background still comes from the cell itself.
                val paragraphStyle = styleOf(styleCache, selectorCache, complexRules, simpleRules, colorCache, cell.firstTextElement() ?: cell)
                // A cell with an x:num attribute and no explicit alignment is right-aligned.
                val alignment = paragraphStyle.textAlign ?: if (cell.hasAttr("x:num")) "right" else "left"
                val cellStyle = paragraphStyle.copy(backgroundColor = style.backgroundColor, textAlign = alignment)
                val text = cell.cellText()
                if (text.length > 10_000) throw IllegalArgumentException("셀 하나의 내용은 10,000자 이내로 붙여넣어 주세요.")
                // Spanned slots get empty text but the same style. Their non-null style marks them
                // as taken, so the cursor in later rows skips them.
                repeat(rowSpan) { rowOffset ->
                    ensureRow(cells, styles, rowIndex + rowOffset)
                    repeat(span) { columnOffset ->
                        cells[rowIndex + rowOffset][cursor + columnOffset] = if (rowOffset == 0 && columnOffset == 0) text else ""
                        styles[rowIndex + rowOffset][cursor + columnOffset] = cellStyle
                    }
                }
                columns = maxOf(columns, cursor + span)
                cursor += span
            }
        }
        if (cells.isEmpty() || columns <= 0) throw IllegalArgumentException("붙여넣을 셀을 먼저 복사해 주세요.")
        // Plain text replaces the HTML texts only when its shape matches the grid. For example, a
        // 3×4 HTML grid with text giving 3 rows of 4 keeps the text cells and the HTML styles.
        val fallback = text.takeIf { it.isNotEmpty() }?.let(::parseWorkClipboard)
        val normalizedCells = if (fallback?.size == cells.size && fallback.firstOrNull()?.size == columns) fallback else cells.map { row -> row.take(columns) }
        // Slots that no cell filled get the default style.
        return WorkClipboardTable(normalizedCells, styles.map { row -> row.take(columns).map { it ?: defaults } })
    }

    private data class Declaration(val value: String, val important: Boolean)
    private data class Rule(val selector: String, val score: Long, val declarations: Map<String, Declaration>, val simple: Boolean)

    /**
     * Parses "key: value; ..." text. A later declaration replaces an earlier one unless only the
     * earlier one is !important. Parts with no colon, or one in first place, are skipped.
     */
    private fun declarations(css: String): Map<String, Declaration> = buildMap {
        css.split(';').forEach { part ->
            val separator = part.indexOf(':')
            if (separator < 1) return@forEach
            val key = part.take(separator).trim().lowercase(Locale.ROOT)
            var value = part.drop(separator + 1).trim()
            val important = value.endsWith("!important", ignoreCase = true)
            value = value.replace(Regex("""\s*!important\s*$""", RegexOption.IGNORE_CASE), "").trim()
            // The whole "background" value is kept as a color; if it is not a color, cssColor
            // later yields null.
            val normalizedKey = if (key == "background") "background-color" else key
            if (get(normalizedKey)?.important != true || important) put(normalizedKey, Declaration(value, important))
            // Expand the "font" shorthand into its size, family, weight and style parts.
            if (key == "font") Regex("""^(.*?)\s*([\d.]+(?:px|pt|em|rem|%))(?:\s*/\s*[^ ]+)?\s+(.+)$""", RegexOption.IGNORE_CASE).matchEntire(value)?.let { match ->
                val tokens = match.groupValues[1].trim().lowercase(Locale.ROOT).split(Regex("""\s+"""))
                val weight = tokens.firstOrNull { it in listOf("bold", "bolder", "lighter") || it.toIntOrNull() in 100..900 } ?: "400"
                val styleValue = tokens.firstOrNull { it == "italic" || it == "oblique" } ?: "normal"
                listOf("font-size" to match.groupValues[2], "font-family" to match.groupValues[3], "font-weight" to weight, "font-style" to styleValue).forEach { (fontKey, fontValue) ->
                    if (get(fontKey)?.important != true || important) put(fontKey, Declaration(fontValue, important))
                }
            }
        }
    }

    /**
     * Counts ids at 1,000,000 each, classes, attribute selectors and pseudo-classes at 1,000 each,
     * and type names at 1 each. For example, "table td.x" scores 1,002.
     */
    private fun specificity(selector: String): Long = Regex("#[\\w-]+").findAll(selector).count() * 1_000_000L +
        Regex("""\.[\w-]+|\[[^]]*]|:(?!:)[\w-]+""").findAll(selector).count() * 1_000L +
        Regex("""(?:^|[\s>+~,(])[a-z][\w-]*""", RegexOption.IGNORE_CASE).findAll(selector).count()

    /**
     * Turns a CSS color into lowercase "#rrggbb" or "#rrggbbaa", or null if it cannot be read.
     */
    private fun cssColor(value: String): String? {
        val color = value.trim().lowercase(Locale.ROOT)
        if (color.length > 100) return null
        if (Regex("#[0-9a-f]{6}([0-9a-f]{2})?").matches(color)) return color
        // Short hex digits are doubled, so "#abc" becomes "#aabbcc" and "#abcd" becomes
        // "#aabbccdd".
        Regex("#[0-9a-f]{3}([0-9a-f])?").matchEntire(color)?.let { return "#" + it.groupValues[0].drop(1).map { char -> "$char$char" }.joinToString("") }
        // Alpha 00 makes styleOf drop this background so the parent's shows through.
        if (color == "transparent") return "#00000000"
        if (color in listOf("windowtext", "canvastext", "auto")) return "#000000"
        if (color in listOf("window", "canvas")) return "#ffffff"
        Regex("""rgba?\(([^)]*)\)""").matchEntire(color)?.let { match ->
            val parts = match.groupValues[1].trim().split(Regex("[,/\\s]+"))
            if (parts.size !in 3..4) return null
            val components = parts.mapIndexed { index, part ->
                val number = part.removeSuffix("%").toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
                // Percentages scale by 2.55 and the fourth (alpha) part by 255. For example,
                // rgba(255, 0, 0, 0.5) gives alpha 128 and "#ff000080".
                val scale = if (part.endsWith('%')) 2.55 else if (index == 3) 255.0 else 1.0
                Math.rint(number * scale).toInt().coerceIn(0, 255)
            }
            return "#" + components.joinToString("") { it.toString(16).padStart(2, '0') }
        }
        // Named colors go through Color.parseColor with the alpha byte masked off; a parse failure
        // yields null.
        return runCatching { "#" + (Color.parseColor(color).toLong() and 0xffffffL).toString(16).padStart(6, '0') }.getOrNull()
    }

    /**
     * Converts a size to pixels against the parent's size, clamped to 6..200. For example, 12pt is
     * 16 and 150% of 14 is 21. Keywords such as "small" give null, so the parent's size is kept.
     */
    private fun fontSize(value: String?, parent: Double): Double? {
        val match = Regex("""([\d.]+)(px|pt|em|rem|%)?""", RegexOption.IGNORE_CASE).matchEntire(value.orEmpty()) ?: return null
        val number = match.groupValues[1].toDoubleOrNull() ?: return null
        val factor = when (match.groupValues[2].lowercase(Locale.ROOT)) {
            "%" -> parent / 100.0
            "em" -> parent
            "rem" -> 16.0
            "pt" -> 4.0 / 3.0
            else -> 1.0
        }
        return (number * factor).takeIf(Double::isFinite)?.coerceIn(6.0, 200.0)
    }

    /**
     * Depth-first search for the first non-blank text node; returns the element that holds it.
     */
    private fun Node.firstTextElement(): Element? {
        if (this is TextNode && wholeText.isNotBlank()) return parent()
        childNodes().forEach { node -> node.firstTextElement()?.let { return it } }
        return null
    }

    /**
     * <br> becomes a line break and each div or p ends with one. Non-breaking spaces become spaces
     * and one trailing break is removed, so <p>a</p><p>b</p> gives "a\nb".
     */
    private fun Element.cellText(): String {
        fun append(node: Node, output: StringBuilder) {
            when (node) {
                is TextNode -> output.append(node.wholeText)
                is Element -> {
                    if (node.normalName() == "br") output.append('\n') else node.childNodes().forEach { append(it, output) }
                    if (node.normalName() in listOf("div", "p")) output.append('\n')
                }
            }
        }
        return buildString { childNodes().forEach { append(it, this) } }.replace('\u00a0', ' ').removeSuffix("\n")
    }

    /**
     * Each new row has 64 slots. A null style marks a slot still free for the cursor in decode.
     */
    private fun ensureRow(cells: MutableList<MutableList<String>>, styles: MutableList<MutableList<WorkCellStyle?>>, rowIndex: Int) {
        while (cells.size <= rowIndex) {
            cells.add(MutableList(64) { "" })
            styles.add(MutableList(64) { null })
        }
    }

    /**
     * Null results are cached too, so a value that cannot be read is parsed only once.
     */
    private fun colorOf(cache: MutableMap<String, String?>, value: String?): String? =
        value?.let { cache.getOrPut(it) { cssColor(it) } }

    /**
     * Resolves the parent first, up to defaults at the root, then lets this element's own
     * declarations override it. Weights: a stylesheet rule uses its score, inline style adds
     * 100,000,000,000, !important adds 1,000,000,000,000, and legacy attributes and tags use -1.
     */
    private fun styleOf(
        cache: IdentityHashMap<Element, WorkCellStyle>,
        selectorCache: MutableMap<String, List<Rule>>,
        complexRules: List<Rule>,
        simpleRules: List<Rule>,
        colorCache: MutableMap<String, String?>,
        node: Element?,
    ): WorkCellStyle {
        if (node == null) return defaults
        cache[node]?.let { return it }
        val parent = styleOf(cache, selectorCache, complexRules, simpleRules, colorCache, node.parent())
        val properties = mutableMapOf<String, Pair<String, Long>>()
        fun put(key: String, value: String, weight: Long) {
            // Blank values are ignored. With equal weights the later call wins.
            if (value.isNotBlank() && weight >= (properties[key]?.second ?: Long.MIN_VALUE)) properties[key] = value.trim() to weight
        }
        // !important declarations outrank everything else, inline styles outrank stylesheet rules.
        fun apply(values: Map<String, Declaration>, score: Long) = values.forEach { (key, value) ->
            put(key, value.value, (if (value.important) 1_000_000_000_000L else 0L) + score)
        }
        fun Element.matchesSafely(selector: String): Boolean = runCatching { `is`(selector) }.getOrDefault(false)
        // Simple selectors depend only on tag name and classes, so their matches are cached under
        // that key; class order does not matter because the classes are sorted.
        val selectorKey = "${node.normalName()}:${node.classNames().sorted().joinToString(".")}"
        val selectorRules = selectorCache.getOrPut(selectorKey) { simpleRules.filter { node.matchesSafely(it.selector) } }
        (selectorRules + complexRules).forEach { rule -> if (rule.simple || node.matchesSafely(rule.selector)) apply(rule.declarations, rule.score) }
        apply(declarations(node.attr("style")), 100_000_000_000L)
        // Legacy attributes and formatting tags only fill in what no style sets.
        listOf("bgcolor" to "background-color", "color" to "color", "face" to "font-family", "align" to "text-align").forEach { (name, key) -> put(key, node.attr(name), -1L) }
        // These tags give their default look at the same low weight, so any style declaration
        // overrides them.
        when (node.normalName()) {
            "b", "strong" -> put("font-weight", "700", -1L)
            "th" -> put("font-weight", "700", -1L)
            "strike", "s", "del" -> put("text-decoration", "line-through", -1L)
            "u" -> put("text-decoration", "underline", -1L)
            "i", "em" -> put("font-style", "italic", -1L)
        }
        // A fully transparent 8-digit color is treated as unset.
        val backgroundColor = colorOf(colorCache, properties["background-color"]?.first)?.takeUnless { it.length == 9 && it.endsWith("00") }
        val weightKeyword = properties["font-weight"]?.first?.lowercase(Locale.ROOT)
        // "bolder" and "lighter" move 300 from the parent's weight, capped to 100..900; for
        // example, bolder on 700 gives 900. Numbers outside that range fall back to the parent.
        val fontWeight = when (weightKeyword) { "normal" -> 400; "bold" -> 700; "bolder" -> ((parent.fontWeight ?: 400) + 300).coerceAtMost(900); "lighter" -> ((parent.fontWeight ?: 400) - 300).coerceAtLeast(100); else -> weightKeyword?.toIntOrNull()?.takeIf { it in 100..900 } }
        // text-decoration-line is preferred over the shorthand.
        val decorationValue = properties["text-decoration-line"]?.first ?: properties["text-decoration"]?.first
        // Any property this element does not set keeps the parent's value. This is how background,
        // color and font pass down to the inner text elements.
        val style = parent.copy(
            backgroundColor = backgroundColor ?: parent.backgroundColor,
            color = colorOf(colorCache, properties["color"]?.first) ?: parent.color,
            fontWeight = fontWeight ?: parent.fontWeight,
            fontSize = fontSize(properties["font-size"]?.first, parent.fontSize ?: 14.0) ?: parent.fontSize,
            fontFamily = properties["font-family"]?.first?.takeIf { it.length <= 200 && !it.contains(Regex("""[;{}<>\\]|url\s*\(""", RegexOption.IGNORE_CASE)) } ?: parent.fontFamily,
            fontStyle = properties["font-style"]?.first?.takeIf { it in listOf("normal", "italic", "oblique") } ?: parent.fontStyle,
            textDecoration = decorationValue?.let { value ->
                listOf("underline", "line-through").filter { value.contains(it) }.joinToString(" ").ifEmpty { "none" }
            } ?: parent.textDecoration,
            textAlign = properties["text-align"]?.first?.takeIf { it in listOf("left", "center", "right", "justify", "start", "end") } ?: parent.textAlign,
        )
        // Cached per element identity, so ancestors shared by many cells are resolved once.
        cache[node] = style
        return style
    }
}

// Plain clipboard text as Excel writes it: tabs between cells, line breaks between rows, and quotes
// around a cell that holds either. Short rows are padded to the widest one.
private fun parseWorkClipboard(text: String): List<List<String>> {
    val rows = parseDelimited(text, '\t')
    val width = rows.maxOfOrNull { it.size } ?: 0
    // Example: rows of widths 3 and 1 give a second row padded with two empty strings.
    return rows.map { it + List(width - it.size) { "" } }
}
