package com.norredex.app.data

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject

private fun HttpRequestBuilder.configureFunctionCall(
    functions: Functions,
    body: JsonObject,
    headers: Headers,
    region: FunctionRegion,
    requestRegion: FunctionRegion,
) {
    method = HttpMethod.Post
    // Caller headers go in first; the region set last replaces every region header before it, so
    // one region is sent.
    this.headers.appendAll(headers)
    header("x-region", requestRegion.value)
    // The body is encoded with the Functions serializer as a JsonObject.
    setBody(functions.serializer.encode(typeOf<JsonObject>(), body))
    this.headers["x-region"] = region.value
}
