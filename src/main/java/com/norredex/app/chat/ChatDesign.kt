/*
 * Builds a Material 3 theme for the chat screens, a set of small composables drawn with it, and
 * Korean-locale helpers that turn a time string into labels. ChatDesign wraps content in a
 * MaterialTheme whose colors come from ChatPalette and whose text styles come from chatStyle, and
 * the composables below read those typography slots through MaterialTheme, so they take the chat
 * styles when composed inside ChatDesign. The formatting helpers all go through chatLocalTime,
 * which parses the string and moves it into the device's zone, and each maps a failed parse to an
 * empty string or a null date. chatTimeOrder parses on its own and falls back to zero.
 * rememberChatToday supplies a date that callers can pass to chatListTime as today.
 */
package com.norredex.app.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norredex.app.ui.NoteGlyph
import com.norredex.app.ui.NoteIcon

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun ChatDesign(content: @Composable () -> Unit) {
    // Primary and secondary share the same green pair, so components that pick either role look
    // alike; tertiary carries the gold pair used for automatic content elsewhere in this file.
    val colors = lightColorScheme(
        primary = ChatPalette.green, onPrimary = Color.White,
        primaryContainer = ChatPalette.greenSoft, onPrimaryContainer = ChatPalette.green,
        secondary = ChatPalette.green, onSecondary = Color.White,
        secondaryContainer = ChatPalette.greenSoft, onSecondaryContainer = ChatPalette.green,
        tertiary = ChatPalette.gold, onTertiary = Color.White,
        tertiaryContainer = ChatPalette.goldSoft, onTertiaryContainer = ChatPalette.gold,
        background = ChatPalette.canvas, onBackground = ChatPalette.ink,
        surface = Color.White, onSurface = ChatPalette.ink,
        surfaceVariant = ChatPalette.canvas, onSurfaceVariant = ChatPalette.muted,
        surfaceTint = Color.Transparent,
        error = ChatPalette.error, onError = Color.White,
        outline = Color(0xFFB7C9BE), outlineVariant = ChatPalette.line,
        surfaceContainerLow = Color.White,
        surfaceContainer = ChatPalette.canvas,
        surfaceContainerHigh = Color.White
    )
    // Fifteen text styles are replaced, all sans-serif; entries given no weight fall back to
    // chatStyle's normal weight, so the body styles are the only regular-weight ones.
    val type = Typography(
        displayLarge = chatStyle(36, 44, FontWeight.Bold),
        displayMedium = chatStyle(32, 40, FontWeight.Bold),
        displaySmall = chatStyle(28, 36, FontWeight.Bold),
        headlineLarge = chatStyle(28, 36, FontWeight.Bold),
        headlineMedium = chatStyle(24, 32, FontWeight.Bold),
        headlineSmall = chatStyle(22, 30, FontWeight.Bold),
        titleLarge = chatStyle(20, 28, FontWeight.Bold),
        titleMedium = chatStyle(16, 24, FontWeight.SemiBold),
        titleSmall = chatStyle(14, 21, FontWeight.SemiBold),
        bodyLarge = chatStyle(16, 25),
        bodyMedium = chatStyle(14, 22),
        bodySmall = chatStyle(12, 19),
        labelLarge = chatStyle(14, 20, FontWeight.SemiBold),
        labelMedium = chatStyle(12, 18, FontWeight.Medium),
        labelSmall = chatStyle(11, 16, FontWeight.Medium)
    )
    MaterialTheme(colorScheme = colors, typography = type, content = content)
}

/**
 * Sizes are taken as plain integers and turned into sp, so they scale with the user's font
 * setting; for example chatStyle(16, 25) gives a 16sp font on a 25sp line at normal weight.
 */
private fun chatStyle(size: Int, lineHeight: Int, weight: FontWeight = FontWeight.Normal): TextStyle {
    return TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = lineHeight.sp
    )
}

