/*
 * Provides the Compose screens and dialogs for naming this device as a message receiver, listing
 * the account's receiving devices and issuing link codes. Composables keep their state in
 * MutableState holders and pass them down, so parents and children read and write the same values.
 * Network work goes through runAction, which allows one action at a time and turns failures into a
 * status line. refresh reloads the device list from DeviceMessages, drops results that a newer
 * call has overtaken, and replaces the typed name only while the user has not edited it. Confirmed
 * names are cached in ChatNotifications preferences under per-owner keys.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.norredex.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import com.norredex.app.ui.NoteGlyph
import com.norredex.app.ui.NoteIcon
import com.norredex.app.data.userMessage
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.text.font.FontFamily

/**
 * Blocking prompt that asks for a device name once per owner. On entry it registers the device,
 * then checks whether the server already has a confirmed name. It has no dismiss path, so it
 * closes only after saveDeviceName succeeds.
 */
@Composable
fun DeviceNamePrompt(owner: String?) {
    // A null owner becomes an empty string, so a null or blank owner renders nothing and skips
    // registration.
    val ownerId = owner.orEmpty()
    if (ownerId.isBlank()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every state holder is keyed on ownerId, so switching accounts resets the visibility, typed
    // name, busy flag and error together.
    val show = remember(ownerId) { mutableStateOf(false) }
    val name = remember(ownerId) { mutableStateOf("") }
    val busy = remember(ownerId) { mutableStateOf(false) }
    val error = remember(ownerId) { mutableStateOf("") }

    // Registers this device and asks for a name unless the server already has a confirmed one.
    LaunchedEffect(ownerId) {
        try {
            // Registration runs before the list is fetched, so the current device should already
            // be in the list that devices() returns.
            DeviceMessages.register(context, ownerId)
            val devices = DeviceMessages.devices()
            // The local id for this owner is matched against the server list; no match leaves
            // current null, which takes the prompt branch.
            val current = devices.firstOrNull { it.id == DeviceMessages.id(context, ownerId) }
            // When the server reports a confirmed name, the name and the named flag are cached for
            // offline starts and the dialog stays hidden.
            if (current?.nameConfirmed == true) {
                ChatNotifications.preferences(context).edit()
                    .putString("device-name:$ownerId", current.name)
                    .putBoolean("device-named:$ownerId", true)
                    .apply()
            } else {
                // The field is prefilled with the locally known name so the user can confirm it
                // rather than type from scratch.
                writeName(name, DeviceMessages.name(context, ownerId))
                writeShow(show, true)
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate, so leaving composition stops the effect instead of
            // landing in the fallback branch.
            throw error
        } catch (_: Exception) {
            // When the server cannot be reached, the cached flag decides: the prompt shows only if
            // this owner was never marked as named on this device.
            writeName(name, DeviceMessages.name(context, ownerId))
            writeShow(show, !ChatNotifications.preferences(context).getBoolean("device-named:$ownerId", false))
        }
    }

    if (readShow(show)) {
        // An empty onDismissRequest means back presses and outside taps do nothing.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                DeviceNamePromptConfirmButton(
                    busy = busy,
                    scope = scope,
                    context = context,
                    owner = ownerId,
                    name = name,
                    show = show,
                    error = error,
                )
            },
            title = { Text("받는 기기 이름 설정") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "받을 기기를 선택할 때 표시할 이름입니다.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Input is capped at 80 characters as it is typed, and the field locks while a
                    // save is in flight.
                    OutlinedTextField(
                        value = readName(name),
                        onValueChange = { writeName(name, it.take(80)) },
                        singleLine = true,
                        label = { Text("기기 이름") },
                        placeholder = { Text("예: 내 노트북") },
                        enabled = !readBusy(busy),
                    )
                    // The error line appears only after a failed save; saveDeviceName fills it
                    // with the exception's user message.
                    if (readError(error).isNotBlank()) {
                        Text(
                            readError(error),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
}

// Saves the typed name for this device; the prompt closes once the server has it.
@Composable
private fun DeviceNamePromptConfirmButton(
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    owner: String,
    name: MutableState<String>,
    show: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // busy is set synchronously before launching, so the button disables on the same frame and a
    // double tap cannot start two saves. saveDeviceName clears it in its finally block.
    TextButton(
        onClick = {
            writeBusy(busy, true)
            scope.launch { saveDeviceName(context, owner, name, show, error, busy) }
        },
        enabled = !readBusy(busy) && readName(name).isNotBlank(),
    ) { Text("저장") }
}

/**
 * Overload shown when a default name was assigned. Unlike the owner-based prompt, it can be
 * dismissed, and it hides itself after a successful registration without calling onDismiss.
 */
@Composable
internal fun DeviceNamePrompt(
    kind: String,
    name: String,
    onDismiss: () -> Unit,
) {
    var registered by remember { mutableStateOf(false) }
    // The field is re-seeded when name or kind changes; a blank name falls back to
    // defaultDeviceName(kind).
    var input by remember(name, kind) { mutableStateOf(name.ifBlank { defaultDeviceName(kind) }) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // After a successful registration, the composable emits nothing for as long as it stays in
    // composition.
    if (registered) return
    // Dismissal is ignored while a save is running, so the coroutine's result always has a visible
    // dialog to report to.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("메시지함 이름 등록", fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("메시지함 기기이름을 등록하지 않아\n디폴트 메시지함 기기이름이 등록되었습니다.")
                OutlinedTextField(value = input, onValueChange = { input = it }, singleLine = true)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving && input.isNotBlank(),
                onClick = {
                    saving = true
                    scope.launch {
                        // The input is trimmed before sending. A failure shows the exception's
                        // message, or nothing if it has none; success hides the dialog.
                        runCatching { registerDeviceName(context, kind, input.trim()) }
                            .onSuccess { registered = true }
                            .onFailure { error = it.message.orEmpty() }
                        // saving is reset after either outcome, so the buttons unlock again after
                        // a failure.
                        saving = false
                    }
                }
            ) { Text(if (saving) "저장 중…" else "이 이름으로 등록") }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onDismiss) { Text("그냥 둘게요") } },
    )
}

/**
 * Collapsible panel that starts closed. The description and content are composed only while it is
 * open, so closed sections cost nothing to draw.
 */
@Composable
private fun DeviceSection(title: String, description: String, content: @Composable ColumnScope.() -> Unit) {
    var open by remember { mutableStateOf(false) }
    ChatPanel {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Inside the button's row, weight(1f) on the title pushes the expand or collapse label
            // to the right edge.
            TextButton(onClick = { open = !open }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
                Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(if (open) "접기" else "펼치기", style = MaterialTheme.typography.labelSmall)
            }
            if (open) {
                Text(description, color = ChatPalette.muted, style = MaterialTheme.typography.bodySmall)
                content()
            }
        }
    }
}

