/*
 * Maps the backend's wire DTOs to the app's domain types and back, and implements the call and
 * contact repositories over OkHttp. Call, template, record and preference requests go to the HTTP
 * base URL in endpointStore, which is re-read on every request. Contact, QR-login and script
 * requests go to the fixed veltanixBaseUrl. Every HTTP request passes through execute, which turns
 * a non-2xx reply into an IOException. Many public methods catch that failure and return a default
 * value. Live call updates arrive in observeCall as a callbackFlow fed by a WebSocket.
 */
package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.SubscriptionUsage
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime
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
 * Tags with this prefix hold encoded participants rather than display labels. withParticipantTags
 * writes them and toRecordParticipant parses them back.
 */
private const val ParticipantTagPrefix = "participant:"

internal fun BackendRecordDto.toDomain(): CallRecord {
    // Participant tags become contacts and are left out of the visible tags, so a tag list written
    // by withParticipantTags reads back without showing participants twice.
    val participants = tags.mapNotNull { tag -> tag.toRecordParticipant() }
    return CallRecord(id, contactName, phone, summary, durationSeconds.toClock(), "", tags.filterNot { it.startsWith(ParticipantTagPrefix) }, transcript = transcripts.sortedBy { it.seq }.map { it.toDomain() }, participants = participants)
}

/**
 * Drops any existing participant tags, then adds one tag per contact in the form prefix +
 * id|name|phone. For example, contact (c9, Ann, 123) becomes participant:c9|Ann|123. Dropping the
 * old tags first keeps repeated saves from piling up duplicates.
 */
internal fun List<String>.withParticipantTags(participants: List<Contact>): List<String> =
    filterNot { it.startsWith(ParticipantTagPrefix) } + participants.map { "$ParticipantTagPrefix${it.id}|${it.name}|${it.phone}" }

/**
 * Returns null for ordinary tags and for tags with fewer than three fields. With limit = 3, only
 * the first two '|' split the text and everything after them stays in the phone field. Role and
 * note are not encoded, so they come back empty.
 */
private fun String.toRecordParticipant(): Contact? {
    if (!startsWith(ParticipantTagPrefix)) return null
    val fields = removePrefix(ParticipantTagPrefix).split("|", limit = 3)
    return if (fields.size == 3) Contact(fields[0], fields[1], fields[2], "", "") else null
}

internal fun Contact.toBackendDto() = BackendContactDto(id = id, name = name, phone = phone, role = role, note = note)

internal fun Contact.toVeltanixDto() = VeltanixContactRequestDto(
    id = id,
    name = name,
    phone = phone,
    role = role,
    note = note,
)

/**
 * Inverse of toSpeaker below, so the two must use the same strings. Persisted transcripts are read
 * back through toSpeaker.
 */
internal fun Speaker.toBackendString(): String = when (this) {
    Speaker.System -> "system"
    Speaker.Owner -> "owner"
    Speaker.Ai -> "ai"
    Speaker.Other -> "other"
}

internal fun DomesticLicensedVendor.toWireValue(): String = when (this) {
    DomesticLicensedVendor.AgoraConversationalAi -> "agora_conversational_ai"
    DomesticLicensedVendor.RonglianSip -> "ronglian_sip"
    DomesticLicensedVendor.AliyunVoice -> "aliyun_voice"
    DomesticLicensedVendor.TencentCloudVoice -> "tencent_cloud_voice"
    DomesticLicensedVendor.IflytekOutbound -> "iflytek_outbound"
}

/**
 * The type string tells the two shapes apart. Only the fields of the matching shape are set:
 * scenario and version ids for enterprise, title and prompt for custom.
 */
internal fun AiScriptSelection.toBackendDto(): BackendAiScriptSelectionDto = when (this) {
    is AiScriptSelection.Enterprise -> BackendAiScriptSelectionDto(type = "enterprise", scenarioId = scenarioId, scriptVersionId = scriptVersionId, name = name)
    is AiScriptSelection.Custom -> BackendAiScriptSelectionDto(type = "custom", title = title, prompt = prompt)
}

/**
 * A template with no timestamp, or one that cannot be parsed, gets 0.
 */
internal fun BackendTemplateDto.updatedAtMillis(): Long = updatedAt?.toIsoEpochMillis() ?: 0

/**
 * Tries an instant ending in Z first, then a string with a numeric offset. Anything else,
 * including a blank string, yields 0 rather than throwing.
 */
internal fun String.toIsoEpochMillis(): Long = runCatching { Instant.parse(this).toEpochMilli() }
    .recoverCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }
    .getOrDefault(0)

