/*
 * Runs one proactive check-in after a quiet spell. It waits, claims the turn slot, speaks a probe
 * through the gateway, adds the probe to the transcript, and then waits for the speech to finish
 * in a way that depends on how it was played. The turnInFlight flag is shared with other turn
 * code, and a probe never starts while that flag is already claimed. Each run that gets past the
 * guard ends in scheduleIdleProbe, so probes chain one after another.
 */
package cn.veltanix.nexcall.vivo

import android.util.Log
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.Speaker
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope

/**
 * 静默 6s 后，若通话未结束、我方未在播报且没有进行中的轮次 → 主动探询。
 * 否则直接 return。探询结束（含异常）后复位轮次标志并重新安排下一次探询。
 */
internal suspend fun idleProbe(
    callEnded: AtomicBoolean,
    aiSpeaking: AtomicBoolean,
    turnInFlight: AtomicBoolean,
    proactiveProbes: AtomicInteger,
    currentSpoken: AtomicReference<String>,
    gateway: VivoIvrTelephonyGateway,
    speakGen: AtomicInteger,
    scope: ProducerScope<AiCallSession>,
    aiSpeechEndedAt: AtomicLong,
    current: AtomicReference<AiCallSession>,
    callbackScope: ProducerScope<AiCallSession>,
    injectEndSignal: Channel<Unit>,
    idleProbeJob: AtomicReference<Job?>,
) {
    delay(PROACTIVE_IDLE_MS)
    // The flag is claimed only if the other two checks pass. An early return skips the finally
    // block, so no further probe is scheduled from here.
    if (callEnded.get() || aiSpeaking.get() || !turnInFlight.compareAndSet(false, true)) return
    try {
        val probe = if (proactiveProbes.incrementAndGet() <= 1) {
            "喂，您那边还在吗？"
        } else {
            "如果暂时没有别的事，我先帮您记下、稍后请机主回复您，好吗？"
        }
        currentSpoken.set(probe)
        markAiSpeaking(aiSpeaking, speakGen, scope, aiSpeechEndedAt)
        val outcome = gateway.speak(probe)
        if (outcome != SpeakOutcome.Failed) {
            Log.i("NexCallIvr", "proactive probe(${proactiveProbes.get()}) -> $probe")
            emitUpdate(current, callbackScope) { it.appendLine(Speaker.Ai, probe) }
        }
        when (outcome) {
            SpeakOutcome.ClonedVoicePlayed -> { delay(ASR_RESUME_COOLDOWN_MS); markAiSpeechEnded(aiSpeaking, aiSpeechEndedAt, "probe_cloned_voice") }
            // Queued TTS waits for the end signal, up to AI_SPEAKING_GUARD_MS. On timeout the call
            // yields null, and nothing here clears aiSpeaking.
            SpeakOutcome.VivoTtsQueued -> withTimeoutOrNull(AI_SPEAKING_GUARD_MS) { injectEndSignal.receive() }
            SpeakOutcome.Failed -> markAiSpeechEnded(aiSpeaking, aiSpeechEndedAt, "probe_failed")
        }
    } finally {
        turnInFlight.set(false)
        scheduleIdleProbe(callEnded, proactiveProbes, idleProbeJob, scope, aiSpeaking, turnInFlight, currentSpoken, gateway, speakGen, aiSpeechEndedAt, current, callbackScope, injectEndSignal)
    }
}
