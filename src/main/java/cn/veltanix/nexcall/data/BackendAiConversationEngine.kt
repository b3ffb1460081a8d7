/*
 * Talks to two backends over OkHttp. One is a script service at a base URL given at construction,
 * used by startCall and by every call whose id starts with "veltanix-app-". The other is an
 * endpoint read from endpointStore on each request, used for all other calls. startCall opens a
 * script session and returns its id with the opening reply; later turns on that id are posted to
 * the session's messages route and read back as a server-sent event stream, which is regrouped
 * into sentence-sized pieces. Other calls send the task, the mapped transcript and the latest
 * utterance as JSON. All blocking network work runs on Dispatchers.IO; session failures surface as
 * IOException, while the generic routes turn failures into null.
 */
package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 向后端请求 AI 通话的下一句回复与通话总结。
 * 以 "veltanix-app-" 开头的通话走话术服务会话接口；其余走通用接口，网络失败时返回 null。
 */
class BackendAiConversationEngine(
    private val endpointStore: BackendEndpointStore,
    private val tokenProvider: () -> String? = { null },
    veltanixHttpBaseUrl: String = "http://www.service.example",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build(),
) : AiConversationEngine {

    // ignoreUnknownKeys lets the response DTOs decode bodies that carry extra fields instead of
    // failing.
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    private val veltanixBaseUrl = veltanixHttpBaseUrl.trim().trimEnd('/')
    override suspend fun startCall(request: OutboundCallRequest): AiConversationStart? {
        // Only enterprise script selections open a session; any other selection returns null
        // without sending a request.
        val selection = request.scriptSelection as? AiScriptSelection.Enterprise ?: return null
        val payload = AppAiCallStartRequestDto(
            contact = AppAiCallContactDto(
                id = request.contact.id,
                name = request.contact.name,
                phone = request.contact.phone,
            ),
            scriptSelection = selection.toAppDto(),
        )
        val req = Request.Builder()
            .url("$veltanixBaseUrl/api/app/ai-calls")
            .post(json.encodeToString(AppAiCallStartRequestDto.serializer(), payload).toRequestBody(mediaType))
            .withBearer(tokenProvider())
            .build()
        return withContext(Dispatchers.IO) {
            // use closes the response on every path, including the IOExceptions thrown inside it.
            client.newCall(req).execute().use { http ->
                val text = http.body?.string().orEmpty()
                // The body is read before the status check so that the error message can include
                // what the server sent back.
                if (!http.isSuccessful) {
                    throw IOException("企业话术模板启动失败：${veltanixErrorMessage(text, http.message)}")
                }
                val data = json.decodeFromString(AppAiCallStartResponseDto.serializer(), text).data
                val start = AiConversationStart(data.callId, data.assistantReply.trim())
                // The id addresses every later message of the session and the reply is the opening
                // line, so a blank in either counts as a failed start rather than being returned.
                if (start.callId.isBlank() || start.assistantReply.isBlank()) {
                    throw IOException("企业话术模板启动失败：话术服务未返回有效开场白")
                }
                start
            }
        }
    }

    override suspend fun respond(
        task: String,
        history: List<TranscriptLine>,
        utterance: String,
        callId: String,
    ): String? {
        // Session calls never reach the generic endpoint, and on this path failures throw
        // IOException instead of returning null.
        if (callId.startsWith("veltanix-app-")) {
            return respondWithVeltanixAppSession(callId, utterance)
        }
        // mapNotNull drops every transcript line that toTurnDto maps to null, so the history sent
        // can be shorter than the transcript.
        val body = RespondRequestDto(
            task = task,
            utterance = utterance,
            history = history.mapNotNull { it.toTurnDto() },
        )
        val token = tokenProvider()
        // The endpoint is read again for each request, so a change in the store applies from the
        // next turn onward.
        val request = Request.Builder()
            .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/calls/respond")
            .post(json.encodeToString(RespondRequestDto.serializer(), body).toRequestBody(mediaType))
            .withBearer(token)
            .build()
        return withContext(Dispatchers.IO) {
            // runCatching turns connection errors, unreadable bodies and JSON decode failures into
            // null, the same as a non-2xx status.
            runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val text = response.body?.string().orEmpty()
                    // A reply that is empty after trimming also becomes null, so callers only ever
                    // receive non-blank text.
                    json.decodeFromString(RespondResponseDto.serializer(), text).reply.trim()
                        .takeIf { it.isNotBlank() }
                }
            }.getOrNull()
        }
    }

    override suspend fun summarize(task: String, history: List<TranscriptLine>): String? {
        val body = SummaryRequestDto(
            task = task,
            history = history.mapNotNull { it.toTurnDto() },
        )
        val token = tokenProvider()
        val builder = Request.Builder()
            .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/calls/summary")
            .post(json.encodeToString(SummaryRequestDto.serializer(), body).toRequestBody(mediaType))
        // The Authorization header is added only when the token is non-blank; otherwise the
        // request goes out without one.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        val request = builder.build()
        return withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val text = response.body?.string().orEmpty()
                    json.decodeFromString(SummaryResponseDto.serializer(), text).summary.trim()
                        .takeIf { it.isNotBlank() }
                }
            }.getOrNull()
        }
    }

    override suspend fun respondStreaming(
        task: String,
        history: List<TranscriptLine>,
        utterance: String,
        callId: String,
        onSentence: suspend (String) -> Unit,
    ) {
        if (callId.startsWith("veltanix-app-")) {
            respondWithVeltanixAppSessionStream(callId, utterance, onSentence)
            return
        }
        val body = RespondRequestDto(
            task = task,
            utterance = utterance,
            history = history.mapNotNull { it.toTurnDto() },
        )
        val token = tokenProvider()
        val builder = Request.Builder()
            .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/calls/respond/stream")
            .post(json.encodeToString(RespondRequestDto.serializer(), body).toRequestBody(mediaType))
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        val request = builder.build()
        // streamed records whether at least one sentence reached onSentence, and it decides the
        // fallback below.
        var streamed = false
        withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val source = response.body?.source() ?: return@use
                    // 每个非空行作为一句交付上层。
                    while (true) {
                        // readUtf8Line returns null at end of stream, which ends the loop; blank
                        // lines are skipped and do not count as output.
                        val line = source.readUtf8Line() ?: break
                        val sentence = line.trim()
                        if (sentence.isNotEmpty()) {
                            streamed = true
                            onSentence(sentence)
                        }
                    }
                }
            }
        }
        // If the stream failed or produced nothing, the non-streaming respond is tried once. If
        // any sentence was already delivered, a later error is not retried, so no sentence is sent
        // twice.
        if (!streamed) {
            respond(task, history, utterance, callId)?.let { onSentence(it) }
        }
    }

    private suspend fun respondWithVeltanixAppSession(callId: String, utterance: String): String {
        val final = StringBuilder()
        // Each piece is trimmed before delivery and the pieces are appended without a separator,
        // so whitespace at piece boundaries is not kept.
        respondWithVeltanixAppSessionStream(callId, utterance) { sentence -> final.append(sentence) }
        return final.toString().trim().takeIf { it.isNotBlank() }
            ?: throw IOException("AI 续聊失败：话术服务未返回回复")
    }

    private suspend fun respondWithVeltanixAppSessionStream(
        callId: String,
        utterance: String,
        onSentence: suspend (String) -> Unit,
    ) {
        val payload = AppAiCallMessageRequestDto(userText = utterance)
        val req = Request.Builder()
            .url("$veltanixBaseUrl/api/app/ai-calls/$callId/messages")
            .post(json.encodeToString(AppAiCallMessageRequestDto.serializer(), payload).toRequestBody(mediaType))
            .withBearer(tokenProvider())
            .build()
        // streamed, buffer, currentEvent and currentData are shared by the two local functions;
        // one event's fields gather here until a blank line ends it.
        var streamed = false
        val buffer = StringBuilder()
        var currentEvent = ""
        val currentData = mutableListOf<String>()

        // 未强制时，攒够 24 个字符或遇到回复边界才交付。
        suspend fun flushBuffer(force: Boolean) {
            val text = buffer.toString().trim()
            // For example, a buffered "Hello" of 5 characters with no boundary waits for more
            // deltas, and is delivered once the trimmed text reaches 24 characters. force skips
            // this threshold, but blank text is never delivered.
            if (!force && text.length < 24 && !text.endsWithAnyReplyBoundary()) return
            if (text.isBlank()) return
            buffer.clear()
            streamed = true
            onSentence(text)
        }

        suspend fun handleEvent() {
            // Repeated blank lines have nothing pending, so they do not dispatch an empty
            // "message" event.
            if (currentEvent.isBlank() && currentData.isEmpty()) return
            // Several data lines of one event are joined with newlines before parsing; data that
            // does not parse gives null.
            val dataText = currentData.joinToString("\n")
            val data = parseJsonObjectOrNull(dataText)
            // An event without an event: field is treated as "message". Like any other name not
            // listed here, it is ignored, but its state is still reset.
            when (currentEvent.ifBlank { "message" }) {
                "reply_delta" -> {
                    // The "text" field is used first, and "delta" only when "text" is blank or
                    // absent.
                    val delta = data?.stringValue("text").orEmpty()
                        .ifBlank { data?.stringValue("delta").orEmpty() }
                    if (delta.isNotBlank()) {
                        buffer.append(delta)
                        flushBuffer(force = false)
                    }
                }
                "done" -> {
                    // A done event with no data, or whose data does not mark ok as false, only
                    // flushes what remains in the buffer.
                    if (data != null && data.booleanFalse("ok")) {
                        throw IOException("AI 续聊失败：${data.stringValue("error").ifBlank { "话术服务返回失败" }}")
                    }
                    flushBuffer(force = true)
                }
                "error" -> {
                    val message = data?.stringValue("error").orEmpty()
                    throw IOException("AI 续聊失败：${message.ifBlank { "话术服务流中断" }}")
                }
            }
            currentEvent = ""
            currentData.clear()
        }

        withContext(Dispatchers.IO) {
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    val text = response.body?.string().orEmpty()
                    throw IOException("AI 续聊失败：${veltanixErrorMessage(text, response.message)}")
                }
                val source = response.body?.source()
                    ?: throw IOException("AI 续聊失败：话术服务未返回流")
                while (true) {
                    val line = source.readUtf8Line()
                    // The end of the stream dispatches any event that was not closed by a blank
                    // line.
                    if (line == null) {
                        handleEvent()
                        break
                    }
                    when {
                        line.isBlank() -> handleEvent()
                        line.startsWith("event:") -> currentEvent = line.substringAfter("event:").trim()
                        // Only event: and data: lines are read, and other lines are ignored.
                        // trimStart removes the space after the colon but keeps trailing text.
                        line.startsWith("data:") -> currentData += line.substringAfter("data:").trimStart()
                    }
                }
                // This delivers any tail shorter than 24 characters that no boundary has flushed.
                flushBuffer(force = true)
                if (!streamed) {
                    throw IOException("AI 续聊失败：话术服务未返回回复")
                }
            }
        }
    }

}
