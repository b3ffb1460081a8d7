/*
 * Declares the AI call engine contract together with the helpers shared by its implementations:
 * detecting reply boundaries in text, lenient JSON parsing and field reading, adding a bearer
 * header to OkHttp requests, mapping transcript lines and script selections to DTOs, and pulling a
 * readable message out of error bodies. parseJsonObjectOrNull and veltanixErrorMessage give null
 * or a fallback instead of throwing on malformed JSON.
 */
package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** AI 通话的开场、下一句回复与总结。 */
interface AiConversationEngine {
    /**
     * Of the four operations, only respondStreaming hands its text out through the onSentence
     * callback; the other three return their result as a nullable value.
     */
    suspend fun startCall(request: OutboundCallRequest): AiConversationStart?
    suspend fun respond(task: String, history: List<TranscriptLine>, utterance: String, callId: String): String?
    suspend fun summarize(task: String, history: List<TranscriptLine>): String?
    suspend fun respondStreaming(
        task: String,
        history: List<TranscriptLine>,
        utterance: String,
        callId: String,
        onSentence: suspend (String) -> Unit,
    )
}

/**
 * True when the text ends in a full-width or ASCII sentence, semicolon or comma mark, so "好的，" and
 * "ok," both count, but "ok" does not.
 */
internal fun String.endsWithAnyReplyBoundary(): Boolean =
    endsWith("。") ||
        endsWith("？") ||
        endsWith("?") ||
        endsWith("！") ||
        endsWith("!") ||
        endsWith("；") ||
        endsWith(";") ||
        endsWith("，") ||
        endsWith(",")

/** 忽略未知字段的 Json 实例，用于解析后端返回的 JSON。 */
private val lenientJson = Json { ignoreUnknownKeys = true }

/**
 * Any parse failure, or JSON whose top level is not an object such as an array, yields null rather
 * than an exception.
 */
internal fun parseJsonObjectOrNull(text: String): JsonObject? =
    runCatching { lenientJson.parseToJsonElement(text).jsonObject }.getOrNull()

/**
 * A missing key or a JSON null gives an empty string; any other primitive value is returned
 * trimmed.
 */
internal fun JsonObject.stringValue(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull.orEmpty().trim()

/**
 * Only a value whose content is exactly "false" returns true; the literal false and the string
 * "false" both match, while a missing key returns false.
 */
internal fun JsonObject.booleanFalse(key: String): Boolean =
    this[key]?.jsonPrimitive?.contentOrNull == "false"

/**
 * The header is added only for a non-blank token, and the same builder is returned so calls can be
 * chained.
 */
internal fun Request.Builder.withBearer(token: String?): Request.Builder {
    if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
    return this
}

/**
 * Only AI and other-party lines are mapped; every other speaker gives null.
 */
internal fun TranscriptLine.toTurnDto(): ConversationTurnDto? = when (speaker) {
    Speaker.Ai -> ConversationTurnDto(speaker = "ai", text = text)
    Speaker.Other -> ConversationTurnDto(speaker = "other", text = text)
    else -> null
}

/**
 * A custom script sends only its type, while an enterprise script also carries the scenario id,
 * script version id and name.
 */
internal fun AiScriptSelection.toAppDto(): AppAiScriptSelectionDto = when (this) {
    is AiScriptSelection.Custom -> AppAiScriptSelectionDto(type = "custom")
    is AiScriptSelection.Enterprise -> AppAiScriptSelectionDto(
        type = "enterprise",
        scenarioId = scenarioId,
        scriptVersionId = scriptVersionId,
        name = name,
    )
}

/** 解析 `{ "error", "detail" }` 形式的错误体，取不到时返回 [fallback]。 */
internal fun veltanixErrorMessage(payload: String, fallback: String): String =
    runCatching {
        // Any decode failure drops through to getOrDefault, which returns the fallback.
        val dto = lenientJson.decodeFromString<VeltanixErrorDto>(payload)
        // error is preferred, then detail, then the fallback; for example
        // {"error":"","detail":"x"} gives "x".
        dto.error.ifBlank { dto.detail }.ifBlank { fallback }
    }.getOrDefault(fallback)
