/*
 * Draws a full-width row holding a two-segment tab switch and, when showActions is true, a folder
 * button and a new-note button. The switch keeps no state of its own: workTab decides which
 * segment is drawn as selected, and a tap only reports that segment's Boolean through onTab. The
 * caller must update workTab for the highlight to move. The enabled flag gates clicks on both
 * segments and both buttons together, and segment colors animate over 160 ms whenever the
 * selection changes.
 */
package com.norredex.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Reusable 일반노트/작업노트 tab switch with optional folder and new-note actions. */
@Composable
fun NoteListControls(
    workTab: Boolean,
    enabled: Boolean,
    onTab: (Boolean) -> Unit,
    onFolder: () -> Unit,
    onNew: () -> Unit,
    showActions: Boolean = true,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the switch all width the buttons leave over, and the 3dp inner padding
        // insets the segments from the 44dp bordered track.
        Row(
            Modifier
                .weight(1f)
                .height(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF3F5F4))
                .border(1.dp, Color(0xFFB4C2BA), RoundedCornerShape(12.dp))
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair maps a segment's Boolean to its label. false (일반노트) comes first on screen
            // and true (작업노트) second, and that Boolean is exactly what onTab receives.
            listOf(false to "일반노트", true to "작업노트").forEach { (isWork, label) ->
                val selected = workTab == isWork
                // Each tab has its own accent: navy for work notes, main for general notes.
                val tone = if (isWork) NotePalette.navy else NotePalette.main
                // Selected segments fill with their full accent, and unselected ones use a pale
                // tint of their own color, so both segments stay distinguishable even when
                // inactive.
                val fill by animateColorAsState(
                    if (selected) tone else if (isWork) Color(0xFFDFE3F5) else Color(0xFFD5EBDD),
                    animationSpec = tween(160), label = "note-tab",
                )
                // The ink goes white on the solid accent when selected and takes the accent on the
                // pale tint otherwise, so the icon and label keep contrast in both states.
                val ink by animateColorAsState(
                    if (selected) Color.White else tone,
                    animationSpec = tween(160), label = "note-tab-ink",
                )
                // The border is fully opaque only for the selected segment and 40% alpha
                // otherwise. The selected semantics together with Role.Tab let accessibility
                // services announce each segment as a tab and report its state. Tapping the
                // already selected segment still calls onTab with the same value.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(9.dp))
                        .background(fill)
                        .border(1.dp, tone.copy(alpha = if (selected) 1f else .40f), RoundedCornerShape(9.dp))
                        .semantics { this.selected = selected }
                        .clickable(enabled = enabled, role = Role.Tab) { onTab(isWork) },
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        Modifier.padding(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NoteIcon(
                            if (isWork) NoteGlyph.Check else NoteGlyph.Notebook,
                            Modifier.size(14.dp),
                            ink,
                        )
                        Text(label, color = ink, fontSize = 13.sp, fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold, maxLines = 1)
                    }
                    // A 20x2dp white bar at 80% alpha is drawn only under the selected segment. It
                    // is aligned to the Box's bottom, on top of the centered icon and label row.
                    if (selected) {
                        Box(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 3.dp)
                                .width(20.dp)
                                .height(2.dp)
                                .background(Color.White.copy(alpha = .80f), RoundedCornerShape(2.dp)),
                        )
                    }
                }
            }
        }
        // With showActions false, only the switch is drawn and its weight lets it span the whole
        // row. onFolder and onNew must still be passed but are never invoked.
        if (showActions) {
            // The folder button overrides only the content color, so its label uses the
            // general-note accent. Its height is 40dp, slightly shorter than the 44dp switch
            // track, and the row centers both vertically.
            OutlinedButton(
                onClick = onFolder,
                modifier = Modifier.height(40.dp),
                enabled = enabled,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = NotePalette.main,
                ),
                contentPadding = PaddingValues(horizontal = 9.dp),
            ) {
                NoteIcon(
                    NoteGlyph.Folder,
                    Modifier.size(14.dp),
                    NotePalette.main,
                )
                Spacer(Modifier.width(4.dp))
                Text("폴더", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
            // Unlike the outlined folder button, this button keeps the default Material colors.
            Button(
                onClick = onNew,
                modifier = Modifier.height(40.dp),
                enabled = enabled,
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) {
                NoteIcon(NoteGlyph.Plus, Modifier.size(14.dp), Color.Transparent)
                Spacer(Modifier.width(4.dp))
                Text("새 노트", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
