/*
 * Implements the vendor IVRAiCallback by turning engine events into updates of atomic state shared
 * with the session helpers. Init success marks the engine ready and tries the opening injection.
 * ASR start arms the stuck watchdog, and ASR end or result clears it. A result passes several
 * filters before it launches a reply turn. Inject start and end bracket the AI speaking state, and
 * an error marks the session Failed and closes the callback flow. The call, audio, VoIP and TTS
 * callbacks only log or do nothing.
 */
package cn.veltanix.nexcall.vivo

import android.util.Log

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Speaker

import com.vivo.enterprise.telecom.IVRAiCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference


import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope

/**
 * IVR AI 回调：把 ASR / 注入 / 错误事件接入通话会话流，
 * 通话与音频类回调保持空实现。
 */
internal class VivoIvrAiCallback(
    private val aiEngineReady: AtomicBoolean,
    private val callConnected: AtomicBoolean,
    private val gateway: VivoIvrTelephonyGateway,
    private val openingInjected: AtomicBoolean,
    private val currentSpoken: AtomicReference<String>,
    private val scope: ProducerScope<AiCallSession>,
    private val aiSpeaking: AtomicBoolean,
    private val speakGen: AtomicInteger,
    private val aiSpeechEndedAt: AtomicLong,
    private val current: AtomicReference<AiCallSession>,
    private val callbackScope: ProducerScope<AiCallSession>,
    private val callEnded: AtomicBoolean,
    private val proactiveProbes: AtomicInteger,
    private val idleProbeJob: AtomicReference<Job?>,
    private val turnInFlight: AtomicBoolean,
    private val injectEndSignal: Channel<Unit>,
    private val asrStartedAt: AtomicLong,
    private val asrWatchdogJob: AtomicReference<Job?>,
    private val asrSeq: AtomicInteger
) : IVRAiCallback {

    /**
     * Call lifecycle and raw audio are ignored; only AI engine events drive the session.
     */
    override fun onCallStart() {}
    override fun onCallAudioData(data: ByteArray?, length: Int) {}
    override fun onCallEnd() {}

    override fun onInitSuccess() {
        Log.i("NexCallIvr", "ai onInitSuccess")
        // Readiness is set before maybeInjectOpening so the helper sees the engine as ready when
        // it checks the flags.
        aiEngineReady.set(true)
        maybeInjectOpening(
            callConnected, aiEngineReady,
            gateway, openingInjected, currentSpoken, scope,
            aiSpeaking, speakGen, aiSpeechEndedAt,
            current, callbackScope,
            callEnded, proactiveProbes, idleProbeJob,
            turnInFlight, injectEndSignal
        )
    }

    override fun onAsrResult(result: String?) {
        val utterance = result?.trim().orEmpty()
        // The watchdog is cleared before any filtering, so even empty or dropped results end the
        // stuck check.
        clearAsrWatchdog(asrStartedAt, asrWatchdogJob, asrSeq, "result")
        Log.i("NexCallIvr", "ai onAsrResult RAW='${utterance.take(24)}' speaking=${aiSpeaking.get()} inFlight=${turnInFlight.get()}")
        if (utterance.isEmpty()) return
        if (aiSpeaking.get()) {
            Log.i("NexCallIvr", "ai onAsrResult DROP(speaking)")
            return // 本机 AI 讲话时丢弃 ASR
        }
        // The value is null when aiSpeechEndedAt is 0. Otherwise it is elapsed time: speech ended
        // at 1000 ms and now 1800 ms gives 800. detectMinimalAsrNoise uses this gap to judge
        // echo-like fragments.
        val sinceAiSpeechEndedMs = aiSpeechEndedAt.get().takeIf { it > 0L }?.let { System.currentTimeMillis() - it }
        val noise = detectMinimalAsrNoise(utterance, sinceAiSpeechEndedMs)
        if (noise.shouldSkip) {
            Log.i("NexCallIvr", "ai onAsrResult DROP(noise) reason=${noise.reason} sinceAiSpeechEndedMs=${sinceAiSpeechEndedMs ?: -1} raw='${utterance.take(24)}'")
            return
        }
        // compareAndSet admits one turn at a time; a result arriving while a turn runs is dropped,
        // not queued.
        if (!turnInFlight.compareAndSet(false, true)) {
            Log.i("NexCallIvr", "ai onAsrResult DROP(inFlight)")
            return // 上一轮尚未结束，丢弃本次 ASR
        }
        // The callee spoke, so any pending idle probe is cancelled and the probe count restarts
        // from zero.
        cancelIdleProbe(idleProbeJob)
        proactiveProbes.set(0)
        emitUpdate(current, callbackScope) { it.appendLine(Speaker.Other, utterance) }
        // Without an engine, turnInFlight is released so later results are not blocked. The
        // utterance stays in the transcript with no reply.
        val engine = gateway.conversationEngine ?: run {
            turnInFlight.set(false)
            return
        }
        // Task and transcript are read here on the callback thread and passed to the coroutine as
        // values.
        val task = current.get().task
        val history = current.get().transcript
        // turnInFlight stays set when this returns; it is handed to runAsrTurn along with the
        // shared state.
        scope.launch {
            runAsrTurn(
                injectEndSignal, engine, task, history, utterance,
                current, turnInFlight, currentSpoken, gateway,
                aiSpeaking, speakGen, scope, aiSpeechEndedAt,
                callbackScope,
                callEnded, proactiveProbes, idleProbeJob
            )
        }
    }

    override fun onAsrStart() {
        // markAsrStart receives everything asrStuckWatchdog needs, so the watchdog can schedule an
        // idle probe itself.
        markAsrStart(
            asrSeq, asrStartedAt, asrWatchdogJob,
            aiSpeaking, turnInFlight, scope,
            callEnded, current, proactiveProbes, idleProbeJob,
            currentSpoken, gateway, speakGen, aiSpeechEndedAt, callbackScope, injectEndSignal
        )
    }

    override fun onAsrEnd() {
        clearAsrWatchdog(asrStartedAt, asrWatchdogJob, asrSeq, "end")
        Log.i("NexCallIvr", "ai onAsrEnd seq=${asrSeq.get()}")
    }

    override fun onTtsStart() {
        Log.i("NexCallIvr", "ai onTtsStart")
    }
    override fun onTtsEnd() {
        Log.i("NexCallIvr", "ai onTtsEnd")
    }

    override fun onInjectStart() {
        Log.i("NexCallIvr", "ai onInjectStart")
        // From here onAsrResult drops recognitions until the speaking flag is cleared.
        markAiSpeaking(aiSpeaking, speakGen, scope, aiSpeechEndedAt)
    }

    override fun onInjectEnd(code: Int, message: String?) {
        Log.i("NexCallIvr", "ai onInjectEnd code=$code message=${message ?: ""}")
        // trySend does not suspend or throw on this callback thread. If the channel cannot take
        // the signal, it is lost.
        injectEndSignal.trySend(Unit)
        // Speech end is applied after a delay in a coroutine instead of blocking the callback.
        scope.launch { endAiSpeechAfterDelay(aiSpeaking, aiSpeechEndedAt) }
    }

    override fun onVoipStart() {}
    override fun onVoipEnd() {}

    override fun onError(code: Int, message: String?) {
        Log.w("NexCallIvr", "ai onError code=$code message=${message ?: ""}")
        // The Failed status is emitted before closing, so collectors see it before the flow ends
        // with VivoIvrException carrying the code and message.
        emitUpdate(current, callbackScope) { it.copy(status = CallStatus.Failed) }
        callbackScope.close(VivoIvrException(code, message))
    }
}