/**
 * A square icon button on a rounded canvas background, with the label exposed as the accessibility
 * description and an optional count badge in the accent color.
 */
@Composable
fun ChatIconButton(
    glyph: NoteGlyph,
    label: String,
    onClick: () -> Unit,
    accent: Color = ChatPalette.green,
    badge: Int = 0,
    size: Dp = 44.dp
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(size)
            .background(ChatPalette.canvas, RoundedCornerShape(14.dp))
            .semantics { contentDescription = label }
    ) {
        // The badge lambda draws nothing when badge is zero or negative, so callers can pass a raw
        // count without checking it first.
        BadgedBox(
            badge = {
                if (badge > 0) {
                    Badge(containerColor = accent, contentColor = Color.White) {
                        // Counts above 99 are capped for width: 150 shows as "99+", while 7 shows
                        // as "7".
                        Text(if (badge > 99) "99+" else badge.toString())
                    }
                }
            }
        ) {
            NoteIcon(glyph, tint = accent)
        }
    }
}

/**
 * A green top bar with a back button, a title line, an optional subtitle and trailing actions
 * supplied by the caller in a RowScope.
 */
@Composable
fun ChatHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    accent: Color = ChatPalette.green,
    deviceName: String = "",
    deviceKinds: List<String> = listOf("app"),
    actions: @Composable RowScope.() -> Unit = {}
) {
    Surface(color = ChatPalette.green) {
        // Lowers the minimum touch target that Material components enforce inside the bar to 32dp,
        // so the 32dp back button and small action buttons are not padded out to a larger size and
        // the bar can stay close to its 44dp minimum height.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 32.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The accent only tints the back icon and its badge; the bar itself stays green
            // whatever accent is passed.
            ChatIconButton(NoteGlyph.Back, "뒤로", onBack, accent, size = 32.dp)
            // Weight 1 lets this column take all width left between the back button and the
            // actions, so long titles wrap or ellipsize instead of pushing the actions off screen.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // FlowRow lets the device header drop below the title when both do not fit on one
                // line.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(title, color = Color(0xFFE2E5E7), style = MaterialTheme.typography.titleMedium)
                    // weight(1f, fill = false) lets the device header use the remaining row width
                    // without being stretched to fill it.
                    CurrentDeviceHeader(deviceName, deviceKinds, onDark = true, modifier = Modifier.weight(1f, fill = false))
                }
                // A blank subtitle is skipped entirely, so no empty line or spacing is left under
                // the title.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        color = Color(0xFFD9DDE0),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = actions
            )
        }
        }
    }
}

/**
 * A full-width white card with a thin border whose children are padded and spaced 14dp apart in a
 * column.
 */
@Composable
fun ChatPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        border = BorderStroke(1.dp, ChatPalette.line)
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            content()
        }
    }
}

