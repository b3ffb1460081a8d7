/*
 * Runs the per-call callback loop for the vivo IVR gateway inside a producer flow. observeCalls
 * creates the atomic flags, counters, job slots and conflated channel, and hands the same objects
 * to both the status listener and the AI callback. It registers both callbacks, then suspends
 * until the flow closes, and stops injection at that point. The helper functions all work on those
 * shared objects. emitUpdate replaces the session snapshot and pushes it downstream. The speaking
 * helpers toggle the AI-speaking flag, with a timeout guard that checks a generation counter. The
 * probe and ASR helpers cancel the job held in a slot before storing its replacement.
 */
package cn.veltanix.nexcall.vivo

import android.util.Log
import cn.veltanix.nexcall.domain.AiCallSession
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

/**
 * Vivo IVR 引擎观察循环：初始化通话内共享状态，注册状态 / DTMF / AI 回调，
 * 并在流关闭时停止注入。
 */
internal suspend fun ProducerScope<AiCallSession>.observeCalls(
    gateway: VivoIvrTelephonyGateway,
    initial: AiCallSession
) {
    // 当前会话快照，由 emitUpdate 更新并推送到流中。
    val current = AtomicReference(initial)
    // maybeInjectOpening returns early unless both this flag and aiEngineReady are true.
    val callConnected = AtomicBoolean(false)
    val aiEngineReady = AtomicBoolean(false)
    // Flipped by compareAndSet in maybeInjectOpening, so the opening line is injected at most once
    // per call even when that function runs repeatedly.
    val openingInjected = AtomicBoolean(false)
    // Once true, scheduleIdleProbe cancels any pending probe and launches no new one.
    val callEnded = AtomicBoolean(false)
    val aiSpeaking = AtomicBoolean(false)
    // 最近一次 AI 说话结束的时间戳（ms）。
    val aiSpeechEndedAt = AtomicLong(0L)
    val turnInFlight = AtomicBoolean(false)
    // 每次 AI 开始说话时自增，用于识别过期的守护任务。
    val speakGen = AtomicInteger(0)
    // 当前注入播报的文本。
    val currentSpoken = AtomicReference("")
    // 注入结束信号，CONFLATED 只保留最新一次。
    val injectEndSignal = Channel<Unit>(Channel.CONFLATED)
    val idleProbeJob = AtomicReference<Job?>(null)
    // Compared against MAX_PROACTIVE_PROBES in scheduleIdleProbe; at or above that limit no probe
    // is launched.
    val proactiveProbes = AtomicInteger(0)
    // ASR 段落诊断计时。
    val asrSeq = AtomicInteger(0)
    // A value of 0 means no ASR segment is open.
    val asrStartedAt = AtomicLong(0L)
    val asrWatchdogJob = AtomicReference<Job?>(null)

    // The same producer scope serves as both launch scope and emit target, so coroutines launched
    // from callbacks are children of the flow's producer.
    val statusListener = VivoIvrStatusListener(
        callConnected, gateway, current, this, aiEngineReady, openingInjected,
        currentSpoken, this, aiSpeaking, speakGen, aiSpeechEndedAt,
        callEnded, proactiveProbes, idleProbeJob, turnInFlight, injectEndSignal
    )

    val aiCallback = VivoIvrAiCallback(
        aiEngineReady, callConnected, gateway, openingInjected,
        currentSpoken, this, aiSpeaking, speakGen, aiSpeechEndedAt,
        current, this, callEnded, proactiveProbes, idleProbeJob,
        turnInFlight, injectEndSignal, asrStartedAt, asrWatchdogJob, asrSeq
    )

    gateway.controller.setStatusListener(statusListener).orThrow()
    // DTMF 回调为空实现。
    gateway.controller.setDtmfCallback { _, _ -> }
    gateway.controller.setAiCallback(aiCallback).orThrow()
    Log.i("NexCallIvr", "callbacks registered; waiting onCallStart + onInitSuccess")
    // Keeps the producer suspended so callbacks can keep sending; the block runs when the
    // collector cancels or the channel closes.
    awaitClose {
        gateway.controller.stopInject()
    }
}

/**
 * 用 [block] 更新当前会话快照，并把新快照发送到流中。
 */
