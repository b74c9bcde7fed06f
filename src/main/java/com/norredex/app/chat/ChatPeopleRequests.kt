/*
 * Suspend helpers that each make one ChatRepository contact call and then write a fixed message
 * into the caller's status state. They must run in a coroutine, and a status is set only after the
 * repository call returns.
 */
package com.norredex.app.chat

import androidx.compose.runtime.MutableState

internal suspend fun sendContactRequest(
    repository: ChatRepository,
    input: MutableState<String>,
    status: MutableState<String>,
) {
    // The input is trimmed before it is sent. It is cleared only after addContact returns, so if
    // that call throws, the typed text stays.
    repository.addContact(input.value.trim())
    input.value = ""
    status.value = "추가 요청을 보냈습니다. 상대가 수락하면 연결됩니다."
}

internal suspend fun rejectContactRequest(
    repository: ChatRepository,
    person: ChatContact,
    status: MutableState<String>,
) {
    repository.respondContact(person.id, false)
    status.value = "요청을 거절했습니다."
}

internal suspend fun acceptContactRequest(
    repository: ChatRepository,
    person: ChatContact,
    status: MutableState<String>,
) {
    repository.respondContact(person.id, true)
    status.value = "사용자를 추가했습니다."
}

internal suspend fun removeChatContact(
    repository: ChatRepository,
    person: ChatContact,
    status: MutableState<String>,
) {
    repository.removeContact(person.id)
    status.value = "사용자 목록에서 제외했습니다. 기존 대화 이력은 유지됩니다."
}
