package com.norredex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norredex.app.data.MemoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Body of one request card: the requester's details, and the approve and
// reset buttons with their handlers.
@Composable
private fun requestCardContent(
    request: JsonObject,
    scope: CoroutineScope,
    repository: MemoRepository,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    requestToken: MutableState<String>,
    selectedId: MutableState<String?>,
    selectedAccount: MutableState<JsonObject?>,
    newPassword: MutableState<String>,
    newAccountUsername: MutableState<String>,
    accounts: MutableState<List<JsonObject>>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(request.text("requested_username"), fontWeight = FontWeight.Bold)
        Text(request.text("contact"))
        // A blank message gets no Text, so the card leaves no empty line.
        if (request.text("message").isNotBlank()) Text(request.text("message"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons are disabled while busy is true.
            Button(
                enabled = !busy.value,
                onClick = {
                    selectedId.value = request.text("id")
                    requestToken.value = ""
                    if (request.text("request_type") != "account") {
                        // Only a non-admin account with the requested username can be reset.
                        selectedAccount.value = accounts.value.firstOrNull {
                            it.text("username") == request.text("requested_username") && it.text("role") != "admin"
                        }
                        message.value = if (selectedAccount.value != null) "\uc704 \uc785\ub825\ub780\uc5d0\uc11c \uc0c8 \ube44\ubc00\ubc88\ud638\ub97c \uc9c0\uc815\ud574 \uc8fc\uc138\uc694." else "\uc77c\uce58\ud558\ub294 \uc77c\ubc18 \uc0ac\uc6a9\uc790 \uacc4\uc815\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694."
                        if (selectedAccount.value == null) {
                            // With no match, the selection is dropped so no request stays
                            // highlighted without an account to reset.
                            selectedId.value = null
                        }
                    } else {
                        // An account request must not carry over an account picked for an earlier
                        // reset request.
                        selectedAccount.value = null
                        // The requested username pre-fills the account-creation form.
                        newAccountUsername.value = request.text("requested_username")
                        message.value = "\uc704 \uacc4\uc815 \uc0dd\uc131\ub780\uc5d0\uc11c \ucd08\uae30 \ube44\ubc00\ubc88\ud638\ub97c \uc9c0\uc815\ud574 \uc8fc\uc138\uc694."
                    }
                },
            ) { Text("\uc2b9\uc778") }
            OutlinedButton(
                enabled = !busy.value,
                onClick = {
                    performAction(scope, busy, message) {
                        // If resetPassword throws, the lines below it in this block don't run, so
                        // the typed password stays and the account list is not refetched.
                        repository.resetPassword(request.text("id"), newPassword.value)
                        newPassword.value = ""
                        // The account list is reloaded after the reset so later matches use
                        // current data.
                        accounts.value = repository.fetchAdminAccounts()
                        message.value = ""
                    }
                },
            ) { Text("\ube44\ubc00\ubc88\ud638 \ucd08\uae30\ud654") }
        }
    }
}
