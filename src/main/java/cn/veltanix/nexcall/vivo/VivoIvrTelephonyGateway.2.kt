package cn.veltanix.nexcall.vivo

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine

/**
 * The id index is the line count before appending, so the fourth line gets "<speaker>-3".
 */
internal fun AiCallSession.appendLine(speaker: Speaker, text: String): AiCallSession = copy(
    transcript = transcript + TranscriptLine(
        id = "${speaker.name.lowercase()}-${transcript.size}",
        speaker = speaker,
        text = text,
        time = elapsedSeconds.toClock(),
    ),
)

internal fun AiCallSession.fallbackSummary(): String {
    return "已通过 vivo 端侧 IVR 完成与 ${contact.name} 的 AI 通话。"
}

/**
 * 125 gives "02:05". Minutes are not capped, so 3725 gives "62:05".
 */
private fun Int.toClock(): String = "%02d:%02d".format(this / 60, this % 60)

private const val IVR_LOG_TAG = "NexCallIvr"

private const val REALTIME_INJECT_READY_TIMEOUT_MS = 5_000L

private const val REALTIME_INJECT_SAMPLE_RATE = 24_000

private const val IVR_ERROR_REALTIME_INJECT_NOT_STARTED = -9

private const val IVR_ERROR_AUTO_INJECT_DISABLED = -5

private const val PROACTIVE_IDLE_MS = 6_000L

private const val MAX_PROACTIVE_PROBES = 2

private const val AI_SPEAKING_GUARD_MS = 15_000L

private const val ASR_STUCK_GUARD_MS = 10_000L

private const val ASR_RESUME_COOLDOWN_MS = 800L

private const val ASR_TAIL_FRAGMENT_WINDOW_MS = 1_500L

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

private val REPEATED_ASR_FILLER_CHARS = setOf('呃', '嗯', '啊', '哦', '喂', '额')

internal fun detectMinimalAsrNoise(
    text: String,
    sinceAiSpeechEndedMs: Long?,
): AsrNoiseDecision {
    val compact = normalizeAsrNoiseText(text)
    if (compact.isBlank()) return AsrNoiseDecision(shouldSkip = true, reason = "blank")
    // Checked before the length rules, so short answers such as "是" are never dropped, even right
    // after AI speech.
    if (compact in SHORT_ASR_RESPONSE_ALLOWLIST) return AsrNoiseDecision(shouldSkip = false)
    // No CJK ideograph and no digit, up to 12 characters: "okay" is skipped, while "ok 3"
    // normalizes to "ok3" and is kept.
    if (!compact.containsChinese() && !compact.containsDigit() && compact.length <= 12) {
        return AsrNoiseDecision(shouldSkip = true, reason = "latin_short")
    }
    // A null elapsed time disables this rule. Within 0..1500 ms after AI speech ends, one or two
    // characters are dropped as a speech tail.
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
    if (text in REPEATED_ASR_FILLERS) return true
    // Runs shorter than four count only when listed in the set, so "喂喂喂" is caught but "啊啊啊" is
    // not.
    if (text.length < 4) return false
    val first = text.first()
    return first in REPEATED_ASR_FILLER_CHARS && text.all { it == first }
}

private fun CharSequence.containsChinese(): Boolean = any { it.code in 0x4E00..0x9FFF }

private fun CharSequence.containsDigit(): Boolean = any { it.isDigit() }

internal fun VivoIvrCallResult<*>.orThrow(): VivoIvrCallResult<*> {
    if (!isSuccess) error(error ?: "vivo IVR call failed")
    return this
}