@Composable
fun ChatSectionTitle(title: String, description: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (description.isNotBlank()) {
            Text(description, color = ChatPalette.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun ChatPill(text: String, color: Color = ChatPalette.green, background: Color = ChatPalette.greenSoft) {
    Surface(shape = RoundedCornerShape(8.dp), color = background) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
fun ChatAvatar(name: String, automatic: Boolean = false, size: Dp = 46.dp) {
    Surface(
        modifier = Modifier.size(size),
        shape = RoundedCornerShape(16.dp),
        color = if (automatic) ChatPalette.goldSoft else ChatPalette.greenSoft
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (automatic) {
                NoteIcon(NoteGlyph.Bell, tint = ChatPalette.gold)
            } else {
                Text(
                    text = name.take(1).uppercase(Locale.KOREAN),
                    color = ChatPalette.green,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

@Composable
fun ChatEmptyState(title: String, detail: String, automatic: Boolean = false) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Surface(
            modifier = Modifier.size(72.dp),
            shape = RoundedCornerShape(24.dp),
            color = if (automatic) ChatPalette.goldSoft else ChatPalette.greenSoft
        ) {
            Box(contentAlignment = Alignment.Center) {
                NoteIcon(
                    if (automatic) NoteGlyph.Bell else NoteGlyph.Chat,
                    tint = if (automatic) ChatPalette.gold else ChatPalette.green,
                    modifier = Modifier.size(30.dp)
                )
            }
        }
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(detail, color = ChatPalette.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
fun ChatNotice(text: String, modifier: Modifier = Modifier) {
    // A blank message composes nothing, so callers can pass an empty notice without wrapping the
    // call in a condition.
    if (text.isBlank()) return
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = ChatPalette.goldSoft) {
        Text(
            text,
            modifier = Modifier.padding(14.dp),
            color = ChatPalette.gold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun ChatToggle(title: String, detail: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(detail, color = ChatPalette.muted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}

/**
 * runCatching turns any exception from chatInstant or the zone conversion into null, which every
 * caller below maps to an empty result.
 */
private fun chatLocalTime(value: String): ZonedDateTime? {
    return runCatching { chatInstant(value).atZone(ZoneId.systemDefault()) }.getOrNull()
}

fun chatTimeLabel(value: String): String {
    // The "a" pattern letter prints the Korean AM/PM marker before the hour, giving a 12-hour time
    // with no date.
    return chatLocalTime(value)?.format(DateTimeFormatter.ofPattern("a h:mm", Locale.KOREAN)).orEmpty()
}

fun chatFullTime(value: String): String {
    return chatLocalTime(value)
        ?.format(DateTimeFormatter.ofPattern("yyyy.MM.dd · a h:mm", Locale.KOREAN))
        .orEmpty()
}

/**
 * Gives the calendar day in the device's zone, so two messages a few hours apart can fall on
 * different keys when midnight lies between them.
 */
fun chatDayKey(value: String): LocalDate? {
    return chatLocalTime(value)?.toLocalDate()
}

fun chatDayLabel(value: String): String {
    return chatLocalTime(value)
        ?.format(DateTimeFormatter.ofPattern("yyyy년 M월 d일 EEEE", Locale.KOREAN))
        .orEmpty()
}

/**
 * The today parameter lets callers pass the date from rememberChatToday so labels refresh at
 * midnight; the default is read only when the function runs.
 */
fun chatListTime(value: String, today: LocalDate = LocalDate.now()): String {
    val moment = chatLocalTime(value) ?: return ""
    val day = moment.toLocalDate()
    // A message from today shows only its time, one from the day before shows the Korean word for
    // yesterday, one from an earlier day this year shows month and day, and anything from another
    // year shows the full numeric date; a future day falls into the last two branches.
    return when (day) {
        today -> chatTimeLabel(value)
        today.minusDays(1) -> "어제"
        else -> moment.format(
            DateTimeFormatter.ofPattern(
                if (moment.year == today.year) "M월 d일" else "yyyy.MM.dd",
                Locale.KOREAN
            )
        )
    }
}

/**
 * Returns epoch milliseconds for sorting; an unparseable value becomes 0, so it sorts before every
 * valid time in ascending order.
 */
fun chatTimeOrder(value: String): Long {
    return runCatching { chatInstant(value).toEpochMilli() }.getOrDefault(0L)
}

@Composable
fun rememberChatToday(): LocalDate {
    // remember keeps the same state across recompositions, so the loop below updates the value the
    // caller reads.
    val today = remember { mutableStateOf(LocalDate.now()) }
    // Re-reads the date every minute so day-based labels roll over at midnight.
    LaunchedEffect(Unit) {
        // isActive ends the loop once the effect is cancelled when this composable leaves the
        // composition; the date can lag a real day change by up to a minute.
        while (isActive) {
            delay(60_000L)
            today.value = LocalDate.now()
        }
    }
    // Reading the state here makes the caller recompose when the date changes, so labels built
    // from it update without any other trigger.
    return today.value
}

// Row content that draws nothing.
internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