/**
 * Small badge for one client kind. "pc" and "app" get their own color pairs and labels; any other
 * kind, including unknown ones, is styled and labeled as web.
 */
@Composable
private fun DeviceKindPill(kind: String, current: Boolean = false, count: Int = 1) {
    val color = Color(when (kind) { "pc"->0xFF245C92; "app"->0xFF25634E; else->0xFF70469B })
    val surface = Color(when (kind) { "pc"->0xFFDEEDFF; "app"->0xFFDFF3E7; else->0xFFEEE3FA })
    // The count is appended only for web, and only above one; the current marker is appended to
    // any kind. Example: ("web", true, 3) gives "Web 3 · 현재", and ("pc", false, 2) gives just
    // "PC".
    val label = (when(kind) { "pc"->"PC"; "app"->"APP"; else->"Web"} + if(kind=="web" && count > 1) " $count" else "") + if (current) " · 현재" else ""
    ChatPill(label, color, surface)
}

/**
 * Full-screen settings dialog that owns all state for the device list and link-code sections.
 * While shown, it resolves the account's username, registers this device once, then reloads the
 * device list every ten seconds.
 */
@Composable
fun DeviceMessageSettings(
    owner: String,
    onClose: () -> Unit,
    notification: @Composable () -> Unit = {},
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This device's id for the owner, recomputed on each composition and used to mark the current
    // row and as the initial link target.
    val current = DeviceMessages.id(context, owner)
    val name: MutableState<String> = remember(owner) { mutableStateOf(DeviceMessages.name(context, owner)) }
    // savedName holds the last name synced from the server or saved by the user. refresh
    // overwrites the field only while name still equals it, so in-progress edits survive polling.
    val savedName: MutableState<String> = remember(owner) { mutableStateOf(name.value) }
    val devices: MutableState<List<MessageDevice>> = remember(owner) { mutableStateOf(emptyList()) }
    // The link target starts as this device, so the non-sms channel has a valid id before the user
    // opens the menu.
    val deviceId: MutableState<String> = remember(owner) { mutableStateOf(current) }
    val deviceMenuOpen: MutableState<Boolean> = remember { mutableStateOf(false) }
    val channel: MutableState<String> = remember { mutableStateOf("sms") }
    val linkCode: MutableState<String> = remember { mutableStateOf("") }
    // Placeholder label shown in the read-only account field until the username lookup succeeds.
    val accountName: MutableState<String> = remember(owner) { mutableStateOf("현재 로그인한 계정") }
    val busy: MutableState<Boolean> = remember { mutableStateOf(false) }
    val status: MutableState<String> = remember { mutableStateOf("") }
    val removing: MutableState<MessageDevice?> = remember { mutableStateOf(null) }
    // Counter shared by every refresh call so a slow earlier load cannot overwrite a newer one.
    val refreshVersion: MutableIntState = remember(owner) { mutableIntStateOf(0) }
    LaunchedEffect(owner) {
        // Username lookup failures and blank usernames are ignored, leaving the placeholder in
        // place.
        runCatching { ChatRepository(context, owner).users().firstOrNull { it.id == owner }?.username }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { accountName.value = it }
        // Registration failure is swallowed so polling still runs and can show already registered
        // devices.
        try {
            DeviceMessages.register(context, owner)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        // Reload the registered devices every ten seconds while the effect is active.
        while (isActive) {
            try {
                // Any non-cancellation failure sets the status line, which stays until a later
                // action overwrites it.
                refresh(refreshVersion, devices, current, context, owner, name, savedName)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                status.value = "등록 정보를 불러오지 못했습니다."
            }
            // The delay comes after the refresh, so the first load is immediate and later loads
            // are ten seconds apart.
            delay(10_000)
        }
    }
    // Turning off platform default width and window decor fitting lets the content cover the whole
    // screen; DeviceMessageSettingsContent applies safe-drawing and IME padding itself.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DeviceMessageSettingsContent(notification, onClose, name, busy, scope, context, owner, savedName, refreshVersion, devices, current, status, removing, channel, deviceId, linkCode, accountName, deviceMenuOpen)
    }
    // The removal confirmation appears whenever a row's delete button has set removing, and is
    // drawn alongside the full-screen dialog.
    removing.value?.let { device ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    runAction(scope, busy, status) {
                        // The device is disabled before the list reloads, so the refreshed list
                        // reflects the removal. If disable throws, runAction reports it and
                        // neither the refresh nor the success message runs.
                        DeviceMessages.disable(device.id)
                        refresh(refreshVersion, devices, current, context, owner, name, savedName)
                        status.value = "${device.name} 수신 등록을 제거했습니다."
                    }
                }) { Text("확인") }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("취소") } },
            title = { Text("수신 등록 해제") },
            text = { Text("${device.name}의 APP·Web·PC 수신 등록을 함께 해제합니다.") },
        )
    }
}

