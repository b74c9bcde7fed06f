package com.norredex.app.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norredex.app.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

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

private suspend fun refresh(
  requestId: MutableIntState,
  devices: MutableState<List<MessageDevice>>,
  deviceId: String,
  context: android.content.Context,
  chatId: String,
  deviceName: MutableState<String>,
  savedDeviceName: MutableState<String>,
) {
  // Each call claims a fresh id; comparing it after the suspend means only the latest refresh
  // writes state.
  writeRequestId(requestId, readRequestId(requestId) + 1)
  val token = readRequestId(requestId)
  val loaded = DeviceMessages.devices()
  // A newer refresh has started meanwhile; drop this result.
  if (token != readRequestId(requestId)) return
  writeDevices(devices, loaded)
  val current = readDevices(devices).firstOrNull { it.id == deviceId }
  // Prefer the parent device's name when the current device belongs to one.
  val parent = readDevices(devices).firstOrNull { it.id == current?.parentDeviceId }
  val selected = parent ?: current
  // Only overwrite the name while it still equals the saved one, so unsaved edits in the field
  // survive a refresh.
  if (selected != null && readDeviceName(deviceName) == readSavedDeviceName(savedDeviceName)) {
    writeDeviceName(deviceName, selected.name)
    writeSavedDeviceName(savedDeviceName, selected.name)
    // The name is stored per chat under "device-name:<chatId>".
    ChatNotifications.preferences(context).edit().putString("device-name:$chatId", selected.name).apply()
  }
}

private fun runAction(
  scope: kotlinx.coroutines.CoroutineScope,
  busy: MutableState<Boolean>,
  status: MutableState<String>,
  work: suspend () -> Unit,
) {
  // One action at a time: a call made while another runs is ignored, not queued.
  if (readActionBusy(busy)) return
  writeActionBusy(busy, true)
  scope.launch {
    try {
      work()
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      writeStatusMessage(status, exception.userMessage("설정을 처리하지 못했습니다."))
    } finally {
      writeActionBusy(busy, false)
    }
  }
}
