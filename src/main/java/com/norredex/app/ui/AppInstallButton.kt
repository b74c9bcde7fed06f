/*
 * Renders a full-width button that shows the app's update status and hands every tap to the
 * caller's onClick. The label, ready flag, installed version and published name are read from
 * AppUpdateEngine on first composition. A polling effect then refreshes them, so the text and
 * colours follow the engine's state. When ready is true the button turns green with white text;
 * otherwise it is light grey with a border.
 */
package com.norredex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.updates.AppUpdateEngine
import kotlinx.coroutines.delay

@Composable
fun AppInstallButton(onClick: () -> Unit) {
    val context = LocalContext.current
    // Each remembered value is only an initial snapshot; the polling loop below overwrites all
    // four, so they stay current without recomposition reading the engine directly.
    var label by remember { mutableStateOf(AppUpdateEngine.buttonText(context)) }
    // Starting false means the first frame always uses the muted grey style, even if an update is
    // already known, until the loop's first pass sets it.
    var ready by remember { mutableStateOf(false) }
    var installed by remember { mutableStateOf(AppUpdateEngine.installedVersion(context)) }
    var published by remember { mutableStateOf(AppUpdateEngine.publishedName) }

    // Check once, then poll the update engine state every 700 ms
    LaunchedEffect(Unit) {
        // The Unit key runs this effect once per entry into composition; leaving composition
        // cancels it at delay, which is the only thing that ends the infinite loop.
        AppUpdateEngine.check(context)
        while (true) {
            label = AppUpdateEngine.buttonText(context)
            // An update counts as ready only while no check is running, so the highlight drops
            // during a re-check even if an update was found earlier.
            ready = AppUpdateEngine.updateAvailable(context) && !AppUpdateEngine.checking
            installed = AppUpdateEngine.installedVersion(context)
            published = AppUpdateEngine.publishedName
            delay(700)
        }
    }

    val foreground = if (ready) Color.White else Color(0xFF344654)
    val muted = if (ready) Color.White.copy(alpha = 0.8f) else Color(0xFF71808D)
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (ready) Color(0xFF246C4A) else Color(0xFFF0F3F6),
            contentColor = foreground,
        ),
        border = if (ready) null else BorderStroke(1.dp, Color(0xFFD3DDE4)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(if (ready) Color.White.copy(alpha = 0.13f) else Color.White, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            NoteIcon(NoteGlyph.Download)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Only the text before the first newline is shown, so a label of "A\nB" displays "A".
            Text(label.substringBefore('\n'), fontWeight = FontWeight.Bold, fontSize = 15.sp, color = foreground)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Text("설치됨 v$installed", fontSize = 11.sp, color = muted)
                Text(
                    if (published.isBlank()) {
                        // With no published name, the fallback text mirrors the label: it shows
                        // the checking text only when the label starts with it, and otherwise the
                        // needs-check text.
                        if (label.startsWith("배포 확인 중")) "배포 확인 중" else "배포 확인 필요"
                    } else "배포 v$published",
                    fontSize = 11.sp,
                    color = muted,
                )
            }
        }
        Text("›", color = muted, fontSize = 24.sp)
    }
}