fun emitUpdate(
    current: AtomicReference<AiCallSession>,
    callbackScope: ProducerScope<AiCallSession>,
    block: (AiCallSession) -> AiCallSession
) {
    // block receives the latest snapshot and its result becomes the new one; the value sent is
    // read back from current.
    current.set(block(current.get()))
    // trySend does not suspend, so this can be called from plain callback code; its result is not
    // checked.
    callbackScope.trySend(current.get())
}

/**
 * 清除 AI 说话标记；仅在之前处于说话状态时记录结束时间并打日志。
 */
fun markAiSpeechEnded(
    aiSpeaking: AtomicBoolean,
    aiSpeechEndedAt: AtomicLong,
    reason: String
) {
    // getAndSet makes the clear one-shot: a second call finds false and leaves aiSpeechEndedAt and
    // the log untouched.
    if (aiSpeaking.getAndSet(false)) {
        aiSpeechEndedAt.set(System.currentTimeMillis())
        Log.i("NexCallIvr", "aiSpeaking clear reason=$reason")
    }
}

/**
 * 标记 AI 开始说话；若 15 秒后仍是同一代且仍在说话，则强制清除标记。
 */
fun markAiSpeaking(
    aiSpeaking: AtomicBoolean,
    speakGen: AtomicInteger,
    scope: CoroutineScope,
    aiSpeechEndedAt: AtomicLong
) {
    aiSpeaking.set(true)
    // Each start gets a fresh generation, so a guard from an earlier utterance cannot clear the
    // flag for a newer one.
    val gen = speakGen.incrementAndGet()
    scope.launch {
        delay(AI_SPEAKING_GUARD_MS)
        // Example: speech gets gen 3; if speech 4 starts before this guard wakes, speakGen is 4,
        // not 3, and the guard exits; if speech 3 ended normally, aiSpeaking is false and it also
        // exits.
        if (speakGen.get() == gen && aiSpeaking.get()) {
            Log.w("NexCallIvr", "aiSpeaking guard force-clear")
            markAiSpeechEnded(aiSpeaking, aiSpeechEndedAt, "guard")
        }
    }
}

/**
 * 取消当前的 idle-probe 任务并置空。
 */
fun cancelIdleProbe(idleProbeJob: AtomicReference<Job?>) {
    // The slot is emptied and its old job cancelled in one atomic step.
    idleProbeJob.getAndSet(null)?.cancel()
}

/**
 * 取消 ASR 看门狗任务；若有进行中的 ASR 段落，记录其时长。
 */
fun clearAsrWatchdog(
    asrStartedAt: AtomicLong,
    asrWatchdogJob: AtomicReference<Job?>,
    asrSeq: AtomicInteger,
    reason: String
) {
    // Resetting to 0 means only the first clear after an ASR start logs a duration; later clears
    // read 0 and skip the log.
    val startedAt = asrStartedAt.getAndSet(0L)
    asrWatchdogJob.getAndSet(null)?.cancel()
    if (startedAt > 0L) {
        Log.i(
            "NexCallIvr",
            "ai asr clear reason=$reason seq=${asrSeq.get()} durationMs=${System.currentTimeMillis() - startedAt}"
        )
    }
}

/**
 * 重新安排 idle-probe：先取消旧任务；通话未结束且主动探测少于 2 次时启动新任务。
 */
fun scheduleIdleProbe(
    callEnded: AtomicBoolean,
    proactiveProbes: AtomicInteger,
    idleProbeJob: AtomicReference<Job?>,
    scope: ProducerScope<AiCallSession>,
    aiSpeaking: AtomicBoolean,
    turnInFlight: AtomicBoolean,
    currentSpoken: AtomicReference<String>,
    gateway: VivoIvrTelephonyGateway,
    speakGen: AtomicInteger,
    aiSpeechEndedAt: AtomicLong,
    current: AtomicReference<AiCallSession>,
    callbackScope: ProducerScope<AiCallSession>,
    injectEndSignal: Channel<Unit>
) {
    // Cancelling first means that even when the early returns below fire, no earlier probe stays
    // pending.
    cancelIdleProbe(idleProbeJob)
    if (callEnded.get()) return
    // This function only reads the counter; it does not increment it.
    if (proactiveProbes.get() >= MAX_PROACTIVE_PROBES) return
    val job = scope.launch {
        idleProbe(
            callEnded, aiSpeaking, turnInFlight, proactiveProbes,
            currentSpoken, gateway, speakGen, scope, aiSpeechEndedAt,
            current, callbackScope, injectEndSignal, idleProbeJob
        )
    }
    // idleProbeJob is also passed into idleProbe, and cancelIdleProbe cancels whatever job this
    // slot holds.
    idleProbeJob.set(job)
}

