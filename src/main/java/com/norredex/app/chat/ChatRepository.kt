package com.norredex.app.chat

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json

private val chatRepositoryJson = Json { ignoreUnknownKeys = true }

/**
 * Accepts only ISO-8601 text with an offset and throws otherwise.
 */
fun chatInstant(value: String): Instant = OffsetDateTime.parse(value).toInstant()