/**
 * Menu label for a device: its display name plus a kind suffix. The "pc" client kind wins over the
 * android platform, so a device with both gets " · PC"; web devices get no suffix.
 */
@Composable
internal fun deviceItemLabel(
    device: MessageDevice,
    devices: List<MessageDevice>
) {
    Text(
        DeviceMessages.displayName(device, devices) +
            when {
                device.clientKind == "pc" -> " · PC"
                device.platform == "android" -> " · APP"
                else -> ""
            }
    )
}

/**
 * Puts a link code on the clipboard with a label chosen by mode ("sms" or anything else), then
 * reports the matching status text through setStatus.
 */
internal fun copyCode(
    context: Context,
    setupMode: String,
    setupCode: String,
    setStatus: (String) -> Unit
) {
    val clip = ClipData.newPlainText(
        if (setupMode == "sms") "do.note 계정 연결 코드" else "do.note 수신 코드",
        setupCode
    )
    // Mark the copied code as sensitive so the clipboard preview hides it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // EXTRA_IS_SENSITIVE exists only from API 33, hence the version check; older systems get a
        // plain clip.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
    // The status text follows the same "sms" test as the clip label, so the two always agree.
    setStatus(
        if (setupMode == "sms") "계정 연결 코드를 복사했습니다."
        else "수신 코드를 복사했습니다."
    )
}

/**
 * Picker for where a message goes. An empty target means every other device; the button falls back
 * to that label when target is empty or matches no listed device.
 */
