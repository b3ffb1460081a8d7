/*
 * Places and manages calls in which an AI talks to the other party through the device's own SIM:
 * the dialer places or ends the call and the controller switches AI injection on or off and pushes
 * speech into the live call. Each start path checks controller support and turns injection on. It
 * stores an opening line in pendingOpeningLine and returns a new session, which observe sends
 * first and then passes to observeCalls. speak waits up to 5 s on the realtimeInjectReady gate,
 * streams synthesized PCM if it opens in time, and otherwise falls back to text injection. The
 * bottom-level helpers filter short or noisy ASR text and format transcript lines.
 */
package cn.veltanix.nexcall.vivo

import android.util.Log

import cn.veltanix.nexcall.data.AiConversationEngine
import cn.veltanix.nexcall.data.VivoTtsTuning
import cn.veltanix.nexcall.data.VoiceSynthesizer
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.DomesticNumberValidator
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection
import cn.veltanix.nexcall.domain.telephony.DomesticTelephonyPolicy
import cn.veltanix.nexcall.domain.telephony.LicensedTelephonyGateway
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * vivo 端侧 IVR 版 [LicensedTelephonyGateway]：用本机 SIM 拨号，
 * AI 在通话内注入语音与对方说话。
 */
class VivoIvrTelephonyGateway(
    internal val controller: VivoIvrController,
    private val dialer: DeviceCallPlacer,
    internal val conversationEngine: AiConversationEngine? = null,
    /** 克隆声流式合成；为空时只走 vivo 端侧 TTS */
    internal val voiceSynthesizer: VoiceSynthesizer? = null,
) : LicensedTelephonyGateway {

    /**
     * Opening line shared between the start methods, which overwrite it, and observe, which shows
     * it as the first AI transcript line; when it is null observe uses its own default greeting.
     */
    internal var pendingOpeningLine: String? = null

    /**
     * 实时注入闸门：speak() 流式注入前最多等待 5 秒，未就绪则回退 Mode A。
     */
    @Volatile
    internal var realtimeInjectReady: CompletableDeferred<Unit> = CompletableDeferred()

    /**
     * 将文本注入当前通话对方（语音从对方侧播出）。有 [VoiceSynthesizer] 时优先流式合成 PCM 注入；
     * 闸门未就绪、合成失败或未注入任何字节时，回退 Mode A（controller.injectText，vivo 端侧 TTS）。
     */
    suspend fun speak(text: String): SpeakOutcome {
        val synth = voiceSynthesizer
        // Without a synthesizer the gate is never awaited and speech goes straight to text
        // injection.
        if (synth != null) {
            // 等待实时注入通路就位，超时则不走流式注入
            val injectReady = withTimeoutOrNull(REALTIME_INJECT_READY_TIMEOUT_MS) { realtimeInjectReady.await() }
            // withTimeoutOrNull returns null only on timeout, because await yields Unit once the
            // deferred completes.
            if (injectReady == null) {
                Log.w(IVR_LOG_TAG, "speak 实时注入闸门未就绪(5000ms)，回退 Mode A")
            } else {
                // Counts only chunks whose injectPcm16 call succeeded, so a stream whose every
                // chunk fails leaves 0 even if synthesis reports true.
                var injectedBytes = 0
                // Any exception thrown by synthesis or by the chunk callback becomes false here
                // instead of leaving speak.
                val ok = runCatching {
                    synth.synthesizeStreaming(text) { bytes ->
                        val r = controller.injectPcm16(bytes)
                        if (r.isSuccess) injectedBytes += bytes.size
                    }
                }.getOrDefault(false)
                Log.i(IVR_LOG_TAG, "speak clonedVoice 流式注入 ok=$ok bytes=$injectedBytes")
                // Both conditions are needed. For example, ok=true with 3200 bytes returns
                // ClonedVoicePlayed, but ok=true with 0 bytes falls through and the text is spoken
                // again by the device TTS.
                if (ok && injectedBytes > 0) {
                    return SpeakOutcome.ClonedVoicePlayed
                }
            }
            // 闸门未就绪或流式失败：回退 Mode A
        }
        // Reached when there is no synthesizer, the gate timed out, or streaming produced nothing
        // usable.
        val result = controller.injectText(text, VivoTtsTuning.speaker())
        Log.i(IVR_LOG_TAG, "speak vivoTts ok=${result.isSuccess} error=${result.error}")
        // VivoTtsQueued only means the controller accepted the text, not that playback has
        // finished.
        return if (result.isSuccess) SpeakOutcome.VivoTtsQueued else SpeakOutcome.Failed
    }

    /**
     * 把 [VivoTtsTuning] 的 rate/volume/pitch/speaker 设到 vivo 端侧 TTS。
     */
    private fun applyVivoVoicePrefs() {
        val tuning = VivoTtsTuning
        // The engine is set up before its parameters are set; the setTtsParams result is only
        // logged, so a failure here never stops a call.
        controller.initTtsOnce()
        val r = controller.setTtsParams(tuning.rate(), tuning.volume(), tuning.pitch(), tuning.speaker())
        Log.i(IVR_LOG_TAG, "applyVivoVoicePrefs rate=${tuning.rate()} vol=${tuning.volume()} pitch=${tuning.pitch()} speaker=${tuning.speaker()} ok=${r.isSuccess}")
    }

    /** 来电模式：通过企业接口 answerCall 接听来电 */
    fun answerIncoming(): Boolean {
        val r = controller.answerCall()
        Log.i(IVR_LOG_TAG, "answerIncoming enterprise ok=${r.isSuccess} value=${r.value} error=${r.error}")
        // A successful SDK call whose value is false or null still counts as not answered.
        return r.isSuccess && r.value == true
    }

    override suspend fun startOutboundCall(request: OutboundCallRequest): AiCallSession {
        val decision = DomesticTelephonyPolicy.evaluate(request)
        // require throws IllegalArgumentException carrying the policy reason, before any device
        // state changes.
        require(decision.allowed) { decision.reason.toString() }
        val support = controller.inspectSupport()
        // Only admin rights and AI inject support are required here; realtime inject support
        // appears only in the error text.
        val engineStart = if (support.hasExpectedAdmin && support.supportsAiInject) {
            // If enabling injection fails, orThrow aborts the start before any dialing happens.
            controller.setAiInjectEnabled(true).orThrow()
            applyVivoVoicePrefs()
            // With no engine configured, engineStart is null and both the opening line and the
            // call id fall back to defaults.
            conversationEngine?.startCall(request)
        } else {
            // 无 IVR 能力：企业话术给出明确提示，其余抛不支持
            if (request.scriptSelection is AiScriptSelection.Enterprise) {
                // Enterprise scripts get an IllegalStateException with a diagnostic text; every
                // other script gets VivoIvrUnsupportedException.
                error("企业话术模板需要真机 IVR 通话能力，请检查设备管理权限和 IVR SDK 支持（admin=${support.hasExpectedAdmin} aiInject=${support.supportsAiInject} realtime=${support.supportsRealtimeInject}）")
            }
            throw VivoIvrUnsupportedException(snapshot = support)
        }
        if (request.scriptSelection is AiScriptSelection.Enterprise) {
            // An Enterprise script cannot proceed without an engine session, so a null engine or a
            // null start result throws here.
            check(engineStart != null) { "企业话术模板启动失败：未建立 VeltaNix AI 会话" }
        }
        // 开场白作为首句，通话接通后播报：优先用 AI 引擎的 assistantReply，否则按 openingDisclosure 用固定开场白
        pendingOpeningLine = engineStart?.assistantReply
            ?: if (request.openingDisclosure) "您好，我是机主的 AI 助手，现在方便说话吗？" else null
        // The number dialled is the policy's normalized form, and the session contact below
        // carries the same value.
        dialer.placeCall(decision.normalizedNumber)
        // Without an engine call id the id is built from the current time in milliseconds.
        val callId = engineStart?.callId ?: "vivo-${System.currentTimeMillis()}"
        return AiCallSession(
            id = callId,
            contact = request.contact.copy(phone = decision.normalizedNumber),
            task = request.task.trim(),
            vendor = request.vendor,
            status = CallStatus.Dialing,
            elapsedSeconds = 0,
            transcript = listOf(
                TranscriptLine(
                    id = "system-0",
                    speaker = Speaker.System,
                    text = "vivo 端侧 IVR：已用本机 SIM 拨号，接通后由 AI 在通话内说话。",
                    timeLabel = "00:00",
                ),
            ),
        )
    }

    override suspend fun placeManualDial(e164: String) {
        val decision = DomesticNumberValidator.validate(e164)
        // require throws IllegalArgumentException with the validator's reason, so nothing is
        // dialled for a rejected number.
        require(decision.isAllowed) { decision.reason.toString() }
        dialer.placeCall(decision.normalized)
    }

    /** 挂断当前通话：SDK endCall，再由本机拨号器挂断。 */
    override suspend fun endManualDial() {
        // The SDK result is only logged; the local dialer ends the call whether or not it
        // succeeded.
        val r = controller.endCall()
        Log.i("CallOverlay", "endCall admin=$r")
        dialer.endCallNow()
    }

    /** 机主把进行中的通话交给 AI 接管 */
    suspend fun takeOverWithAi(contact: Contact, task: String): AiCallSession {
        val support = controller.inspectSupport()
        // Same capability gate as startOutboundCall, but here no script choice changes which
        // exception is thrown.
        if (!(support.hasExpectedAdmin && support.supportsAiInject)) {
            throw VivoIvrUnsupportedException(snapshot = support)
        }
        controller.setAiInjectEnabled(true).orThrow()
        pendingOpeningLine = "接下来由机主的 AI 助手继续和您沟通。"
        // Status starts at InProgress because the call is already connected when the AI takes
        // over.
        return AiCallSession(
            id = "vivo-takeover-${System.currentTimeMillis()}",
            contact = contact,
            task = task.ifBlank { "机主请 AI 接管本次通话：礼貌继续沟通、记录要点，必要时请对方稍候或留言。" },
            vendor = DomesticLicensedVendor.AgoraConversationalAi,
            status = CallStatus.InProgress,
            elapsedSeconds = 0,
            transcript = listOf(
                TranscriptLine(
                    id = "system-0",
                    speaker = Speaker.System,
                    text = "机主已将通话转交 AI 接管，由 AI 在通话内继续沟通。",
                    timeLabel = "00:00",
                ),
            ),
        )
    }

    /** 来电模式：AI 代接 */
    suspend fun startIncomingAiAnswer(
        callerNumber: String,
        contactName: String = "来电",
    ): AiCallSession {
        val support = controller.inspectSupport()
        if (!(support.hasExpectedAdmin && support.supportsAiInject)) {
            throw VivoIvrUnsupportedException(snapshot = support)
        }
        controller.setAiInjectEnabled(true).orThrow()
        applyVivoVoicePrefs()
        // This line replaces any earlier value, so the session observed next shows this greeting.
        pendingOpeningLine = "您好，机主现在不方便接听，我是他的 AI 电话助手，可以帮您转达。请问您是哪位、有什么事呢？"
        val contact = Contact(
            id = "caller",
            name = contactName,
            phone = callerNumber,
            role = "",
            note = "",
        )
        // Status is Ringing and isIncoming is true; answering the call is a separate step through
        // answerIncoming.
        return AiCallSession(
            id = "vivo-in-${System.currentTimeMillis()}",
            contact = contact,
            task = "代机主接听来电：礼貌问清对方身份与来意，简短应答并记录要点，必要时请对方稍后再联系或留言。",
            vendor = DomesticLicensedVendor.AgoraConversationalAi,
            status = CallStatus.Ringing,
            elapsedSeconds = 0,
            transcript = listOf(
                TranscriptLine(
                    id = "system-0",
                    speaker = Speaker.System,
                    text = "vivo 端侧 IVR：AI 代接来电，由 AI 在通话内与对方沟通。",
                    timeLabel = "00:00",
                ),
            ),
            isIncoming = true,
        )
    }

    fun observe(session: AiCallSession): Flow<AiCallSession> = callbackFlow {
        // The opening line is added at the fixed label 00:02 on a copy; the session passed in is
        // not modified.
        val current = session.copy(
            transcript = session.transcript +
                TranscriptLine(
                    id = "agent-script",
                    speaker = Speaker.Ai,
                    text = pendingOpeningLine ?: "您好，我是机主的 AI 助手，现在方便说话吗？",
                    timeLabel = "00:02",
                ),
        )
        // Sending first lets the collector see the opening line before any SDK callback fires.
        send(current)
        // 注册 SDK 回调；session 结束（close）即停止观察。开场白由 maybeInjectOpening 读取后清空。
        observeCalls(this@VivoIvrTelephonyGateway, current)
    }

    /** 把机主输入的文本注入通话（对方听到）；注入失败时抛异常。 */
    suspend fun injectOwnerInstruction(text: String) {
        val outcome = speak(text)
        // Only Failed is an error; ClonedVoicePlayed and VivoTtsQueued both count as delivered.
        if (outcome == SpeakOutcome.Failed) {
            error("inject owner instruction failed")
        }
    }

    /** 机主接管：停止 AI 注入。 */
    suspend fun takeOver(session: AiCallSession): AiCallSession {
        // Injection is stopped before AI inject is disabled; neither result is checked, so the
        // status becomes HumanTakeover regardless.
        controller.stopInject()
        controller.setAiInjectEnabled(false)
        return session.copy(status = CallStatus.HumanTakeover)
    }

    /**
     * Stops injection, then ends the call through the SDK and then the dialer; the status becomes
     * Ended whatever those calls return.
     */
    suspend fun endCall(session: AiCallSession): AiCallSession {
        controller.stopInject()
        val r = controller.endCall()
        Log.i("CallOverlay", "ai endCall admin=$r")
        dialer.endCallNow()
        return session.copy(status = CallStatus.Ended)
    }

}