/**
 * normalizedNumber replaces the contact's phone when it is non-null. Transcript lines are sorted
 * by seq, so display order follows seq whatever the array order.
 */
internal fun BackendSessionDto.toDomain(): AiCallSession = AiCallSession(
    id = id,
    contact = contact.toDomain(normalizedNumber),
    task = task,
    vendor = vendor.toDomesticVendor(),
    status = status.toCallStatus(),
    elapsedSeconds = elapsedSeconds,
    transcript = transcripts.sortedBy { it.seq }.map { it.toDomain() },
    summary = summary,
    canTakeOver = canTakeover,
)

/**
 * A non-null override always wins over the DTO phone, even an empty string.
 */
private fun BackendContactDto.toDomain(phoneOverride: String? = null): Contact = Contact(
    id = id,
    name = name,
    phone = phoneOverride ?: phone,
    role = role,
    note = note,
)

/**
 * Only elapsed seconds come over the wire, so toClock formats the time label from them.
 */
private fun BackendTranscriptDto.toDomain(): TranscriptLine = TranscriptLine(
    id = id,
    speaker = speaker.toSpeaker(),
    text = text,
    timeLabel = elapsedSeconds.toClock(),
)

/**
 * Any unrecognised string lands in the else branch and gives the same vendor that preferences()
 * selects by default.
 */
private fun String.toDomesticVendor(): DomesticLicensedVendor = when (this) {
    "ronglian_sip" -> DomesticLicensedVendor.RonglianSip
    "iflytek_outbound" -> DomesticLicensedVendor.IflytekOutbound
    "aliyun_voice" -> DomesticLicensedVendor.AliyunVoice
    "tencent_cloud_voice" -> DomesticLicensedVendor.TencentCloudVoice
    else -> DomesticLicensedVendor.AgoraConversationalAi
}

/**
 * Any status string not listed is treated as Failed. ObserveCallListener counts Failed as
 * terminal.
 */
private fun String.toCallStatus(): CallStatus = when (this) {
    "created" -> CallStatus.Created
    "dialing" -> CallStatus.Dialing
    "ringing" -> CallStatus.Ringing
    "answered" -> CallStatus.Answered
    "in_progress" -> CallStatus.InProgress
    "human_takeover" -> CallStatus.HumanTakeover
    "ended" -> CallStatus.Ended
    "summarized" -> CallStatus.Summarized
    "failed" -> CallStatus.Failed
    else -> CallStatus.Failed
}

/**
 * Unknown speaker strings fall back to System.
 */
private fun String.toSpeaker(): Speaker = when (this) {
    "system" -> Speaker.System
    "owner" -> Speaker.Owner
    "ai" -> Speaker.Ai
    "other" -> Speaker.Other
    else -> Speaker.System
}

/**
 * Turns a two-part "m:ss" label back into seconds for persistRecord. For example, "3:07" gives
 * 3*60+7 = 187. Any other shape, such as "1:02:03" or an empty string, gives 0, and a non-numeric
 * part counts as 0.
 */
internal fun String.clockToSeconds(): Int = split(":").takeIf { it.size == 2 }
    ?.let { (minute, second) -> (minute.toIntOrNull() ?: 0) * 60 + (second.toIntOrNull() ?: 0) }
    ?: 0

/**
 * Built-in sample contacts that contacts() returns without any network call. Remote contacts come
 * only from syncContacts.
 */
internal fun backendDefaultContacts(): List<Contact> = listOf(
    Contact("c1", "李总", "138 0013 8000", "客户负责人", "常用联系人，偏正式沟通", isFavorite = true),
    Contact("c2", "张医生", "010-88889999", "诊所", "预约和检查结果确认", isFavorite = false),
    Contact("c3", "王律师", "13812348888", "法律顾问", "合同、合规事项", isFavorite = true),
    Contact("c4", "陈经理", "15000012345", "供应商", "报价与交付排期", isFavorite = false),
)

/**
 * The endpoint store defaults to an in-memory copy of the given base URLs. The default client sets
 * a read timeout of 0, which in OkHttp turns the timeout off, so neither HTTP reads nor the
 * long-lived transcript socket are cut off by an idle timer. The same tokenProvider feeds
 * AuthInterceptor and the socket URL.
 */
