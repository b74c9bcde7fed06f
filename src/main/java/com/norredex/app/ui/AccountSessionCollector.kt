/*
 * Watches each emitted profile list for the current user and sets a status message when that user
 * becomes inactive or when their sessionNotBefore value differs from the first one seen.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.MemoRepository
import com.norredex.app.data.UserProfileDto

import kotlinx.coroutines.flow.FlowCollector

internal class AccountSessionCollector(
    private var initialCutoff: String?,
    private val repository: MemoRepository,
    private val statusState: MutableState<String>,
) : FlowCollector<List<UserProfileDto>> {
    override suspend fun emit(value: List<UserProfileDto>) {
        val currentUserId = repository.currentUserId()
        // Lists that do not contain the current user are ignored.
        val profile = value.firstOrNull { it.id == currentUserId } ?: return
        if (!profile.isActive) {
            statusState.value = "계정 사용 권한이 변경되었습니다. 관리자에게 확인해 주세요."
        } else if (initialCutoff == null) {
            // The first active emission only records the cutoff, and a later differing value
            // triggers the warning.
            initialCutoff = profile.sessionNotBefore
        } else if (initialCutoff != profile.sessionNotBefore) {
            statusState.value = "계정 인증 정보가 변경되었습니다. 연결 상태를 확인해 주세요."
        }
    }
}