@Composable
fun DeviceMessageTarget(
    target: String,
    devices: List<MessageDevice>,
    onTarget: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Surface(color = Color.White) {
        // The Box anchors the dropdown to the button's top-left corner.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(13.dp),
                border = BorderStroke(1.dp, ChatPalette.line)
            ) {
                // The selected device is looked up on every composition, so a device that drops
                // out of the list switches the label to the all-devices text.
                val device = devices.firstOrNull { it.id == target }
                Text(
                    "받는 기기 · " + (device?.let { DeviceMessages.displayName(it, devices) }
                        ?: "다른 모든 기기"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium
                )
                NoteIcon(
                    NoteGlyph.ChevronDown,
                    modifier = Modifier.size(18.dp)
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // The first entry reports an empty id, which callers treat as sending to all other
                // devices.
                DropdownMenuItem(
                    text = { Text("다른 모든 기기") },
                    onClick = {
                        expanded = false
                        onTarget("")
                    }
                )
                // Every listed device gets an entry regardless of enabled state or platform;
                // picking one reports its id and closes the menu.
                devices.forEach { device ->
                    DropdownMenuItem(
                        text = { deviceItemLabel(device, devices) },
                        onClick = {
                            expanded = false
                            onTarget(device.id)
                        }
                    )
                }
            }
        }
    }
}

// Menu entries for the message target dropdown: one entry to send to every device,
// then one per device. Picking an entry reports its id ("" for all) and closes the menu.
@Composable
private fun ColumnScope.DeviceMessageTargetMenuContent(
    devices: List<MessageDevice>,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("All devices") },
        onClick = { onSelect(""); expanded.value = false },
    )
    devices.forEach { device ->
        DropdownMenuItem(
            text = { Text(DeviceMessages.displayName(device, devices)) },
            onClick = { onSelect(device.id); expanded.value = false },
        )
    }
}

/**
 * Thin accessors over state holders. Reading value or intValue inside a composable subscribes that
 * composable to the state, and writes trigger recomposition of whatever read it.
 */
