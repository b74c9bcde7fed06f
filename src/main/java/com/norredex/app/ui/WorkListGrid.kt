package com.norredex.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norredex.app.data.WorkProgressDto

private val WorkRowHeight = 42.dp
private val WorkMinColumnWidth = 72.dp
private val WorkNumberWidth = 30.dp
private val WorkRemarkWidth = 52.dp
private val WorkMenuWidth = 34.dp

private fun workStateText(result: WorkProgressDto?, version: Int?): String {
    // A result produced from an older source version is reported as changed
    if (result != null && (version == null || result.sourceVersion != version)) return "값 변경됨"
    // A null result or an unknown state shows the waiting label.
    return when (result?.state) {
        "running" -> "진행 중"
        "done" -> "완료"
        "failed" -> "실패"
        "paused" -> "일시정지"
        "stopped" -> "정지"
        "skipped" -> "pass"
        "error" -> "오류"
        else -> "대기"
    }
}

// Background colour for a state label as returned by workStateText
private fun workStateColor(state: String): Color =
    when (state) {
        "진행 중" -> Color(0xFFDCECFF)
        "완료" -> Color(0xFFCCEBD9)
        "실패", "오류" -> Color(0xFFF8DBE0)
        "pass", "정지" -> Color(0xFFE4E7EA)
        "일시정지", "값 변경됨" -> Color(0xFFFFE3BD)
        else -> Color(0xFFF5EDD5)
    }

fun workResult(result: WorkProgressDto?, version: Int?): Pair<String, String> {
    // This repeats workStateText's check so the status suffix matches the label. A null result is
    // never stale.
    val stale = result != null && (version == null || result.sourceVersion != version)
    // A non-blank remark takes the place of the state-derived status.
    val status = result?.remark?.takeIf { it.isNotBlank() }
        ?: when (result?.state) {
            "done" -> "성공"
            "failed", "error" -> "실패"
            "skipped" -> "pass"
            else -> ""
        }
    val reason = if (result?.state in listOf("failed", "error")) {
        val prefix = if (stale) "이전 실행: " else ""
        prefix + (result?.message?.takeIf { it.isNotBlank() } ?: "실패 원인 기록 없음")
    } else ""
    // A blank status gets no suffix and stays blank.
    val displayStatus = status + if (stale && status.isNotBlank()) " (이전 실행)" else ""
    return displayStatus to reason
}

// Draws the right and bottom cell borders
private fun Modifier.workGridLines(): Modifier = drawBehind {
    val lineColor = NotePalette.border.copy(alpha = 0.42f)
    val lineWidth = 1.dp.toPx()
    drawLine(lineColor, Offset(size.width, 0f), Offset(size.width, size.height), lineWidth)
    drawLine(lineColor, Offset(0f, size.height), Offset(size.width, size.height), lineWidth)
}

// Spreadsheet-style column name: 0 -> A, 25 -> Z, 26 -> AA
private fun workColumnLetter(index: Int): String {
    var n = index + 1
    var letter = ""
    while (n > 0) {
        // Subtracting before each digit makes the letters base 26 with no zero digit. For index
        // 26, n=27 becomes 26, which gives 'A', then 1, which gives 'A', so the result is "AA". A
        // negative index gives "".
        n -= 1
        letter = (65 + n % 26).toChar().toString() + letter
        n /= 26
    }
    return letter
}