/**
 * Ids come from the lowercased speaker name plus the transcript size, e.g. an Ai line added to
 * three lines gets "ai-3"; the time label comes from elapsedSeconds.
 */
internal fun AiCallSession.appendLine(speaker: Speaker, text: String): AiCallSession = copy(
    transcript = transcript + TranscriptLine(
        id = "${speaker.name.lowercase()}-${transcript.size}",
        speaker = speaker,
        text = text,
        timeLabel = elapsedSeconds.toClock(),
    ),
)

internal fun AiCallSession.fallbackSummary(): String {
    return "已通过 vivo 端侧 IVR 完成与 ${contact.name} 的 AI 通话。"
}

/**
 * Minutes are not wrapped into hours: 75 gives "01:15" and 3600 gives "60:00".
 */
private fun Int.toClock(): String = "%02d:%02d".format(this / 60, this % 60)

private const val IVR_LOG_TAG = "NexCallIvr"

private const val REALTIME_INJECT_READY_TIMEOUT_MS = 5_000L

internal const val REALTIME_INJECT_SAMPLE_RATE = 24_000

internal const val IVR_ERROR_REALTIME_INJECT_NOT_STARTED = -9

internal const val IVR_ERROR_AUTO_INJECT_DISABLED = -5

internal const val PROACTIVE_IDLE_MS = 6_000L

