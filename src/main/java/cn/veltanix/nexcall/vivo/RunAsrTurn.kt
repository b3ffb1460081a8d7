/*
 * Runs one reply turn: it streams the engine's answer sentence by sentence, speaks each sentence
 * through the gateway and appends the spoken ones to the session transcript. The speak outcome
 * decides how each sentence waits before the next one: a cooldown for cloned voice,
 * injectEndSignal (capped by AI_SPEAKING_GUARD_MS) for queued Vivo TTS, and no wait on failure. An
 * empty reply or an error becomes a system line. The turn always ends by clearing turnInFlight and
 * scheduling an idle probe.
 */
package cn.veltanix.nexcall.vivo

import android.util.Log
import cn.veltanix.nexcall.data.AiConversationEngine
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun runAsrTurn(
    injectEndSignal: Channel<Unit>,
    engine: AiConversationEngine,
    task: String,
    history: List<TranscriptLine>,
    utterance: String,
    current: AtomicReference<AiCallSession>,
    turnInFlight: AtomicBoolean,
    currentSpoken: AtomicReference<String>,
    gateway: VivoIvrTelephonyGateway,
    aiSpeaking: AtomicBoolean,
    speakGen: AtomicInteger,
    scope: ProducerScope<AiCallSession>,
    aiSpeechEndedAt: AtomicLong,
    callbackScope: ProducerScope<AiCallSession>,
    callEnded: AtomicBoolean,
    proactiveProbes: AtomicInteger,
    idleProbeJob: AtomicReference<Job?>,
) {
    // This is set inside the streaming callback, so it stays false only when the engine delivered
    // no sentence.
    var spokeAny = false
    try {
        // Drains stale inject-end signals left over from earlier speech, so a later receive only
        // matches this turn's queued TTS.
        while (injectEndSignal.tryReceive().isSuccess) { }
        engine.respondStreaming(task, history, utterance, current.get().id) { sentence ->
            spokeAny = true
            currentSpoken.set(sentence)
            markAiSpeaking(aiSpeaking, speakGen, scope, aiSpeechEndedAt)
            val outcome = gateway.speak(sentence)
            // Failed sentences are left out of the transcript, but spokeAny is already true. A
            // reply whose sentences all fail therefore shows no empty-reply line.
            if (outcome != SpeakOutcome.Failed) {
                Log.i("NexCallIvr", "llm reply(sentence) -> ${sentence.take(24)}")
                emitUpdate(current, callbackScope) { session ->
                    session.appendLine(Speaker.Ai, sentence)
                }
            }
            when (outcome) {
                SpeakOutcome.ClonedVoicePlayed -> {
                    // This branch never waits on injectEndSignal; a fixed cooldown comes before
                    // speech is marked ended.
                    delay(ASR_RESUME_COOLDOWN_MS)
                    markAiSpeechEnded(aiSpeaking, aiSpeechEndedAt, "reply_cloned_voice")
                }
                // If the guard timeout expires, the loop moves on without calling
                // markAiSpeechEnded here.
                SpeakOutcome.VivoTtsQueued -> {
                    // 等 Vivo tts_inject_end（或 15s 超时兜底）
                    withTimeoutOrNull(AI_SPEAKING_GUARD_MS) { injectEndSignal.receive() }
                }
                SpeakOutcome.Failed -> {
                    markAiSpeechEnded(aiSpeaking, aiSpeechEndedAt, "reply_failed")
                }
            }
        }
        if (!spokeAny) {
            // Only call ids starting with "veltanix-app-" get a visible system line; others are just
            // logged.
            if (current.get().id.startsWith("veltanix-app-")) {
                Log.w("NexCallIvr", "llm reply empty callId=${current.get().id}")
                emitUpdate(current, callbackScope) { session ->
                    session.appendLine(Speaker.System, "AI 续聊失败：话术服务未返回回复")
                }
            } else {
                Log.i("NexCallIvr", "llm reply empty")
            }
        }
    } catch (error: CancellationException) {
        // The call ended while the reply was streaming: the turn stops, with no failed reply shown.
        throw error
    } catch (error: Throwable) {
        // For example, a message "timeout" is shown as "AI 续聊失败：timeout". A null or blank message
        // falls back to the default text, and a message that already has the prefix is kept as it
        // is.
        val message = error.message?.takeIf { it.isNotBlank() } ?: "话术服务未返回回复"
        val displayMessage = if (message.startsWith("AI 续聊失败")) message else "AI 续聊失败：$message"
        Log.w("NexCallIvr", "llm reply failed callId=${current.get().id}", error)
        emitUpdate(current, callbackScope) { session ->
            session.appendLine(Speaker.System, displayMessage)
        }
    } finally {
        // Runs after success, error or cancellation, so this function always resets turnInFlight
        // before scheduleIdleProbe receives the same flag.
        turnInFlight.set(false)
        scheduleIdleProbe(
            callEnded = callEnded,
            idleProbeJob = idleProbeJob,
            scope = scope,
            callbackScope = callbackScope,
            gateway = gateway,
            aiSpeaking = aiSpeaking,
            aiSpeechEndedAt = aiSpeechEndedAt,
            turnInFlight = turnInFlight,
            currentSpoken = currentSpoken,
            speakGen = speakGen,
            current = current,
            injectEndSignal = injectEndSignal,
            proactiveProbes = proactiveProbes,
        )
    }
}
