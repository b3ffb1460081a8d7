/*
 * Suspends for ASR_RESUME_COOLDOWN_MS, then calls markAiSpeechEnded with the shared flag, the
 * timestamp and the reason "inject_end".
 */
package cn.veltanix.nexcall.vivo

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

internal suspend fun endAiSpeechAfterDelay(
    aiSpeaking: AtomicBoolean,
    aiSpeechEndedAt: AtomicLong,
) {
    delay(ASR_RESUME_COOLDOWN_MS)
    markAiSpeechEnded(aiSpeaking, aiSpeechEndedAt, "inject_end")
}