class BackendNexCallRepository(
    httpBaseUrl: String = BackendConfig.DEFAULT_HTTP_BASE_URL,
    wsBaseUrl: String = BackendConfig.DEFAULT_WS_BASE_URL,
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
    // ignoreUnknownKeys lets extra server fields through without failing the decode. The field is
    // internal so ObserveCallListener can reuse it.
    internal val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    private val localContacts = backendDefaultContacts()
    // Trailing slashes are stripped because every path joined to this URL starts with '/'.
    private val veltanixBaseUrl = veltanixHttpBaseUrl.trim().trimEnd('/')

    override fun contacts(): List<Contact> = localContacts

    // Always empty here. Call history comes only from syncRecords.
    override fun records(): List<CallRecord> = emptyList()

    // Fixed defaults that are not loaded from the backend. Server-side values come through
    // syncPreferences and syncPreferenceFlags.
    override fun preferences(): CallPreferences = CallPreferences(
        selectedVendor = DomesticLicensedVendor.AgoraConversationalAi,
        openingDisclosure = true,
        autoSummary = true,
        privacyGuard = true,
        retentionDays = 30,
    )

    override fun usage(): SubscriptionUsage = SubscriptionUsage(
        planName = "个人内测版",
        usedMinutes = 0,
        includedMinutes = 120,
    )

    // Enterprise script selections are rejected before any request is sent; error throws
    // IllegalStateException with this message. Only custom scripts reach the outbound endpoint.
    // The reply is decoded as the new session, and HTTP failures reach the caller as IOException
    // from execute.
    override suspend fun startAiCall(request: OutboundCallRequest): AiCallSession {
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

    // The socket uses the WebSocket base URL, not the HTTP one. A non-blank token is appended as a
    // query parameter.
    override fun observeCall(session: AiCallSession): Flow<AiCallSession> = callbackFlow {
        val endpoints = endpointStore.current().normalized()
        val token = tokenProvider()
        val wsUrl = buildString {
            append(endpoints.wsBaseUrl)
            append("/ws/calls/")
            append(session.id)
            append("/transcript")
            if (!token.isNullOrBlank()) {
                append("?token=")
                append(token)
            }
        }
        val request = Request.Builder().url(wsUrl).build()
        // Forwards session updates pushed over the socket into the flow.
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that fail to decode are dropped silently. trySend never blocks the socket
                // thread, and it drops an update when the flow's buffer is full.
                runCatching { json.decodeFromString<BackendSessionDto>(text).toDomain() }
                    .onSuccess { trySend(it) }
            }

            // A socket failure ends the flow with that error. A normal server close (onClosing) ends it
            // without an error.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                close(t)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                close()
            }
        }
        val webSocket = client.newWebSocket(request, listener)

        // Runs when the collector cancels or when the listener closes the flow. 1000 is the
        // WebSocket normal-closure code.
        awaitClose {
            webSocket.close(1000, "client closed")
        }
    }

    // takeOver and endCall both post an empty JSON object and return the session in the server's
    // reply as the new state.
    override suspend fun takeOver(session: AiCallSession): AiCallSession {
        val responseText = postJson("/api/v1/calls/${session.id}/takeover", "{}")
        return json.decodeFromString<BackendSessionDto>(responseText).toDomain()
    }

    override suspend fun endCall(session: AiCallSession): AiCallSession {
        val responseText = postJson("/api/v1/calls/${session.id}/end", "{}")
        return json.decodeFromString<BackendSessionDto>(responseText).toDomain()
    }

    // The response body is ignored, but HTTP errors still throw to the caller.
    override suspend fun injectOwnerInstruction(session: AiCallSession, text: String) {
        postJson(
            path = "/api/v1/calls/${session.id}/commands",
            body = json.encodeToString(BackendCommandDto(instruction = text)),
        )
    }

    // A reply with ok == false throws even on HTTP 200, using the server's error text or a
    // fallback message when that text is blank. Only an explicit false counts as an error.
    override suspend fun syncContacts(): List<Contact> {
        val response = json.decodeFromString<VeltanixContactsResponseDto>(getJsonFromVeltanix("/api/crm/contacts"))
        if (response.ok == false) {
            throw IOException(response.error.ifBlank { "VeltaNix 联系人服务异常" })
        }
        return response.rows.map { it.toDomain() }
    }

    // Follows the same ok/error rule as syncContacts. When the reply carries no data, the contact
    // passed in is returned unchanged.
    override suspend fun upsertContact(contact: Contact): Contact {
        val body = json.encodeToString(contact.toVeltanixDto())
        val responseText = postJsonToVeltanix("/api/crm/contacts", body)
        val response = json.decodeFromString<VeltanixContactResponseDto>(responseText)
        if (response.ok == false) {
            throw IOException(response.error.ifBlank { "VeltaNix 联系人保存失败" })
        }
        return response.data?.toDomain() ?: contact
    }

    // Any failure, HTTP errors included, becomes false. The response body is ignored.
    override suspend fun removeContact(id: String): Boolean {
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

    // Scan and confirm report failure to the caller through Result, while cancel discards any
    // failure.
    override suspend fun pcQrScan(qrId: String): Result<Unit> = runCatching {
        postJsonToVeltanix("/api/auth/qr/$qrId/scan", "{}")
        Unit
    }

    override suspend fun pcQrConfirm(qrId: String): Result<Unit> = runCatching {
        postJsonToVeltanix("/api/auth/qr/$qrId/confirm", "{}")
        Unit
    }

    override suspend fun pcQrCancel(qrId: String) {
        runCatching { postJsonToVeltanix("/api/auth/qr/$qrId/cancel", "{}") }
    }

    // Any network or decode failure yields an empty list, the same value callers see when there
    // are no records.
    override suspend fun syncRecords(): List<CallRecord> = runCatching {
        json.decodeFromString<List<BackendRecordDto>>(getJson("/api/v1/records"))
            .map { it.toDomain() }
    }.getOrDefault(emptyList())

    // Unlike most sync methods here, this one does not catch errors, so they reach the caller.
    override suspend fun syncTemplates(): List<TemplateItem> {
        return json.decodeFromString<List<BackendTemplateDto>>(getJson("/api/v1/templates"))
            .map { TemplateItem(it.id, it.title, it.content, it.updatedAtMillis()) }
    }

    // A null id creates the template by POST; otherwise PUT writes to that id. Either way the
    // reply is decoded into the saved item, and any failure returns null.
    override suspend fun upsertTemplate(id: String?, title: String, content: String): TemplateItem? {
        return runCatching {
            val body = json.encodeToString(BackendTemplateCreateDto(title = title, content = content))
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

    // Returns true only when the DELETE comes back 2xx.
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
                    // updatedAt is kept as the raw string and also parsed to millis, which is 0
                    // when it cannot be parsed. Any failure in the request or decode gives an
                    // empty list.
                    ScriptTemplateItem(
                        scenarioId = it.scenarioId,
                        name = it.name,
                        scriptVersionId = it.scriptVersionId,
                        updatedAt = it.updatedAt,
                        updatedAtMillis = it.updatedAt.toIsoEpochMillis(),
                        publishStatus = it.publishStatus,
                    )
                }
        }.getOrDefault(emptyList())
    }

    // Decodes the preferences resource as a flat String-to-Boolean map. If any value is not a
    // boolean, decoding fails and the result is an empty map.
    override suspend fun syncPreferenceFlags(): Map<String, Boolean> = runCatching {
        json.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), getJson("/api/v1/preferences"))
    }.getOrDefault(emptyMap())

    // PUTs to the same resource as savePreferences. Failures are discarded.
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

    // Returns the raw JSON text that syncPreferenceFlags decodes, or "{}" on any failure, so the
    // result is always a JSON object.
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

    // Builds the record locally from a session. The id gets a "record-" prefix, which
    // persistRecord strips to recover the session id; for example, session s42 becomes record-s42.
    override fun recordFromSession(session: AiCallSession): CallRecord = CallRecord(
        id = "record-${session.id}",
        contactName = session.contact.name,
        phone = session.contact.phone,
        summary = session.summary ?: "已完成 AI 外呼。",
        durationLabel = session.elapsedSeconds.toClock(),
        timeLabel = "刚刚",
        tags = listOf(session.vendor.displayName, session.status.label),
        task = session.task,
        transcript = session.transcript,
        participants = listOf(session.contact),
    )

    // Converts the record to wire form: the duration label is parsed to seconds, participants are
    // folded into tags, and transcript seq numbers run from 0 in list order. Any failure is
    // swallowed, and nothing here retries the upload.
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
                    transcripts = record.transcript.mapIndexed { index, line ->
                        BackendTranscriptCreateDto(
                            seq = index,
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

    // getJson and postJson read the HTTP base URL from endpointStore on every call, so a changed
    // endpoint applies to the next request. The two helpers that follow use the fixed
    // veltanixBaseUrl.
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

    // The blocking OkHttp execute runs on Dispatchers.IO, and use closes the response in every
    // case. The body is read before the status check so an error reply can supply its detail
    // field. For example, a 404 with {"detail":"not found"} throws IOException("HTTP 404: not
    // found"). If the body cannot be decoded or the detail is blank, the status message is used
    // instead.
    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val detail = runCatching {
                    json.decodeFromString<BackendErrorDto>(body).detail
                }.getOrDefault(response.message)
                throw IOException("HTTP ${response.code}: ${detail.ifBlank { response.message }}")
            }
            body
        }
    }
}