private fun readDeviceName(state: MutableState<String>) = state.value
private fun readSavedDeviceName(state: MutableState<String>) = state.value
private fun readDevices(state: MutableState<List<MessageDevice>>) = state.value
private fun readSearchText(state: MutableState<String>) = state.value
private fun readBusy(state: MutableState<Boolean>) = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStatusMessage(state: MutableState<String>) = state.value
private fun readTitle(state: MutableState<String>) = state.value
private fun readInput(state: MutableState<String>) = state.value
private fun readActionBusy(state: MutableState<Boolean>) = state.value
private fun writeActionBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readError(state: MutableState<String>) = state.value
private fun readSelectedDevice(state: MutableState<MessageDevice?>) = state.value
private fun readRequestId(state: MutableIntState) = state.intValue
private fun writeRequestId(state: MutableIntState, value: Int) { state.intValue = value }
private fun writeDevices(state: MutableState<List<MessageDevice>>, value: List<MessageDevice>) { state.value = value }
private fun writeDeviceName(state: MutableState<String>, value: String) { state.value = value }
private fun writeSavedDeviceName(state: MutableState<String>, value: String) { state.value = value }
private fun writeStatusMessage(state: MutableState<String>, value: String) { state.value = value }
private fun readShow(state: MutableState<Boolean>) = state.value
private fun writeShow(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readName(state: MutableState<String>) = state.value
private fun writeName(state: MutableState<String>, value: String) { state.value = value }
private fun readFallbackDeviceLabel(state: MutableState<String>) = state.value
private fun readChannel(state: MutableState<String>) = state.value
private fun writeChannel(state: MutableState<String>, value: String) { state.value = value }
private fun readConnectionCode(state: MutableState<String>) = state.value
private fun writeConnectionCode(state: MutableState<String>, value: String) { state.value = value }
private fun readDeviceList(state: MutableState<List<MessageDevice>>) = state.value
private fun readSelectedDeviceId(state: MutableState<String>) = state.value
private fun writeSelectedDeviceId(state: MutableState<String>, value: String) { state.value = value }
private fun readMenuOpen(state: MutableState<Boolean>) = state.value
private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSmsInput(state: MutableState<String>) = state.value

/**
 * Reloads the device list and keeps the name field in step with the server. Each call takes a
 * fresh token from the shared counter, and a result is applied only if no newer call has started
 * while it was loading.
 */
private suspend fun refresh(
  requestId: MutableIntState,
  devices: MutableState<List<MessageDevice>>,
  deviceId: String,
  context: Context,
  owner: String,
  deviceName: MutableState<String>,
  savedDeviceName: MutableState<String>,
) {
  // The increment comes before the suspending load. Example: call A takes token 1 and call B takes
  // token 2; when A's load returns, the counter is 2, so A returns without writing.
  writeRequestId(requestId, readRequestId(requestId) + 1)
  val token = readRequestId(requestId)
  val loaded = DeviceMessages.devices()
  // A newer refresh has started meanwhile; drop this result.
  if (token != readRequestId(requestId)) return
  // The list is written before the name is synced, so rows and name come from the same load.
  writeDevices(devices, loaded)
  // The current device is looked up in the freshly written list; if the id is missing, both
  // current and parent are null and the name is left alone.
  val current = readDevices(devices).firstOrNull { it.id == deviceId }
  // Prefer the parent device's name when the current device belongs to one.
  val parent = readDevices(devices).firstOrNull { it.id == current?.parentDeviceId }
  // A parent device, when present, supplies the name; otherwise the device's own name is used.
  val selected = parent ?: current
  // The server name is applied only while the field still equals the last synced value. Example:
  // saved "Phone" and field "Phone" becomes "Laptop" on both; if the user has typed "Phone2",
  // nothing changes.
  if (selected != null && readDeviceName(deviceName) == readSavedDeviceName(savedDeviceName)) {
    writeDeviceName(deviceName, selected.name)
    writeSavedDeviceName(savedDeviceName, selected.name)
    // The name is stored per owner under "device-name:<owner>".
    ChatNotifications.preferences(context).edit().putString("device-name:$owner", selected.name).apply()
  }
}

/**
 * Runs one network action at a time under the shared busy flag. A non-cancellation failure is
 * shown in the status line through userMessage with a generic fallback, and busy is cleared in all
 * cases.
 */
private fun runAction(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  status: MutableState<String>,
  work: suspend () -> Unit,
) {
  // A second call while busy is dropped, not queued, so taps during a running action do nothing.
  if (readActionBusy(busy)) return
  writeActionBusy(busy, true)
  // The busy flag is set before launch, so buttons bound to it disable before the work begins.
  scope.launch {
    try {
      work()
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      writeStatusMessage(status, exception.userMessage("설정을 처리하지 못했습니다."))
    } finally {
      // finally also runs on cancellation, so leaving the screen mid-action does not leave busy
      // stuck on.
      writeActionBusy(busy, false)
    }
  }
}

// Lays out the device-link screen: the device name field, the registered devices
// grouped by root device, the link code section and the notice line.
@Composable
private fun DeviceMessageSettingsContent(
    overlay: @Composable () -> Unit,
    onBack: () -> Unit,
    deviceName: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    accountId: String,
    savedDeviceName: MutableState<String>,
    refreshVersion: MutableIntState,
    devices: MutableState<List<MessageDevice>>,
    currentDeviceId: String,
    notice: MutableState<String>,
    pendingDevice: MutableState<MessageDevice?>,
    linkMode: MutableState<String>,
    linkTarget: MutableState<String>,
    linkCode: MutableState<String>,
    accountName: MutableState<String>,
    deviceMenuOpen: MutableState<Boolean>,
) {
    // Safe-drawing padding is applied before IME padding, so content clears system bars and then
    // the keyboard when it is open.
    Surface(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
        color = ChatPalette.canvas,
    ) {
        Column {
            ChatHeader(
                "기기·계정 연결",
                "기기 관리 · Auto SMS 계정 연결",
                onBack,
                ChatPalette.gold,
            )
            // weight(1f) gives the scrolling body all the height under the header, so the header
            // stays fixed while sections scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DeviceSection(
                    "등록한 기기",
                    "같은 기기의 APP·Web·PC를 한 행으로 표시합니다. 현재 기기는 굵게 표시하며, 수신 등록은 접속 종료 후에도 유지됩니다.",
                ) {
                    // Editing here changes name but not savedName, which keeps polling from
                    // overwriting the user's text.
                    OutlinedTextField(
                        value = deviceName.value,
                        onValueChange = { deviceName.value = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        label = { Text("기기 이름") },
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The register button renames the device, then refreshes; it needs a
                        // non-blank name and no running action.
                        OutlinedButton(
                            onClick = {
                                runAction(scope, busy, notice) {
                                    renameAndRefreshDevice(
                                        context,
                                        accountId,
                                        deviceName,
                                        savedDeviceName,
                                        refreshVersion,
                                        devices,
                                        currentDeviceId,
                                        notice,
                                    )
                                }
                            },
                            enabled = !busy.value && deviceName.value.isNotBlank(),
                        ) {
                            Text("수신 등록")
                        }
                        OutlinedButton(
                            onClick = {
                                runAction(scope, busy, notice) {
                                    // Sends a test message through DeviceMessages for this
                                    // account, using the same busy and status handling as the
                                    // other actions.
                                    sendTestDeviceMessage(context, accountId)
                                }
                            },
                            enabled = !busy.value,
                        ) {
                            Text("테스트")
                        }
                    }
                    // The web client opens with a link code for this device.
                    OutlinedButton(
                        onClick = { runAction(scope, busy, notice) { openDeviceWeb(context, accountId) } },
                        enabled = !busy.value,
                    ) {
                        Text("Web에서 열기")
                    }

                    // Only enabled receivers on the android or web platform are listed; other
                    // platforms and disabled entries are hidden.
                    val receivers = devices.value.filter {
                        it.enabled && listOf("android", "web").contains(it.platform)
                    }
                    // A device is shown as its own row unless its parent is also a listed receiver.
                    val roots = receivers.filter { device ->
                        device.parentDeviceId == null || receivers.none { it.id == device.parentDeviceId }
                    }
                    // Each root becomes one row that gathers its direct children among the
                    // receivers.
                    for (device in roots) {
                        val children = receivers.filter { it.parentDeviceId == device.id }
                        // A row counts as this device when either the root or one of its children
                        // is the current device id.
                        val isCurrent = device.id == currentDeviceId || children.any { it.id == currentDeviceId }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Current rows get a suffix and bold text; the name comes from the
                            // root device via displayName.
                            Text(
                                DeviceMessages.displayName(device, devices.value) + if (isCurrent) " · 내 기기" else "",
                                modifier = Modifier.weight(1f),
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Column(
                                horizontalAlignment = Alignment.End,
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                // The pill area is capped at 170dp wide and wraps to more lines
                                // when a row has many kinds.
                                FlowRow(
                                    modifier = Modifier.widthIn(max = 170.dp),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    // One pill per client kind: PC clients, Android apps, everything else as web.
                                    (listOf(device) + children)
                                        .groupBy {
                                            // Same rule as deviceItemLabel: pc client kind first,
                                            // then android as app, else web. groupBy keeps
                                            // first-seen order. Example: a web root with an
                                            // android child and a web child gives "Web 2" then
                                            // "APP".
                                            when {
                                                it.clientKind == "pc" -> "pc"
                                                it.platform == "android" -> "app"
                                                else -> "web"
                                            }
                                        }
                                        .forEach { (kind, group) ->
                                            DeviceKindPill(kind, group.any { it.id == currentDeviceId }, group.size)
                                        }
                                }
                                // Only rows that are not this device offer delete, so the current
                                // device cannot be removed from here.
                                if (!isCurrent) {
                                    TextButton(
                                        onClick = { pendingDevice.value = device },
                                        enabled = !busy.value,
                                        contentPadding = PaddingValues(4.dp),
                                    ) {
                                        Text("삭제")
                                    }
                                }
                            }
                        }
                        HorizontalDivider(color = ChatPalette.line)
                    }
                }
                // Both the title and the description switch on whether the link mode is "sms".
                DeviceSection(
                    if (linkMode.value == "sms") "계정 연결 코드 만들기" else "기기 연결 코드 만들기",
                    if (linkMode.value == "sms") {
                        "Auto SMS에 코드를 입력하면 현재 do.note 계정에 연결됩니다. 같은 계정으로 로그인한 기기에서 전달 이력을 확인할 수 있으며 알림은 각 기기 설정에 따릅니다."
                    } else {
                        "받을 기기를 선택하고 연결 코드를 MacroFlow에 등록해 주세요."
                    },
                ) {
                    // The accountName state is passed as the read-only SMS field's value and
                    // deviceName as the fallback target label; connectDeviceToken is the action
                    // that creates the code.
                    DeviceSectionContent(
                        scope,
                        linkTarget,
                        context,
                        busy,
                        linkMode,
                        linkCode,
                        accountName,
                        deviceMenuOpen,
                        devices,
                        deviceName,
                        notice,
                    ) { connectDeviceToken(linkMode, linkTarget, linkCode, notice) }
                }
                // Status and error text from every action appears here, at the bottom of the
                // scrolling body.
                if (notice.value.isNotBlank()) {
                    ChatNotice(notice.value)
                }
            }
        }
    }
    // overlay is composed after the Surface inside the same dialog, so it draws on top of the
    // settings.
    overlay()
}

