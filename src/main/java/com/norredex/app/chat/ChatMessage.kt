/*
 * Holds one chat message decoded from snake_case JSON, with defaults for absent fields; expired()
 * reports expiry from the photo flag or the creation time.
 */
package com.norredex.app.chat

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The || short-circuits, so a true photoExpired skips parsing createdAt through chatInstant.
 * Otherwise a message created 31 days ago is before now minus 2592000 seconds (30 days) and counts
 * as expired, while one created 29 days ago does not.
 */
@Serializable
data class ChatMessage(
    val id: String,
    @SerialName("room_id") val roomId: String,
    @SerialName("sender_id") val senderId: String? = null,
    val body: String = "",
    @SerialName("photo_path") val photoPath: String? = null,
    @SerialName("photo_expired") val photoExpired: Boolean = false,
    // raw 문자열로 받고, 필요할 때 chatInstant로 파싱한다.
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("source_device_id") val sourceDeviceId: String? = null,
    @SerialName("source_device_name") val sourceDeviceName: String? = null,
    @SerialName("target_device_name") val targetDeviceName: String? = null,
    // 전송 대상 기기
    @SerialName("target_device_id") val targetDeviceId: String? = null,
    @SerialName("message_kind") val messageKind: String = "chat",
    @SerialName("expires_at") val expiresAt: String? = null,
    // 전송 상태 문자열
    @SerialName("delivery_state") val deliveryState: String = "서버 저장",
) {
    /** 사진이 만료됐거나 생성 후 30일(2592000초)이 지났으면 true */
    fun expired(): Boolean =
        photoExpired ||
            chatInstant(createdAt).isBefore(Instant.now().minusSeconds(2592000L))
}
