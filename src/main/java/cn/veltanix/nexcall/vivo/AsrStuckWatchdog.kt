/*
 * Waits a fixed guard period after a speech recognition (ASR) start and decides whether that
 * recognition is stuck. The start is identified by the seq and startedAt values captured at
 * launch. If a newer start, a cleared timestamp or the end of the call makes them stale, it exits
 * quietly. Otherwise it logs the stuck state and clears the start time. If the AI is neither
 * speaking nor handling a turn, it hands over to scheduleIdleProbe so the call does not sit
 * silent.
 */
package cn.veltanix.nexcall.vivo

import android.util.Log

import cn.veltanix.nexcall.domain.AiCallSession

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference


import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun asrStuckWatchdog(
    asrSeq: AtomicInteger,
    seq: Int,
    asrStartedAt: AtomicLong,
    startedAt: Long,
    callEnded: AtomicBoolean,
    aiSpeaking: AtomicBoolean,
    turnInFlight: AtomicBoolean,
    current: AtomicReference<AiCallSession>,
    proactiveProbes: AtomicInteger,
    idleProbeJob: AtomicReference<Job?>,
    scope: ProducerScope<AiCallSession>,
    currentSpoken: AtomicReference<String>,
    gateway: VivoIvrTelephonyGateway,
    speakGen: AtomicInteger,
    aiSpeechEndedAt: AtomicLong,
    callbackScope: ProducerScope<AiCallSession>,
    injectEndSignal: Channel<Unit>
) {
    delay(ASR_STUCK_GUARD_MS)
    // Any change to asrSeq or asrStartedAt means a newer start or a clear happened during the
    // delay, so this watchdog no longer owns the recognition.
    if (asrSeq.get() != seq || asrStartedAt.get() != startedAt || callEnded.get()) return
    val durationMs = System.currentTimeMillis() - startedAt
    Log.w(
        "NexCallIvr",
        "ai asr_stuck seq=$seq durationMs=$durationMs speaking=${aiSpeaking.get()} " +
            "inFlight=${turnInFlight.get()} callId=${current.get().id}"
    )
    // compareAndSet clears the timestamp only if it still holds this start, so a newer start
    // stored concurrently is not wiped.
    asrStartedAt.compareAndSet(startedAt, 0L)
    // No probe while the AI talks or a reply turn is running.
    if (aiSpeaking.get() || turnInFlight.get()) return
    scheduleIdleProbe(
        callEnded, proactiveProbes, idleProbeJob, scope, aiSpeaking, turnInFlight, currentSpoken, gateway,
        speakGen, aiSpeechEndedAt, current, callbackScope, injectEndSignal
    )
}