// Device section of the settings column: picks a channel, lists devices and starts the connection-code flow.
// Helpers it uses, declared elsewhere in this file:
// fun readFallbackDeviceLabel(state: MutableState<String>): String
// fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean)
// fun readChannel(state: MutableState<String>): String
// fun readConnectionCode(state: MutableState<String>): String
// fun readBusy(state: MutableState<Boolean>): Boolean
// fun readDeviceList(state: MutableState<List<MessageDevice>>): List<MessageDevice>
// fun writeConnectionCode(state: MutableState<String>, value: String)
// fun runAction(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, work: suspend () -> Unit)
// fun readSelectedDeviceId(state: MutableState<String>): String
// fun writeSelectedDeviceId(state: MutableState<String>, value: String)
// fun readMenuOpen(state: MutableState<Boolean>): Boolean
// fun writeChannel(state: MutableState<String>, value: String)
// fun readSmsInput(state: MutableState<String>): String
// fun deviceItemLabel(device: MessageDevice, devices: List<MessageDevice>)
// fun copyCode(context: Context, setupMode: String, setupCode: String, setStatus: (String) -> Unit)
@Composable
internal fun ColumnScope.DeviceSectionContent(
    scope: CoroutineScope,
    selectedDeviceId: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
    channel: MutableState<String>,
    connectionCode: MutableState<String>,
    smsInput: MutableState<String>,
    deviceMenuOpen: MutableState<Boolean>,
    devices: MutableState<List<MessageDevice>>,
    fallbackDeviceLabel: MutableState<String>,
    statusMessage: MutableState<String>,
    onCreateCode: suspend () -> Unit,
) {
    // Read once per composition; the channel buttons below write channel, which recomposes this
    // value.
    val isSmsChannel = readChannel(channel) == "sms"

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Switching channel also clears any issued code, so a code from one channel is never shown
        // under the other.
        listOf("sms" to "AutoSMS", "macroflow" to "MacroFlow").forEach { (value, label) ->
            OutlinedButton(
                onClick = {
                    writeChannel(channel, value)
                    writeConnectionCode(connectionCode, "")
                },
                modifier = Modifier.weight(1f),
                enabled = !readBusy(busy),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (readChannel(channel) == value) ChatPalette.goldSoft else Color.Transparent,
                ),
            ) {
                Text(label)
            }
        }
    }
    if (isSmsChannel) {
        // Read-only field whose value comes from smsInput; the settings screen passes the account
        // name here, so it shows which account the code will link.
        OutlinedTextField(
            value = readSmsInput(smsInput),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("받을 전화번호") },
            supportingText = { Text("전화번호 입력 대신 받을 기기 식별자용 계정 연결 코드를 발급합니다.") },
        )
    } else {
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { writeMenuOpen(deviceMenuOpen, true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !readBusy(busy),
            ) {
                // The button label resolves the selected id against the full device list; if
                // nothing matches, the fallback label is shown instead.
                val selectedDevice = readDeviceList(devices).firstOrNull { device ->
                    device.id == readSelectedDeviceId(selectedDeviceId)
                }
                Text(
                    text = "받을 기기 · ${selectedDevice?.let { device -> DeviceMessages.displayName(device, readDeviceList(devices)) } ?: readFallbackDeviceLabel(fallbackDeviceLabel)}",
                    modifier = Modifier.weight(1f),
                )
                NoteIcon(NoteGlyph.ChevronDown)
            }
            DropdownMenu(
                expanded = readMenuOpen(deviceMenuOpen),
                onDismissRequest = { writeMenuOpen(deviceMenuOpen, false) },
            ) {
                // The menu uses the same filter as the device rows: enabled devices on the android
                // or web platform.
                readDeviceList(devices)
                    .filter { device -> device.enabled && device.platform in listOf("android", "web") }
                    .forEach { device ->
                        DropdownMenuItem(
                            text = { deviceItemLabel(device, readDeviceList(devices)) },
                            onClick = {
                                writeSelectedDeviceId(selectedDeviceId, device.id)
                                writeMenuOpen(deviceMenuOpen, false)
                                writeConnectionCode(connectionCode, "")
                            },
                        )
                    }
            }
        }
    }
    // Code creation runs through runAction, so it shares the busy guard and error reporting with
    // the other actions.
    Button(onClick = { runAction(scope, busy, statusMessage, onCreateCode) }, enabled = !readBusy(busy)) {
        Text(if (isSmsChannel) "계정 연결 코드 생성" else "기기 연결 코드 생성")
    }
    // The code block and copy button appear only once a code exists; SelectionContainer also
    // allows manual text selection.
    if (readConnectionCode(connectionCode).isNotBlank()) {
        SelectionContainer {
            Text(readConnectionCode(connectionCode), color = ChatPalette.gold, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }
        // Copying passes the current channel, so copyCode picks the clip label and status text
        // that match how the code was issued.
        OutlinedButton(onClick = { copyCode(context, readChannel(channel), readConnectionCode(connectionCode)) { writeStatusMessage(statusMessage, it) } }) {
            Text("MacroFlow에서 전송 기기 설정")
        }
    }
    Text(
        if (isSmsChannel) {
            "이 코드는 계정 연결을 인증하기 위한 코드입니다. 전달할 문자와 알림 설정은 Auto SMS에서 관리합니다."
        } else {
            "전송칩 설정과 받을 기기는 MacroFlow에서 관리합니다."
        },
        style = MaterialTheme.typography.bodySmall,
        color = ChatPalette.muted,
    )
}

