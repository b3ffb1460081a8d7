/*
 * Serves fixed in-memory data and plays a timed, scripted AI call. Contacts, records, preferences
 * and usage return constant values. A call starts through the injected gateway, and the session it
 * returns is passed to observeCall, which emits successive copies moving from Ringing through
 * Answered and InProgress to Summarized. takeOver and endCall each return an altered copy of the
 * session they receive, and recordFromSession turns a session into a CallRecord. The repository
 * holds no mutable state of its own.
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
import cn.veltanix.nexcall.domain.telephony.DemoLicensedTelephonyGateway
import cn.veltanix.nexcall.domain.telephony.LicensedTelephonyGateway
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Both constructor parameters have defaults, so it can be built with no arguments or given a
 * different gateway or contact list.
 */
class DemoNexCallRepository(
    private val gateway: LicensedTelephonyGateway = DemoLicensedTelephonyGateway(),
    private val seedContacts: List<Contact> = demoContacts,
) : NexCallRepository {

    override fun contacts(): List<Contact> = seedContacts

    /**
     * A new list with two fixed entries is built on each call, and sessions converted by
     * recordFromSession are never added to it.
     */
    override fun records(): List<CallRecord> = listOf(
        CallRecord("record-1", "王律师", "+8613812348888", "确认明天下午 3 点线上沟通合同修订，对方会提前发红线版。", "02:48", "今天 09:42", listOf("已承诺", "待跟进")),
        CallRecord("record-2", "陈经理", "+8615000012345", "AI 说明机主在会议中，对方接受 17:30 后回电。", "01:36", "昨天 18:12", listOf("已转人工")),
    )

    override fun preferences(): CallPreferences = CallPreferences(
        selectedVendor = DomesticLicensedVendor.AgoraConversationalAi,
        openingDisclosure = true,
        autoSummary = true,
        privacyGuard = true,
        retentionDays = 30,
    )

    override fun usage(): SubscriptionUsage = SubscriptionUsage("个人内测版", 38, 120)

    override suspend fun startAiCall(request: OutboundCallRequest): AiCallSession =
        gateway.startOutboundCall(request)

    /**
     * This is a cold flow, so each collector replays the script from the session it was given, and
     * new lines are appended to whatever transcript that session already holds.
     */
    override fun observeCall(session: AiCallSession): Flow<AiCallSession> = flow {
        var current = session.copy(
            status = CallStatus.Ringing,
            transcript = session.transcript + TranscriptLine("system-1", Speaker.System, "正在呼叫 ${session.contact.name}，等待对方接听。", "00:04"),
        )
        emit(current)
        delay(850)
        current = current.copy(
            status = CallStatus.Answered,
            elapsedSeconds = 6,
            transcript = current.transcript + TranscriptLine("ai-1", Speaker.Ai, "您好，我是机主的 AI 电话助手。本次通话会生成文字摘要，请问现在方便沟通吗？", "00:06"),
        )
        emit(current)
        listOf(
            TranscriptLine("other-1", Speaker.Other, "可以，你说。", "00:10"),
            TranscriptLine("ai-2", Speaker.Ai, "机主让我转达：${session.task}", "00:15"),
            TranscriptLine("other-2", Speaker.Other, "收到。麻烦告诉他我会先看材料，晚一点同步反馈。", "00:27"),
            TranscriptLine("ai-3", Speaker.Ai, "好的，我会记录为待跟进事项。还有其他需要我带给机主的吗？", "00:35"),
            TranscriptLine("other-3", Speaker.Other, "没有了，谢谢。", "00:43"),
        ).forEachIndexed { index, line ->
            delay(700)
            // elapsedSeconds follows 10 + index * 9, which gives 10, 19, 28, 37 and 46 for the
            // five scripted lines.
            current = current.copy(
                status = CallStatus.InProgress,
                elapsedSeconds = 10 + index * 9,
                transcript = current.transcript + line,
            )
            emit(current)
        }
        delay(600)
        // This is the last emission, and the flow completes after it.
        current = current.copy(
            status = CallStatus.Summarized,
            elapsedSeconds = 58,
            summary = "已向 ${session.contact.name} 转达任务；对方会先查看材料并稍后反馈，需机主后续跟进。",
        )
        emit(current)
    }

    override suspend fun takeOver(session: AiCallSession): AiCallSession {
        delay(180)
        // The owner line's id comes from the current transcript size, so the id changes as the
        // transcript grows. Its time label is derived from elapsedSeconds.
        return session.copy(
            status = CallStatus.HumanTakeover,
            transcript = session.transcript + TranscriptLine("owner-${session.transcript.size}", Speaker.Owner, "我已接入，这里我来继续沟通。", session.elapsedSeconds.toClock()),
        )
    }

    override suspend fun endCall(session: AiCallSession): AiCallSession {
        delay(160)
        // An existing summary is kept. The fallback text applies only when none exists, for
        // example when the call ends before the flow reaches Summarized.
        return session.copy(status = CallStatus.Ended, summary = session.summary ?: "通话已由机主结束，系统保留当前转写并等待补充总结。")
    }

    /**
     * Tags are the vendor's display name followed by the status label, so a session ended by the
     * owner is tagged with Ended's label.
     */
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
}