internal const val MAX_PROACTIVE_PROBES = 2

internal const val AI_SPEAKING_GUARD_MS = 15_000L

internal const val ASR_STUCK_GUARD_MS = 10_000L

internal const val ASR_RESUME_COOLDOWN_MS = 800L

/**
 * Inclusive window (0 to 1500 ms after AI speech ends) in which one- or two-character ASR results
 * are dropped as tail fragments.
 */
private const val ASR_TAIL_FRAGMENT_WINDOW_MS = 1_500L

/**
 * Short replies that bypass every later noise check; matched exactly against the normalized text.
 */
private val SHORT_ASR_RESPONSE_ALLOWLIST = setOf(
    "是",
    "对",
    "嗯",
    "要",
    "不要",
    "用",
    "不用",
    "可以",
    "行",
    "好",
    "不行",
    "没空",
    "本人",
    "不是",
    "在",
    "在广东",
    "多少钱",
    "怎么弄",
)

private val REPEATED_ASR_FILLERS = setOf(
    "这个这个",
    "那个那个",
    "然后然后",
    "就是就是",
    "喂喂喂",
    "喂喂喂喂",
)

/**
 * A string of four or more copies of one of these characters is treated as filler.
 */
private val REPEATED_ASR_FILLER_CHARS = setOf('呃', '嗯', '啊', '哦', '喂', '额')