/**
 * Save path for the owner-based prompt. On success it hides the prompt; on failure it shows a user
 * message. busy is cleared in finally on every path, cancellation included.
 */
private suspend fun saveDeviceName(
    context: Context,
    owner: String,
    name: MutableState<String>,
    show: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // The dialog hides only after rename returns, so a failed rename keeps the prompt open
        // with its error.
        DeviceMessages.rename(context, owner, name.value)
        show.value = false
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = cause.userMessage("이름을 저장하지 못했습니다.")
    } finally {
        busy.value = false
    }
}

/**
 * Renames this device, then reloads. savedName is set to the typed value before refresh, so
 * refresh sees an unedited field and can apply the server's stored name. Example: typing "Tablet"
 * sets both to "Tablet", then refresh writes back whatever the server returns.
 */
private suspend fun renameAndRefreshDevice(
    context: Context,
    owner: String,
    name: MutableState<String>,
    savedName: MutableState<String>,
    refreshVersion: MutableIntState,
    devices: MutableState<List<MessageDevice>>,
    current: String,
    status: MutableState<String>
) {
    DeviceMessages.rename(context, owner, name.value)
    // If rename throws, this line is skipped and savedName keeps its old value, so later polls
    // still leave the edited field alone.
    savedName.value = name.value
    refresh(refreshVersion, devices, current, context, owner, name, savedName)
    status.value = "기기 이름을 변경했습니다."
}

