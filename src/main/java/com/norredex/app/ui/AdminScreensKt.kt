package com.norredex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.userNotice
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private fun emailInput(state: MutableState<String>): String = state.value
private fun codeInput(state: MutableState<String>): String = state.value
private fun mailSent(state: MutableState<Boolean>): Boolean = state.value
private fun setMailSent(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun resendAt(state: MutableLongState): Long = state.longValue
private fun resendSeconds(state: MutableIntState): Int = state.intValue
private fun resendEstimated(state: MutableState<Boolean>): Boolean = state.value
private fun setResendEstimated(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun verifyAt(state: MutableLongState): Long = state.longValue
private fun verifySeconds(state: MutableIntState): Int = state.intValue
private fun verifyEstimated(state: MutableState<Boolean>): Boolean = state.value
private fun setVerifyEstimated(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun helpOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setHelpOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun message(state: MutableState<String>): String = state.value
private fun action(state: MutableState<String?>): String? = state.value

private fun sendEmail(
    scope: CoroutineScope,
    actionState: MutableState<String?>,
    resendAtState: MutableLongState,
    emailState: MutableState<String>,
    messageState: MutableState<String>,
    repository: MemoRepository,
    codeState: MutableState<String>,
    mailSentState: MutableState<Boolean>,
    helpOpenState: MutableState<Boolean>,
    resendSecondsState: MutableIntState,
    resendEstimatedState: MutableState<Boolean>
) {
    // Only one send or verify runs at a time, and sending is refused until the resend cooldown
    // ends.
    if (action(actionState) != null || System.currentTimeMillis() < resendAt(resendAtState)) return
    val email = emailInput(emailState).trim()
    setAction(actionState, "send")
    setMessage(messageState, "")
    scope.launch {
        try {
            repository.sendDeviceEmail(email)
            // The address the repository holds as pending wins over the typed one; a blank one
            // falls back to the trimmed input.
            setEmail(emailState, repository.pendingEmail?.takeIf { it.isNotBlank() } ?: email)
            setCode(codeState, "")
            setMailSent(mailSentState, true)
            setHelpOpen(helpOpenState, false)
            // The cooldown is stored as wall-clock milliseconds, e.g. 60 s from now gives now +
            // 60000.
            setResendAt(resendAtState, System.currentTimeMillis() + repository.emailResendAfterSeconds * 1000)
            setResendSeconds(resendSecondsState, repository.emailResendAfterSeconds.toInt())
            setResendEstimated(resendEstimatedState, false)
        } catch (cancelled: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown here or the next catch
            // would swallow it and the coroutine would not stop; finally still runs.
            throw cancelled
        } catch (error: Exception) {
            val notice = userNotice(error, "인증메일을 보내지 못했습니다. 잠시 후 다시 시도해 주세요.")
            setMessage(messageState, notice.message)
            // A cooldown is set only when the notice carries a positive wait; otherwise the user
            // may retry at once.
            if (notice.retryAfterSeconds > 0) {
                setResendAt(resendAtState, System.currentTimeMillis() + notice.retryAfterSeconds * 1000)
                setResendSeconds(resendSecondsState, notice.retryAfterSeconds.toInt())
                setResendEstimated(resendEstimatedState, notice.estimated)
            }
        } finally {
            // Clearing the action on success, failure or cancellation re-enables both buttons.
            setAction(actionState, null)
        }
    }
}

private fun verifyEmail(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    actionState: MutableState<String?>,
    mailSentState: MutableState<Boolean>,
    codeState: MutableState<String>,
    verifyAtState: MutableLongState,
    messageState: MutableState<String>,
    repository: MemoRepository,
    onVerified: () -> Unit,
    verifySecondsState: MutableIntState,
    verifyEstimatedState: MutableState<Boolean>
) {
    if (action(actionState) != null || !mailSent(mailSentState)) return
    val code = codeInput(codeState)
    // Codes shorter than 6 characters are ignored, as are attempts before the verify cooldown
    // ends.
    if (code.length < 6 || System.currentTimeMillis() < verifyAt(verifyAtState)) return
    setAction(actionState, "verify")
    setMessage(messageState, "")
    keyboard?.hide()
    scope.launch {
        try {
            repository.verifyDeviceEmail(code)
            // The code is cleared before onVerified so a stale code is not left in the field.
            setCode(codeState, "")
            onVerified()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            val notice = userNotice(error, "인증번호를 확인해 주세요.")
            setMessage(messageState, notice.message)
            if (notice.retryAfterSeconds > 0) {
                setVerifyAt(verifyAtState, System.currentTimeMillis() + notice.retryAfterSeconds * 1000)
                setVerifySeconds(verifySecondsState, notice.retryAfterSeconds.toInt())
                setVerifyEstimated(verifyEstimatedState, notice.estimated)
            }
        } finally {
            setAction(actionState, null)
        }
    }
}

/**
 * A missing key or a JSON null yields an empty string rather than null.
 */
fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
