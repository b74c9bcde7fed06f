/*
 * Reads an XLSX workbook from raw bytes into named sheets, each a rectangular grid of cell text.
 * read unzips the XML parts under xl/ into memory, then parses the shared-string table, the sheet
 * list from workbook.xml and the relationship map. It resolves each sheet's relationship id to a
 * zip path and parses that part's cells. Sheets whose relationship or part is missing are dropped.
 * Cells past the row or column limit are skipped, or in strict mode a non-blank one raises an
 * error.
 */
package com.norredex.app.util

import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Minimal XLSX reader without external dependencies.
 * Reads sheet names and cell values (shared strings, inline strings, booleans and raw values).
 */
object XlsxReader {
    /**
     * Default limits on zero-based row and column indexes; callers can override them in read.
     */
    private const val MAX_ROWS = 100
    private const val MAX_COLS = 30

    /**
     * The rows come from parseSheet, so every row in one sheet has the same length.
     */
    data class Sheet(
        val name: String,
        val rows: List<List<String>>,
    )

    data class Workbook(
        val sheets: List<Sheet>,
    )

    fun read(
        bytes: ByteArray,
        maxRows: Int = MAX_ROWS,
        maxCols: Int = MAX_COLS,
        strictLimits: Boolean = false,
    ): Workbook {
        val entries = unzip(bytes)
        /**
         * A missing part arrives as null and yields an empty list or map rather than an error.
         */
        val sharedStrings = parseSharedStrings(entries["xl/sharedStrings.xml"])
        val sheetRefs = parseSheetRefs(entries["xl/workbook.xml"])
        val relMap = parseWorkbookRels(entries["xl/_rels/workbook.xml.rels"])

        /**
         * Sheets keep the order of the sheet elements in workbook.xml.
         */
        val sheets = sheetRefs.mapNotNull { (name, rId) ->
            val target = relMap[rId] ?: return@mapNotNull null
            // Targets are relative to xl/ unless absolute. For example, "worksheets/sheet1.xml"
            // becomes "xl/worksheets/sheet1.xml", "/xl/worksheets/sheet1.xml" loses its slash, and
            // "../xl/worksheets/sheet1.xml" becomes "xl/xl/..." before the replace collapses it.
            val path = if (target.startsWith("/")) {
                target.removePrefix("/")
            } else {
                "xl/${target.removePrefix("../")}".replace("xl/xl/", "xl/")
            }
            val sheetBytes = entries[path] ?: return@mapNotNull null
            Sheet(name = name, rows = parseSheet(sheetBytes, sharedStrings, maxRows, maxCols, strictLimits))
        }
        return Workbook(sheets)
    }

    private fun unzip(bytes: ByteArray): Map<String, ByteArray> {
        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zipIn ->
            var entry: ZipEntry? = zipIn.nextEntry
            while (entry != null) {
                // && binds tighter than ||. The rels part ends in ".rels", not ".xml", so only the
                // second operand keeps it.
                if (!entry.isDirectory && entry.name.startsWith("xl/") && entry.name.endsWith(".xml") || entry.name == "xl/_rels/workbook.xml.rels") {
                    // readBytes stops at the end of the current entry, not the whole archive.
                    entries[entry.name] = zipIn.readBytes()
                }
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
        return entries
    }

    private fun document(xml: ByteArray?): Document? {
        if (xml == null) return null
        // Namespace awareness is needed for the getElementsByTagNameNS("*", ...) lookups. Each
        // feature is wrapped in runCatching, so a parser that rejects a feature name still builds
        // documents.
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        }
        return factory.newDocumentBuilder().parse(ByteArrayInputStream(xml))
    }

    private fun parseSharedStrings(xml: ByteArray?): List<String> {
        val doc = document(xml) ?: return emptyList()
        val result = mutableListOf<String>()
        // A shared-string index is the position of its si element in document order. Rich-text
        // runs inside one si are concatenated.
        val sis = doc.getElementsByTagNameNS("*", "si")
        for (i in 0 until sis.length) {
            val si = sis.item(i) as Element
            val ts = si.getElementsByTagNameNS("*", "t")
            val builder = StringBuilder()
            for (j in 0 until ts.length) {
                builder.append(ts.item(j).textContent ?: "")
            }
            result += builder.toString()
        }
        return result
    }