/**
 * 记录一次 ASR 开始：递增序号、记录开始时间，并替换 ASR 看门狗任务。
 */
fun markAsrStart(
    asrSeq: AtomicInteger,
    asrStartedAt: AtomicLong,
    asrWatchdogJob: AtomicReference<Job?>,
    aiSpeaking: AtomicBoolean,
    turnInFlight: AtomicBoolean,
    scope: ProducerScope<AiCallSession>,
    callEnded: AtomicBoolean,
    current: AtomicReference<AiCallSession>,
    proactiveProbes: AtomicInteger,
    idleProbeJob: AtomicReference<Job?>,
    currentSpoken: AtomicReference<String>,
    gateway: VivoIvrTelephonyGateway,
    speakGen: AtomicInteger,
    aiSpeechEndedAt: AtomicLong,
    callbackScope: ProducerScope<AiCallSession>,
    injectEndSignal: Channel<Unit>
) {
    // The watchdog receives this segment's seq and start time alongside the shared asrSeq and
    // asrStartedAt, which a later ASR start increments and overwrites.
    val seq = asrSeq.incrementAndGet()
    val started = System.currentTimeMillis()
    asrStartedAt.set(started)
    // Cancelling the previous watchdog before launching a new one leaves one watchdog per ASR
    // start.
    asrWatchdogJob.getAndSet(null)?.cancel()
    Log.i("NexCallIvr", "ai onAsrStart seq=$seq speaking=${aiSpeaking.get()} inFlight=${turnInFlight.get()}")
    asrWatchdogJob.set(scope.launch {
        asrStuckWatchdog(
            asrSeq, seq, asrStartedAt, started, callEnded,
            aiSpeaking, turnInFlight, current, proactiveProbes,
            idleProbeJob, scope, currentSpoken, gateway,
            speakGen, aiSpeechEndedAt, callbackScope, injectEndSignal
        )
    })
}

/**
 * 通话已接通且 AI 引擎就绪时，只注入一次待播的开场白。
 */
fun maybeInjectOpening(
    callConnected: AtomicBoolean,
    aiEngineReady: AtomicBoolean,
    gateway: VivoIvrTelephonyGateway,
    openingInjected: AtomicBoolean,
    currentSpoken: AtomicReference<String>,
    scope: ProducerScope<AiCallSession>,
    aiSpeaking: AtomicBoolean,
    speakGen: AtomicInteger,
    aiSpeechEndedAt: AtomicLong,
    current: AtomicReference<AiCallSession>,
    callbackScope: ProducerScope<AiCallSession>,
    callEnded: AtomicBoolean,
    proactiveProbes: AtomicInteger,
    idleProbeJob: AtomicReference<Job?>,
    turnInFlight: AtomicBoolean,
    injectEndSignal: Channel<Unit>
) {
    // Returns quietly when either flag is false, so this can be called whenever either flag
    // changes.
    if (!callConnected.get() || !aiEngineReady.get()) return
    val line = gateway.pendingOpeningLine ?: return
    // The null check comes first; if a line is pending but the opening was already injected,
    // pendingOpeningLine is left as is.
    if (!openingInjected.compareAndSet(false, true)) return
    gateway.pendingOpeningLine = null
    currentSpoken.set(line)
    // Speaking is marked before the injection coroutine starts, so aiSpeaking is already true when
    // this function returns.
    markAiSpeaking(aiSpeaking, speakGen, scope, aiSpeechEndedAt)
    scope.launch {
        injectOpeningLine(
            gateway, line, current, callbackScope, aiSpeaking,
            aiSpeechEndedAt, callEnded, proactiveProbes, idleProbeJob,
            scope, turnInFlight, currentSpoken, speakGen, injectEndSignal
        )
    }
}
