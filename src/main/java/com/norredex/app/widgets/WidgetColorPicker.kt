/*
 * Provides a settings row that shows the widget background color and opens a dialog for picking a
 * new one, where the value 0 stands for transparent and any other value is drawn as an opaque RGB
 * color. The dialog keeps hue, saturation and value as state alongside a six-digit hex string, and
 * each input path updates the other. The saturation/brightness panel and the hue slider rewrite
 * the hex text, and a complete hex entry rewrites the three HSV values. The chosen color reaches
 * the caller only through onSelect, followed by onDismiss to close the dialog.
 */
package com.norredex.app.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Keeps only the low 24 bits, so alpha is dropped and negative ARGB ints still format cleanly; for
 * example 0xFF336699 becomes "336699" with six uppercase digits and no leading '#'.
 */
private fun colorHex(color: Int) = String.format(Locale.ROOT, "%06X", color and 0xFFFFFF)

/** HEX 색상 선택 행. 0은 투명을 의미한다. */
@Composable
fun WidgetBackgroundColor(color: Int, onSelect: (Int) -> Unit) {
    // Local flag controlling whether the picker dialog is shown; the row sets it and the dialog
    // clears it through its onDismiss callback.
    var dialog by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(36.dp).clickable { dialog = true },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("배경 색상", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Box(
            Modifier.size(26.dp).clip(RoundedCornerShape(6.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // Transparent is shown as a 4×4 checkerboard; each cell is a quarter of the swatch
            // width, and (x + y) % 2 alternates white and light gray, so cell (0,0) is white and
            // (1,0) is gray.
            if (color == 0) {
                Canvas(Modifier.fillMaxSize()) {
                    val cell = size.width / 4
                    for (x in 0 until 4) for (y in 0 until 4) {
                        drawRect(
                            if ((x + y) % 2 == 0) Color.White else Color.LightGray,
                            topLeft = Offset(x * cell, y * cell),
                            size = Size(cell, cell)
                        )
                    }
                }
            } else {
                Box(Modifier.fillMaxSize().background(Color(color), RoundedCornerShape(6.dp)))
            }
        }
        // The label mirrors the swatch: "투명" for 0, otherwise '#' plus the six hex digits from
        // colorHex.
        Text(
            if (color == 0) "투명" else "#" + colorHex(color),
            Modifier.padding(start = 8.dp),
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
        Text("›", Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 20.sp)
    }
    // onSelect is passed straight through, so the dialog's buttons report the choice and then
    // close themselves via the lambda that clears the flag.
    if (dialog) WidgetHexColorDialog(color, { dialog = false }, onSelect)
}

/**
 * Compact slider that draws its own 14dp thumb and a thin track; with trackBrush the track is 6dp
 * and painted fully with the brush, otherwise it is a 3dp bar filled up to the current value.
 */
@Composable
fun WidgetThinSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    label: String,
    enabled: Boolean = true,
    trackBrush: Brush? = null,
    thumbColor: Color? = null
) {
    // A custom thumbColor applies only while enabled; when disabled the thumb and fill fall back
    // to a 30% alpha onSurface.
    val accent = if (enabled) thumbColor ?: MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
    // Setting the minimum interactive size to 0.dp lets the Material slider shrink to the 28dp
    // height given below instead of being padded to the default touch-target size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .semantics { contentDescription = label },
            valueRange = range,
            steps = steps,
            enabled = enabled,
            thumb = {
                Box(
                    Modifier.size(14.dp).background(accent, CircleShape)
                        .border(1.dp, MaterialTheme.colorScheme.surface, CircleShape)
                )
            },
            track = { state ->
                val fraction = ((state.value - range.start) / (range.endInclusive - range.start))
                    .coerceIn(0f, 1f)
                val barColor = MaterialTheme.colorScheme.outlineVariant
                Canvas(Modifier.fillMaxWidth().height(if (trackBrush == null) 3.dp else 6.dp)) {
                    // Half the bar height as the corner radius gives fully rounded ends at either
                    // thickness.
                    val corner = CornerRadius(size.height / 2f)
                    if (trackBrush != null) {
                        drawRoundRect(trackBrush, cornerRadius = corner)
                    } else {
                        drawRoundRect(barColor, cornerRadius = corner)
                        // The filled part spans width × fraction; for a value of 180 in 0..360 the
                        // fraction is 0.5, so half the track is accented, and nothing is drawn at
                        // the start.
                        if (fraction > 0f) {
                            drawRoundRect(accent, size = Size(size.width * fraction, size.height), cornerRadius = corner)
                        }
                    }
                }
            }
        )
    }
}

