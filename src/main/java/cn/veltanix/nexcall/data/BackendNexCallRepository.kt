package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection
import java.time.Instant
import java.time.OffsetDateTime

private const val ParticipantTagPrefix = "participant:"

internal fun BackendRecordDto.toDomain(): CallRecord {
    val participants = tags.mapNotNull { tag -> tag.toRecordParticipant() }
    // Participant tags become participants and are hidden from the plain tag list; transcripts are
    // ordered by seq.
    return CallRecord(id, contactName, phone, summary, durationSeconds.toClock(), "", tags.filterNot { it.startsWith(ParticipantTagPrefix) }, transcripts = transcripts.sortedBy { it.seq }.map { it.toDomain() }, participants = participants)
}

/**
 * Existing participant tags are replaced, not appended, so reapplying does not duplicate them.
 * Example: ["vip", "participant:c9|A|1"] with one contact (c1, N, 1) gives ["vip",
 * "participant:c1|N|1"].
 */
internal fun List<String>.withParticipantTags(participants: List<Contact>): List<String> =
    filterNot { it.startsWith(ParticipantTagPrefix) } + participants.map { "$ParticipantTagPrefix${it.id}|${it.name}|${it.phone}" }

private fun String.toRecordParticipant(): Contact? {
    if (!startsWith(ParticipantTagPrefix)) return null
    // Limit 3 keeps any extra "|" inside the phone field; an id or name containing "|" would shift
    // the fields.
    val fields = removePrefix(ParticipantTagPrefix).split("|", limit = 3)
    // Role and note are not stored in the tag, so they come back empty.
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

internal fun AiScriptSelection.toBackendDto(): BackendAiScriptSelectionDto = when (this) {
    is AiScriptSelection.Enterprise -> BackendAiScriptSelectionDto(mode = "enterprise", scenarioId = scenarioId, scriptVersionId = scriptVersionId, variantId = name)
    is AiScriptSelection.Custom -> BackendAiScriptSelectionDto(mode = "custom", title = title, prompt = prompt)
}

/**
 * A missing updatedAt counts as 0, the same as an unparseable one.
 */
internal fun BackendTemplateDto.updatedAtMillis(): Long = updatedAt?.toIsoEpochMillis() ?: 0

/**
 * Tries Instant first, then OffsetDateTime; a string neither accepts yields 0.
 */
internal fun String.toIsoEpochMillis(): Long = runCatching { Instant.parse(this).toEpochMilli() }
    .recoverCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }
    .getOrDefault(0)

internal fun BackendSessionDto.toDomain(): AiCallSession = AiCallSession(
    id = id,
    contact = contact.toDomain(normalizedNumber),
    task = task,
    vendor = vendor.toDomesticVendor(),
    status = status.toCallStatus(),
    elapsedSeconds = elapsedSeconds,
    transcript = transcripts.sortedBy { it.seq }.map { it.toDomain() },
    summary = summary,
    canTakeover = canTakeover,
)

private fun BackendContactDto.toDomain(phoneOverride: String? = null): Contact = Contact(
    id = id,
    name = name,
    phone = phoneOverride ?: phone,
    role = role,
    note = note,
)

private fun BackendTranscriptDto.toDomain(): TranscriptLine = TranscriptLine(
    id = id,
    speaker = speaker.toSpeaker(),
    text = text,
    elapsedLabel = elapsedSeconds.toClock(),
)

/**
 * Unknown vendor strings fall back to AgoraConversationalAi; keep in step with toWireValue.
 */
private fun String.toDomesticVendor(): DomesticLicensedVendor = when (this) {
    "ronglian_sip" -> DomesticLicensedVendor.RonglianSip
    "iflytek_outbound" -> DomesticLicensedVendor.IflytekOutbound
    "aliyun_voice" -> DomesticLicensedVendor.AliyunVoice
    "tencent_cloud_voice" -> DomesticLicensedVendor.TencentCloudVoice
    else -> DomesticLicensedVendor.AgoraConversationalAi
}

/**
 * Unknown statuses map to Failed, which the WebSocket listener treats as terminal.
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

private fun String.toSpeaker(): Speaker = when (this) {
    "system" -> Speaker.System
    "owner" -> Speaker.Owner
    "ai" -> Speaker.Ai
    "other" -> Speaker.Other
    else -> Speaker.System
}

/**
 * "03:25" gives 205; anything not exactly two colon-separated parts gives 0, and a non-numeric
 * part counts as 0.
 */
internal fun String.clockToSeconds(): Int = split(":").takeIf { it.size == 2 }
    ?.let { (minute, second) -> (minute.toIntOrNull() ?: 0) * 60 + (second.toIntOrNull() ?: 0) }
    ?: 0

/**
 * 205 gives "03:25"; minutes do not roll into hours, so 3725 gives "62:05".
 */
internal fun Int.toClock(): String = "%02d:%02d".format(this / 60, this % 60)

internal fun backendDefaultContacts(): List<Contact> = listOf(
    Contact("c1", "李总", "138 0013 8000", "客户负责人", "常用联系人，偏正式沟通", isVip = true),
    Contact("c2", "张医生", "010-88889999", "诊所", "预约和检查结果确认", isVip = false),
    Contact("c3", "王律师", "13812348888", "法律顾问", "合同、合规事项", isVip = true),
    Contact("c4", "陈经理", "15000012345", "供应商", "报价与交付排期", isVip = false),
)
