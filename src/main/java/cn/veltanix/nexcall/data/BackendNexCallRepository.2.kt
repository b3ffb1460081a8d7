package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.SubscriptionUsage
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Read timeout 0 disables OkHttp's read timeout, so an idle transcript socket is not dropped by
 * the client. Connect and write stay bounded at 5 and 10 seconds.
 */
class BackendNexCallRepository(
    httpBaseUrl: String = "http://10.0.2.2:8000",
    wsBaseUrl: String = "ws://10.0.2.2:8000",
    veltanixHttpBaseUrl: String = "https://www.veltanix.cn",
    private val endpointStore: BackendEndpointStore = InMemoryBackendEndpointStore(
        BackendEndpointConfig(httpBaseUrl = httpBaseUrl, wsBaseUrl = wsBaseUrl),
    ),
    private val tokenProvider: () -> String? = { null },
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(AuthInterceptor(tokenProvider))
        .build(),
) : NexCallRepository, RemoteContactRepository {
    // Unknown fields in server JSON are skipped, so fields added by the server don't break
    // decoding of the DTOs.
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    private val localContacts = backendDefaultContacts()
    private val veltanixBaseUrl = veltanixHttpBaseUrl.trim().trimEnd('/')

    override fun contacts(): List<Contact> = localContacts

    override fun records(): List<CallRecord> = emptyList()

    override fun preferences(): CallPreferences = CallPreferences(
        productionVendor = DomesticLicensedVendor.AgoraConversationalAi,
        defaultAiDisclosure = true,
        callLogsEnabled = true,
        strictConsentMode = true,
        maxManualTakeoverSeconds = 30,
    )

    override fun usage(): SubscriptionUsage = SubscriptionUsage(
        planName = "个人内测版",
        usedAiSeconds = 0,
        totalAiSeconds = 120,
    )

    override suspend fun startAiCall(request: OutboundCallRequest): AiCallSession {
        // Enterprise script selections are rejected with IllegalStateException before any network
        // request is sent.
        if (request.scriptSelection is AiScriptSelection.Enterprise) {
            error("企业话术模板需要真机 IVR 通话能力，请检查设备管理权限和 IVR SDK 支持")
        }
        val responseText = postJson(
            path = "/api/v1/calls/outbound",
            body = json.encodeToString(
                BackendOutboundCallRequestDto(
                    contact = request.contact.toBackendDto(),
                    task = request.task,
                    vendor = request.vendor.toWireValue(),
                    openingDisclosure = request.openingDisclosure,
                    ownerTakeoverEnabled = request.ownerTakeoverEnabled,
                    scriptSelection = request.scriptSelection.toBackendDto(),
                ),
            ),
        )

        return json.decodeFromString<BackendSessionDto>(responseText).toDomain()
    }

    // The endpoint and token are read when collection starts, so later changes in the store apply
    // only to the next collection.
    override fun observeCall(session: AiCallSession): Flow<AiCallSession> = callbackFlow {
        val endpoints = endpointStore.current().normalized()
        val token = tokenProvider()
        val wsUrl = buildString {
            append(endpoints.wsBaseUrl)
            append("/ws/calls/")
            append(session.id)
            append("/transcript")
            // The token is added as a query parameter only when it is non-blank. Otherwise the URL
            // carries no query string.
            if (!token.isNullOrBlank()) {
                append("?token=")
                append(token)
            }
        }
        val request = Request.Builder().url(wsUrl).build()
        // Forwards session updates pushed over the socket into the flow.
        val listener = object : WebSocketListener() {
            // Frames that fail to decode are skipped without closing the flow. trySend does not
            // suspend, so an update is lost if the channel buffer is full.
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { json.decodeFromString<BackendSessionDto>(text).toDomain() }
                    .onSuccess { trySend(it) }
            }

            // A socket failure ends the flow with that error. A normal server close at 114 ends it
            // without an error.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                close(t)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                close()
            }
        }
        val webSocket = client.newWebSocket(request, listener)

        // Runs when the collector cancels or the channel closes, and sends close code 1000 so the
        // server sees a normal closure.
        awaitClose {
            webSocket.close(1000, "client closed")
        }
    }

    override suspend fun takeOver(session: AiCallSession): AiCallSession {
        val responseText = postJson("/api/v1/calls/${session.id}/takeover", "{}")
        return json.decodeFromString<BackendSessionDto>(responseText).toDomain()
    }

    override suspend fun endCall(session: AiCallSession): AiCallSession {
        val responseText = postJson("/api/v1/calls/${session.id}/end", "{}")
        return json.decodeFromString<BackendSessionDto>(responseText).toDomain()
    }

    override suspend fun injectOwnerInstruction(session: AiCallSession, text: String) {
        postJson(
            path = "/api/v1/calls/${session.id}/commands",
            body = json.encodeToString(BackendCommandDto(text = text)),
        )
    }

    override suspend fun syncContacts(): List<Contact> {
        val response = json.decodeFromString<VeltanixContactsResponseDto>(getJsonFromVeltanix("/api/crm/contacts"))
        // Only an explicit ok=false counts as failure. A missing ok field is treated as success.
        if (response.ok == false) {
            throw IOException(response.error.ifBlank { "VeltaNix 联系人服务异常" })
        }
        return response.rows.map { it.toDomain() }
    }

    override suspend fun upsertContact(contact: Contact): Contact {
        val body = json.encodeToString(contact.toVeltanixDto())
        val responseText = postJsonToVeltanix("/api/crm/contacts", body)
        val response = json.decodeFromString<VeltanixContactResponseDto>(responseText)
        if (response.ok == false) {
            throw IOException(response.error.ifBlank { "VeltaNix 联系人保存失败" })
        }
        // If the server returns no data, the caller gets back the contact it passed in, unchanged.
        return response.data?.toDomain() ?: contact
    }

    override suspend fun removeContact(id: String): Boolean {
        // Any failure, whether network or HTTP status, is reported as false rather than thrown.
        return try {
            execute(
                Request.Builder()
                    .url("$veltanixBaseUrl/api/crm/contacts/${id}")
                    .delete()
                    .build(),
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    // The response body is ignored. Success means only that the request returned a 2xx status.
    override suspend fun pcQrScan(qrId: String): kotlin.Result<Unit> = runCatching {
        postJsonToVeltanix("/api/auth/qr/$qrId/scan", "{}")
        Unit
    }

    override suspend fun pcQrConfirm(qrId: String): kotlin.Result<Unit> = runCatching {
        postJsonToVeltanix("/api/auth/qr/$qrId/confirm", "{}")
        Unit
    }

    override suspend fun pcQrCancel(qrId: String) {
        // Failures are swallowed, so cancelling never throws to the caller.
        runCatching { postJsonToVeltanix("/api/auth/qr/$qrId/cancel", "{}") }
    }

    // Any failure yields an empty list, which callers cannot tell apart from having no records.
    override suspend fun syncRecords(): List<CallRecord> = runCatching {
        json.decodeFromString<List<BackendRecordDto>>(getJson("/api/v1/records"))
            .map { it.toDomain() }
    }.getOrDefault(emptyList())

    // Unlike the other sync methods, errors here propagate to the caller.
    override suspend fun syncTemplates(): List<TemplateItem> {
        return json.decodeFromString<List<BackendTemplateDto>>(getJson("/api/v1/templates"))
            .map { TemplateItem(it.id, it.title, it.content, it.updatedAtMillis()) }
    }

    override suspend fun upsertTemplate(id: String?, title: String, content: String): TemplateItem? {
        return runCatching {
            val body = json.encodeToString(BackendTemplateCreateDto(title = title, content = content))
            // A null id creates a template with POST. A non-null id replaces that template with
            // PUT. Any failure returns null.
            val text = if (id == null) {
                postJson("/api/v1/templates", body)
            } else {
                execute(
                    Request.Builder()
                        .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/templates/$id")
                        .put(body.toRequestBody(mediaType))
                        .build(),
                )
            }
            json.decodeFromString<BackendTemplateDto>(text).let {
                TemplateItem(it.id, it.title, it.content, it.updatedAtMillis())
            }
        }.getOrNull()
    }

    override suspend fun removeTemplate(id: String): Boolean {
        return runCatching {
            execute(
                Request.Builder()
                    .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/templates/$id")
                    .delete()
                    .build(),
            )
            true
        }.getOrDefault(false)
    }

    override suspend fun syncScriptTemplates(): List<ScriptTemplateItem> {
        // Cloud endpoint GET /api/app/scripts returns {items: [...]}, not a bare array.
        return runCatching {
            json.decodeFromString<AppScriptsResponseDto>(getJsonFromVeltanix("/api/app/scripts"))
                .items
                .map {
                    ScriptTemplateItem(
                        scenarioId = it.scenarioId,
                        name = it.name,
                        versionId = it.scriptVersionId,
                        updatedAtLabel = it.updatedAt,
                        updatedAtMillis = it.updatedAt.toIsoEpochMillis(),
                    )
                }
        }.getOrDefault(emptyList())
    }

    override suspend fun syncPreferenceFlags(): Map<String, Boolean> = runCatching {
        json.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), getJson("/api/v1/preferences"))
    }.getOrDefault(emptyMap())

    override suspend fun savePreferenceFlags(flags: Map<String, Boolean>) {
        runCatching {
            execute(
                Request.Builder()
                    .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/preferences")
                    .put(json.encodeToString(MapSerializer(String.serializer(), Boolean.serializer()), flags).toRequestBody(mediaType))
                    .build(),
            )
        }
    }

    // A failed fetch returns "{}", so callers always receive a JSON object string.
    override suspend fun syncPreferences(): String = runCatching { getJson("/api/v1/preferences") }.getOrDefault("{}")

    override suspend fun savePreferences(body: String) {
        runCatching {
            execute(
                Request.Builder()
                    .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/preferences")
                    .put(body.toRequestBody(mediaType))
                    .build(),
            )
        }
    }

    // The id is "record-" plus the session id, and persistRecord strips that prefix to recover
    // sessionId. Session "abc" becomes "record-abc", which maps back to "abc".
    override fun recordFromSession(session: AiCallSession): CallRecord = CallRecord(
        id = "record-${session.id}",
        contactName = session.contact.name,
        phone = session.contact.phone,
        summary = session.summary ?: "已完成 AI 外呼。",
        durationLabel = session.elapsedSeconds.toClock(),
        finishedAtLabel = "刚刚",
        tags = listOf(session.vendor.displayName, session.status.label),
        task = session.task,
        transcript = session.transcript,
        participants = listOf(session.contact),
    )

    // durationLabel is parsed back to seconds with clockToSeconds, so it must stay in the toClock
    // format. Transcript sequence numbers start at 0 in list order. Failures are swallowed.
    override suspend fun persistRecord(record: CallRecord) {
        runCatching {
            val body = json.encodeToString(
                BackendRecordCreateDto(
                    id = record.id,
                    sessionId = record.id.removePrefix("record-"),
                    contactName = record.contactName,
                    phone = record.phone,
                    summary = record.summary,
                    durationSeconds = record.durationLabel.clockToSeconds(),
                    tags = record.tags.withParticipantTags(record.participants),
                    transcript = record.transcript.mapIndexed { index, line ->
                        BackendTranscriptCreateDto(
                            sequence = index,
                            speaker = line.speaker.toBackendString(),
                            text = line.text,
                        )
                    },
                ),
            )
            execute(
                Request.Builder()
                    .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/records")
                    .post(body.toRequestBody(mediaType))
                    .build(),
            )
        }
    }

    private suspend fun postJson(path: String, body: String): String {
        val request = Request.Builder()
            .url("${endpointStore.current().normalized().httpBaseUrl}$path")
            .post(body.toRequestBody(mediaType))
            .build()
        return execute(request)
    }

    private suspend fun postJsonToVeltanix(path: String, body: String): String {
        val request = Request.Builder()
            .url("$veltanixBaseUrl$path")
            .post(body.toRequestBody(mediaType))
            .build()
        return execute(request)
    }

    private suspend fun getJsonFromVeltanix(path: String): String {
        val request = Request.Builder()
            .url("$veltanixBaseUrl$path")
            .get()
            .build()
        return execute(request)
    }

    private suspend fun getJson(path: String): String {
        val request = Request.Builder()
            .url("${endpointStore.current().normalized().httpBaseUrl}$path")
            .get()
            .build()
        return execute(request)
    }

    // Runs the blocking OkHttp call on the IO dispatcher. `use` closes the response on both the
    // success and the throw path. Any non-2xx status throws IOException.
    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Prefers the server's "detail" field. If the body is not a BackendErrorDto, or
                // the detail is blank, the HTTP reason phrase is used instead. A 404 with no JSON
                // body gives "HTTP 404: Not Found".
                val detail = runCatching {
                    json.decodeFromString<BackendErrorDto>(body).detail
                }.getOrDefault(response.message)
                throw IOException("HTTP ${response.code}: ${detail.ifBlank { response.message }}")
            }
            body
        }
    }
}