@Composable
private fun WidgetHexColorDialog(initialColor: Int, onDismiss: () -> Unit, onSelect: (Int) -> Unit) {
    // A transparent (0) starting color is edited as white, so the dialog opens at hue 0,
    // saturation 0 and value 1 with hex "FFFFFF".
    val start = remember(initialColor) {
        FloatArray(3).also {
            android.graphics.Color.colorToHSV(if (initialColor == 0) android.graphics.Color.WHITE else initialColor, it)
        }
    }
    // The three components are seeded from start on first composition and from then on change only
    // through the panel, the hue slider or a complete hex entry.
    var h by remember { mutableFloatStateOf(start[0]) }
    var s by remember { mutableFloatStateOf(start[1]) }
    var v by remember { mutableFloatStateOf(start[2]) }
    var hex by remember {
        mutableStateOf(colorHex(if (initialColor == 0) android.graphics.Color.WHITE else initialColor))
    }
    val baseColor = android.graphics.Color.HSVToColor(floatArrayOf(h, s, v))
    // toIntOrNull yields null for an empty string; for a valid entry the OR forces full alpha, so
    // "336699" becomes 0xFF336699.
    val parsed = hex.toIntOrNull(16)?.or(0xFF000000.toInt())
    // A partial entry falls back to the HSV color for the preview; confirming with Done or the 확인
    // button requires exactly six digits in either case.
    val color = if (parsed != null && hex.length == 6) parsed else baseColor
    // Panel and slider edits reformat the hex from HSV so the field follows them, while hex edits
    // set HSV without rewriting the typed text.
    fun updateHex() {
        hex = colorHex(android.graphics.Color.HSVToColor(floatArrayOf(h, s, v)))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsWidgetColorPicker.backgroundColorTitle,
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The panel reports saturation and value as fractions from 0 to 1, and hue stays
                // in degrees.
                WidgetSaturationBrightness(h, s, v) { newSat, newVal ->
                    s = newSat
                    v = newVal
                    updateHex()
                }
                // With range 0..360 and 359 steps the slider has 361 positions one degree apart,
                // and the thumb shows the pure hue at full saturation and value.
                WidgetThinSlider(
                    value = h,
                    onValueChange = {
                        h = it
                        updateHex()
                    },
                    range = 0f..360f,
                    steps = 359,
                    label = "색상",
                    trackBrush = Brush.horizontalGradient(
                        listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)
                    ),
                    thumbColor = Color(android.graphics.Color.HSVToColor(floatArrayOf(h, 1f, 1f)))
                )
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(34.dp).background(Color(color), RoundedCornerShape(7.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(7.dp))
                    )
                    Text("HEX", Modifier.padding(horizontal = 10.dp), fontSize = 13.sp)
                    // The stored text never includes '#', which the decoration box draws
                    // separately; after filtering, "#ab12z9ff" becomes "AB129F".
                    BasicTextField(
                        value = hex,
                        onValueChange = {
                            hex = it.removePrefix("#").filter { ch -> ch in "0123456789abcdefABCDEF" }.take(6)
                                .uppercase(Locale.ROOT)
                            hex.toIntOrNull(16)?.let { parsedHex ->
                                if (hex.length == 6) {
                                    // Only a full six-digit entry is converted back to HSV, so the
                                    // panel marker and hue slider jump to the typed color, for
                                    // example "FF0000" gives hue 0, saturation 1 and value 1.
                                    val next = FloatArray(3)
                                    android.graphics.Color.colorToHSV(parsedHex or 0xFF000000.toInt(), next)
                                    h = next[0]
                                    s = next[1]
                                    v = next[2]
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(7.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                            .semantics { contentDescription = "배경 HEX 색상, 6자리" },
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                            fontFamily = FontFamily.Monospace
                        ),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { if (hex.length == 6) { onSelect(color); onDismiss() } }
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { inner ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "#",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 15.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                                inner()
                            }
                        }
                    )
                }
                // The error text stays visible while fewer than six digits are entered, which also
                // matches the disabled state of the confirm button.
                if (hex.length != 6) {
                    Text(
                        "HEX 색상을 6자리로 입력해 주세요.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Choosing transparent reports 0 whatever the hex field holds, so it works even
                // when the entry is incomplete.
                TextButton(onClick = { onSelect(0); onDismiss() }, content = ComposableSingletonsWidgetColorPicker.transparentButton)
                TextButton(
                    onClick = {
                        onSelect(color)
                        onDismiss()
                    },
                    enabled = hex.length == 6
                ) { Text("확인") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsWidgetColorPicker.cancelButton) }
    )
}

@Composable
private fun WidgetSaturationBrightness(hue: Float, saturation: Float, brightness: Float, onSelect: (Float, Float) -> Unit) {
    // pointerInput is keyed on Unit and is not restarted on recomposition, so the handler reads
    // the latest onSelect through this state, and that callback sees the current hue and value.
    val updatedSelect = rememberUpdatedState(onSelect)
    val baseColor = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue, 1f, 1f)))
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(156.dp)
            .clip(RoundedCornerShape(8.dp))
            .semantics { contentDescription = "배경 색상 선택판, 가로 채도 및 세로 밝기" }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Maps a touch to the panel: x across the width gives saturation and y gives
                    // brightness with the top at 1; for example a point a quarter across and a
                    // quarter down yields 0.25 and 0.75, and drags outside the panel are clamped
                    // to 0..1.
                    fun pick(x: Float, y: Float) {
                        val newSat = (x / size.width).coerceIn(0f, 1f)
                        val newVal = (1f - y / size.height).coerceIn(0f, 1f)
                        updatedSelect.value(newSat, newVal)
                    }

                    // Each gesture picks on the initial press and again on every move; changes are
                    // consumed so enclosing handlers such as the dialog's vertical scroll treat
                    // the drag as handled.
                    val down = awaitFirstDown()
                    down.consume()
                    pick(down.position.x, down.position.y)
                    do {
                        val event = awaitPointerEvent()
                        // Follows the pointer that started the gesture, falls back to any pointer,
                        // and ends the gesture when an event carries no changes; the loop stops
                        // once that pointer is released.
                        val change = event.changes.firstOrNull { it.id == down.id }
                            ?: event.changes.firstOrNull()
                            ?: break
                        pick(change.position.x, change.position.y)
                        change.consume()
                    } while (change.pressed)
                }
            }
    ) {
        // Three layers build the panel: the pure hue, a white wash fading out toward the right for
        // low saturation on the left, and black fading in toward the bottom for low brightness.
        drawRect(baseColor)
        drawRect(brush = Brush.horizontalGradient(listOf(Color.White, Color.White.copy(alpha = 0f))))
        drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
        // The marker uses the inverse of pick, so saturation 0.25 and brightness 0.75 place it a
        // quarter across and a quarter down; a dark ring under a white ring keeps it visible on
        // light and dark areas.
        val center = Offset(size.width * saturation, (1f - brightness) * size.height)
        drawCircle(Color.Black.copy(alpha = 0.6f), radius = 7.dp.toPx(), center = center, style = Stroke(3.dp.toPx()))
        drawCircle(Color.White, radius = 7.dp.toPx(), center = center, style = Stroke(1.5f.dp.toPx()))
    }
}