    private fun parseSheetRefs(xml: ByteArray?): List<Pair<String, String>> {
        val doc = document(xml) ?: return emptyList()
        val relNs = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        val sheets = doc.getElementsByTagNameNS("*", "sheet")
        return (0 until sheets.length).mapNotNull { index ->
            val sheet = sheets.item(index) as Element
            val name = sheet.getAttribute("name")
            // If the namespaced lookup returns an empty string, the literal "r:id" attribute is
            // tried instead.
            val id = sheet.getAttributeNS(relNs, "id").ifBlank { sheet.getAttribute("r:id") }
            if (name.isBlank() || id.isBlank()) null else name to id
        }
    }

    private fun parseWorkbookRels(xml: ByteArray?): Map<String, String> {
        val doc = document(xml) ?: return emptyMap()
        val rels = doc.getElementsByTagNameNS("*", "Relationship")
        val result = mutableMapOf<String, String>()
        for (i in 0 until rels.length) {
            val rel = rels.item(i) as Element
            val id = rel.getAttribute("Id")
            val target = rel.getAttribute("Target")
            if (id.isNotBlank() && target.isNotBlank()) result[id] = target
        }
        return result
    }

    private fun parseSheet(
        xml: ByteArray,
        shared: List<String>,
        maxRows: Int,
        maxCols: Int,
        strictLimits: Boolean,
    ): List<List<String>> {
        val doc = document(xml) ?: return emptyList()
        val cells = doc.getElementsByTagNameNS("*", "c")
        // This is a sparse map from row index to column index to text. Later cells with the same
        // reference overwrite earlier ones.
        val grid = mutableMapOf<Int, MutableMap<Int, String>>()

        for (i in 0 until cells.length) {
            val cell = cells.item(i) as Element
            val ref = cell.getAttribute("r")
            val pos = cellRef(ref) ?: continue
            // Indexes are zero-based, so with maxRows 100 the spreadsheet row 101 (index 100) is
            // out of range. In strict mode, error throws IllegalStateException.
            if (pos.first >= maxRows || pos.second >= maxCols) {
                if (strictLimits && cell.textContent.isNotBlank()) {
                    error("파일은 ${maxCols}개 열·${maxRows - 1}개 항목 이내로 나누어 주세요.")
                }
                continue
            }
            val type = cell.getAttribute("t")
            val valueNode = cell.getElementsByTagNameNS("*", "v").item(0)
            val inlineText = cell.getElementsByTagNameNS("*", "t")
            // Every <t> run of a rich inline string is joined in order, as for shared strings.
            val raw = valueNode?.textContent
                ?: (0 until inlineText.length).joinToString("") { inlineText.item(it).textContent }
            // For "s", a non-numeric or out-of-range index gives "". For "b", only "1" is true.
            // Every other type passes the raw text through.
            val value = when (type) {
                "s" -> raw.toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
                "b" -> if (raw == "1") "TRUE" else "FALSE"
                else -> raw
            }
            grid.getOrPut(pos.first) { mutableMapOf() }[pos.second] = value
        }

        // Only cells in range reach the grid, so the coercions cap nothing here.
        val maxRow = grid.keys.maxOrNull() ?: -1
        val safeRows = maxRow.coerceAtMost(maxRows - 1)
        val maxCol = grid.values.flatMap { it.keys }.maxOrNull() ?: -1
        val safeCols = maxCol.coerceAtMost(maxCols - 1)
        // A sheet with no usable cells yields an empty list.
        if (safeRows < 0 || safeCols < 0) return emptyList()
        // Gaps are filled with "". For example, cells only at A1 and C3 produce a 3×3 grid.
        return (0..safeRows).map { r -> (0..safeCols).map { c -> grid[r]?.get(c).orEmpty() } }
    }

    /**
     * Converts a reference such as "AB12" to a zero-based (row, column) pair. The letters are read
     * in base 26: A=1, then 1*26+2=28, giving column 27 and row 11. It returns null when the
     * reference is blank or has no numeric row part.
     */
    private fun cellRef(ref: String): Pair<Int, Int>? {
        if (ref.isBlank()) return null
        val colPart = ref.takeWhile { it.isLetter() }.uppercase(Locale.ROOT)
        val rowPart = ref.dropWhile { it.isLetter() }.toIntOrNull() ?: return null
        var col = 0
        for (ch in colPart) col = col * 26 + (ch.code - 'A'.code + 1)
        return (rowPart - 1) to (col - 1)
    }
}