/**
 * Checks run in this order: blank, allowlist, short Latin, tail fragment, repeated filler. For
 * example, "嗯" is kept, "ok" is latin_short, "好的" arriving 800 ms after AI speech is
 * tail_fragment, and "嗯嗯嗯嗯" is repeated_filler.
 */
internal fun detectMinimalAsrNoise(
    text: String,
    sinceAiSpeechEndedMs: Long?,
): AsrNoiseDecision {
    val compact = normalizeAsrNoiseText(text)
    if (compact.isBlank()) return AsrNoiseDecision(shouldSkip = true, reason = "blank")
    if (compact in SHORT_ASR_RESPONSE_ALLOWLIST) return AsrNoiseDecision(shouldSkip = false)
    // Text without Chinese characters or digits is skipped when it is 12 characters or fewer, so
    // "hello" is dropped but "13800" is kept.
    if (!compact.containsChinese() && !compact.containsDigit() && compact.length <= 12) {
        return AsrNoiseDecision(shouldSkip = true, reason = "latin_short")
    }
    // A null or negative elapsed time skips this check entirely.
    if (sinceAiSpeechEndedMs != null && sinceAiSpeechEndedMs in 0..ASR_TAIL_FRAGMENT_WINDOW_MS && compact.length <= 2) {
        return AsrNoiseDecision(shouldSkip = true, reason = "tail_fragment")
    }
    if (isRepeatedAsrFiller(compact)) return AsrNoiseDecision(shouldSkip = true, reason = "repeated_filler")
    return AsrNoiseDecision(shouldSkip = false)
}