/**
 * Disables one device, reloads the list through refresh and sets a generic status line; any
 * exception propagates to the caller.
 */
private suspend fun disableDeviceAndRefresh(
    device: MessageDevice,
    refreshVersion: MutableIntState,
    devices: MutableState<List<MessageDevice>>,
    current: String,
    context: Context,
    owner: String,
    name: MutableState<String>,
    savedName: MutableState<String>,
    status: MutableState<String>
) {
    // Disabling must finish before refresh runs; if disable throws, neither the refresh nor
    // the status update happens.
    DeviceMessages.disable(device.id)
    refresh(refreshVersion, devices, current, context, owner, name, savedName)
    status.value = "수신 등록을 해제했습니다."
}

/**
 * Delegates to DeviceMessages.openWeb for this owner; errors surface through the runAction that
 * calls it.
 */
private suspend fun openDeviceWeb(context: Context, owner: String) {
    DeviceMessages.openWeb(context, owner)
}

/**
 * Requests a link code for the selected channel. For "sms", no target is sent and the label names
 * an account link code; otherwise the selected device id is the target. Example: kind "macroflow"
 * with target "abc" calls connector("abc", ..., "macroflow").
 */
private suspend fun connectDeviceToken(
    kind: MutableState<String>,
    target: MutableState<String>,
    token: MutableState<String>,
    status: MutableState<String>
) {
    val connector = DeviceMessages.connector(
        if (kind.value == "sms") null else target.value,
        if (kind.value == "sms") "Auto SMS 계정 연결 코드" else "수신 코드",
        kind.value
    )
    // Storing the token makes DeviceSectionContent show the code and its copy button.
    token.value = connector.token
    // The status text tells the user where to enter the code, again chosen by whether the channel
    // is "sms".
    status.value =
        if (kind.value == "sms") {
            "Auto SMS에 이 코드를 입력하면 현재 do.note 계정으로 연결됩니다."
        } else {
            "코드를 복사해 MacroFlow에 등록해 주세요."
        }
}
