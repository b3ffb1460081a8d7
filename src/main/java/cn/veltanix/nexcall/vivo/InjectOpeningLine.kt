/*
 * Speaks the opening line through the gateway and records the result in the session transcript.
 * The recorded entry is the AI line on success, or a System entry when the outcome is Failed. It
 * then settles the AI speaking state according to how the line was played. Finally it schedules an
 * idle probe, so a silent callee is prompted after the opening.
 */
package cn.veltanix.nexcall.vivo

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.Speaker

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference


import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun injectOpeningLine(
    gateway: VivoIvrTelephonyGateway,
    line: String,
    current: AtomicReference<AiCallSession>,
    callbackScope: ProducerScope<AiCallSession>,
    aiSpeaking: AtomicBoolean,
    aiSpeechEndedAt: AtomicLong,
    callEnded: AtomicBoolean,
    proactiveProbes: AtomicInteger,
    idleProbeJob: AtomicReference<Job?>,
    scope: ProducerScope<AiCallSession>,
    turnInFlight: AtomicBoolean,
    currentSpoken: AtomicReference<String>,
    speakGen: AtomicInteger,
    injectEndSignal: Channel<Unit>
) {
    val outcome = gateway.speak(line)
    // The transcript is updated right after speak returns, before any cooldown. Every outcome
    // except Failed counts as spoken.
    emitUpdate(current, callbackScope) {
        if (outcome != SpeakOutcome.Failed) {
            it.appendLine(Speaker.Ai, line)
        } else {
            it.appendLine(Speaker.System, "开场白注入失败")
        }
    }
    when (outcome) {
        SpeakOutcome.ClonedVoicePlayed -> {
            // For a cloned voice, the speech end is marked only after ASR_RESUME_COOLDOWN_MS.
            // Until then aiSpeaking stays as it was, so onAsrResult keeps dropping results while
            // set.
            delay(ASR_RESUME_COOLDOWN_MS)
            markAiSpeechEnded(aiSpeaking, aiSpeechEndedAt, "opening_cloned_voice")
        }
        SpeakOutcome.Failed -> {
            markAiSpeechEnded(aiSpeaking, aiSpeechEndedAt, "opening_failed")
        }
        // Queued vendor TTS is not ended here; onInjectEnd in the callback launches
        // endAiSpeechAfterDelay for that path.
        SpeakOutcome.VivoTtsQueued -> Unit
    }
    // The idle probe is scheduled for every outcome, and for a cloned voice only after the
    // cooldown.
    scheduleIdleProbe(
        callEnded, proactiveProbes, idleProbeJob, scope, aiSpeaking, turnInFlight, currentSpoken, gateway,
        speakGen, aiSpeechEndedAt, current, callbackScope, injectEndSignal
    )
}