// Strips all whitespace and surrounding punctuation before noise checks.
private fun normalizeAsrNoiseText(text: String): String = text.trim()
    .replace(Regex("\\s+"), "")
    .trim('，', '。', '？', '！', ',', '.', '?', '!', '~', '～', '…', '、', '"', '\'', '“', '”')

private fun isRepeatedAsrFiller(text: String): Boolean {
    // The set covers cases the length rule misses, such as three-character "喂喂喂" and mixed pairs
    // like "这个这个".
    if (text in REPEATED_ASR_FILLERS) return true
    if (text.length < 4) return false
    val first = text.first()
    return first in REPEATED_ASR_FILLER_CHARS && text.all { it == first }
}

/**
 * Counts only the basic CJK Unified Ideographs block; characters outside that range do not count
 * as Chinese.
 */
private fun CharSequence.containsChinese(): Boolean = any { it.code in 0x4E00..0x9FFF }

private fun CharSequence.containsDigit(): Boolean = any { it.isDigit() }

internal fun VivoIvrCallResult<*>.orThrow(): VivoIvrCallResult<*> {
    // Throws IllegalStateException with the result's error or a default message, and otherwise
    // returns the same result so calls can be chained.
    if (!isSuccess) error(error ?: "vivo IVR call failed")
    return this
}
