/*
 * Converts errors and server responses into Korean messages for the user, with an optional retry
 * delay. userNotice chooses by exception type and passes REST errors, with their parsed body,
 * status and Retry-After header, to responseNotice. userMessage then appends the wait text built
 * by retryWaitText. Free text from a server or an exception reaches the user only if
 * safeNoticeText accepts it.
 */
package com.norredex.app.data

import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Notice meant for the user.
 *
 * [retryAfterSeconds] is the delay before trying again. [estimated]
 * marks whether that delay is an estimate.
 */
data class UserNotice(
    val message: String,
    val retryAfterSeconds: Long = 0,
    val estimated: Boolean = false,
)

// 서버/네트워크 내부 정보(URL, 헤더, 예외명, SQL 등)가 담긴 문장을 걸러낸다.
private val unsafeNoticeTextPattern = Regex(
    "https?://|URL:|Headers:|HTTP request|HTTP \\d{3}|Http Method:|Authorization|Bearer |apikey|SQLSTATE|PGRST|Supabase|SMTP|Stacktrace|\\b\\w*Exception\\b|[A-Z]:\\\\|\\b(?:SELECT|INSERT|UPDATE|DELETE|relation|constraint)\\b|[{}<>\\r\\n]",
    RegexOption.IGNORE_CASE
)

/**
 * Trimmed text that is empty or longer than 320 characters yields null, so callers fall back to
 * their own message.
 */
private fun safeNoticeText(value: String?): String? =
    value?.trim()
        ?.takeIf { it.length in 1..320 }
        ?.takeIf { text ->
            // 허용 목록 방식: 한글 안내 문장만 통과. 영문/코드 대신 안전한 일반 안내로 대체한다.
            text.contains(Regex("[가-힣]")) &&
                !unsafeNoticeTextPattern.containsMatchIn(text)
        }

fun responseNotice(
    body: JsonObject?,
    status: Int,
    retryHeader: String? = null,
    fallback: String
): UserNotice {
    // The first key present wins even if its value is not a primitive, in which case code is null.
    val code = ((body?.get("code") ?: body?.get("error_code") ?: body?.get("error"))
        as? JsonPrimitive)
        ?.contentOrNull
    val explicitRetrySeconds = (body
        ?.get("retryAfterSeconds")
        as? JsonPrimitive)
        ?.longOrNull

    // A numeric header counts as seconds. Otherwise the header is read as an RFC 1123 date and
    // converted to seconds from now, rounded up and never negative; for example, 1500 ms ahead
    // gives 2. A null or unparsable header yields null.
    val headerRetrySeconds = retryHeader?.toLongOrNull() ?: runCatching {
        val retryAtMillis = ZonedDateTime.parse(
            retryHeader,
            DateTimeFormatter.RFC_1123_DATE_TIME
        ).toInstant().toEpochMilli()
        ((retryAtMillis - System.currentTimeMillis() + 999L) / 1000L).coerceAtLeast(0L)
    }.getOrNull()

    // The order is body value, then header, then a guess for status 429 (3600 s for the email rate
    // code, 300 s otherwise), then 0. The result is clamped, so a body value of 100000 becomes
    // 86400.
    val estimatedRetrySeconds = when {
        explicitRetrySeconds != null -> explicitRetrySeconds
        headerRetrySeconds != null -> headerRetrySeconds
        status == 429 -> when (code) {
            "over_email_send_rate_limit" -> 3600L
            else -> 300L
        }
        else -> 0L
    }.coerceIn(0L, 86400L)

    // A body flag overrides. Without one, the delay counts as estimated only when it came from the
    // 429 guess.
    val explicitEstimated = (body
        ?.get("retryAfterEstimated")
        as? JsonPrimitive)
        ?.booleanOrNull

    // For other codes, the filtered server message is used first, then rate-limit text on 429,
    // then fallback.
    return UserNotice(
        message = when (code) {
            "email_send_limit" -> "인증메일 발송 한도에 도달했습니다."
            "email_resend_cooldown" -> "인증메일을 다시 보내려면 잠시 기다려 주세요."
            "email_unavailable" -> "인증메일을 보내지 못했습니다. 잠시 후 다시 시도하거나 관리자에게 문의해 주세요."
            "login_rate_limit" -> "로그인 요청이 많아 잠시 제한되었습니다."
            "verification_rate_limit" -> "인증 확인 요청이 많아 잠시 제한되었습니다."
            "invalid_credentials", "invalid_login_credentials" ->
                "아이디 또는 이메일과 비밀번호를 확인해 주세요."
            else -> safeNoticeText((body
                ?.get("message")
                as? JsonPrimitive)
                ?.contentOrNull)
                ?: if (status == 429) "요청이 많아 잠시 제한되었습니다." else fallback
        },
        retryAfterSeconds = estimatedRetrySeconds,
        estimated = explicitEstimated ?: (
            status == 429 &&
                explicitRetrySeconds == null &&
                headerRetrySeconds == null
            )
    )
}

/**
 * Network exceptions get fixed messages with no wait. Any other exception's message is shown only
 * if it passes safeNoticeText.
 */
fun userNotice(error: Throwable, fallback: String): UserNotice = when (error) {
    is UserNoticeException -> error.notice
    is RestException -> {
        // If the body is not a JSON object, it becomes null, and the notice then rests on the
        // status and header alone.
        val body = runCatching {
            Json.parseToJsonElement(error.error).jsonObject
        }.getOrNull()
        responseNotice(
            body = body,
            status = error.statusCode,
            retryHeader = error.response.headers["Retry-After"],
            fallback = fallback
        )
    }
    is HttpRequestTimeoutException ->
        UserNotice("서버 응답이 늦어지고 있습니다. 잠시 후 다시 시도해 주세요.")
    is HttpRequestException, is UnknownHostException, is ConnectException ->
        UserNotice("인터넷 연결을 확인한 뒤 다시 시도해 주세요.")
    is SocketTimeoutException ->
        UserNotice("연결 시간이 초과되었습니다. 잠시 후 다시 시도해 주세요.")
    is FileNotFoundException ->
        UserNotice("파일을 찾을 수 없습니다. 파일을 다시 선택해 주세요.")
    else -> UserNotice(safeNoticeText(error.message) ?: fallback)
}

fun userMessage(error: Throwable, fallback: String): String {
    val notice = userNotice(error, fallback)
    // The wait text is added, after a space, only when the delay is positive.
    val wait = if (notice.retryAfterSeconds > 0) {
        " ${retryWaitText(notice.retryAfterSeconds.toInt(), notice.estimated)}"
    } else ""
    return notice.message + wait
}

/**
 * For example, 125 gives 2분 5초 and 45 gives 45초. The estimated flag switches to wording that
 * presents the duration as an upper bound.
 */
fun retryWaitText(seconds: Int, estimated: Boolean = false): String {
    val minutes = seconds / 60
    val rest = if (seconds >= 60) seconds % 60 else seconds
    val duration = buildString {
        if (seconds >= 60) append("${minutes}분 ")
        append("${rest}초")
    }
    return if (estimated) "최대 $duration 후 다시 요청해 주세요." else "$duration 후 다시 요청할 수 있습니다."
}

/**
 * JvmName avoids a JVM signature clash with the top-level functions that take the same parameters.
 */
@JvmName("userNoticeOf")
fun Throwable.userNotice(fallback: String): UserNotice = userNotice(this, fallback)

@JvmName("userMessageOf")
fun Throwable.userMessage(fallback: String): String = userMessage(this, fallback)
