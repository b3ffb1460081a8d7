/*
 * Translates the phone's IVR status callbacks into changes to shared atomic call flags and to
 * session snapshots that are pushed into callbackScope. On call start it marks the call connected
 * and, when a voice synthesizer exists, sets up a fresh realtime-inject gate and audio format. It
 * then marks the session Answered, may start recording, and finally attempts the opening
 * injection; onReadyRealtimeInject later opens that gate. On call end it flags the call ended,
 * cancels the idle probe, stops recording and launches the end summary. Errors not listed as
 * ignored either do nothing after the end or mark the session Failed and close the channel.
 */
package cn.veltanix.nexcall.vivo

import android.util.Log

import cn.veltanix.nexcall.data.CallRecordMode
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Speaker

import com.vivo.enterprise.telecom.IVRStatusListener

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference


import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope

private const val TAG = "NexCallIvr"

/**
 * Maps IVR status callbacks onto the shared call flags and pushes session updates into
 * callbackScope.
 */
internal class VivoIvrStatusListener(
    private val callConnected: AtomicBoolean,
    private val gateway: VivoIvrTelephonyGateway,
    private val current: AtomicReference<AiCallSession>,
    private val callbackScope: ProducerScope<AiCallSession>,
    private val aiEngineReady: AtomicBoolean,
    private val openingInjected: AtomicBoolean,
    private val currentSpoken: AtomicReference<String>,
    private val scope: ProducerScope<AiCallSession>,
    private val aiSpeaking: AtomicBoolean,
    private val speakGen: AtomicInteger,
    private val aiSpeechEndedAt: AtomicLong,
    private val callEnded: AtomicBoolean,
    private val proactiveProbes: AtomicInteger,
    private val idleProbeJob: AtomicReference<Job?>,
    private val turnInFlight: AtomicBoolean,
    private val injectEndSignal: Channel<Unit>,
) : IVRStatusListener {

    override fun onCallStart() {
        Log.i(TAG, "status onCallStart")
        callConnected.set(true)

        if (gateway.voiceSynthesizer != null) {
            // A new deferred is created on each call start, so anything awaiting injection waits
            // on this call's gate, which onReadyRealtimeInject completes.
            gateway.realtimeInjectReady = CompletableDeferred()
            val fmt = gateway.controller.setRealtimeAudioFormat(VivoIvrController.pcm16MonoAudioFormat(REALTIME_INJECT_SAMPLE_RATE))
            Log.i(TAG, "onCallStart setRealtimeAudioFormat ok=${fmt.isSuccess} error=${fmt.error}")
        }

        // Answered is emitted before the recording notice and the opening, so the status change
        // reaches collectors ahead of those transcript lines.
        emitUpdate(current, callbackScope) { it.copy(status = CallStatus.Answered) }

        if (CallRecordMode.enabled()) {
            val rec = gateway.controller.startCallRecord()
            Log.i(TAG, "callRecord start ok=${rec.isSuccess} dir=${rec.value} error=${rec.error}")
            // The system transcript line is added only when recording actually started; a failed
            // start is only logged.
            if (rec.isSuccess) {
                emitUpdate(current, callbackScope) {
                    it.appendLine(Speaker.System, "本通电话已开启录音存证")
                }
            }
        }

        // Called last, after callConnected is true and Answered has been emitted.
        maybeInjectOpening(
            callConnected,
            aiEngineReady,
            gateway,
            openingInjected,
            currentSpoken,
            scope,
            aiSpeaking,
            speakGen,
            aiSpeechEndedAt,
            current,
            callbackScope,
            callEnded,
            proactiveProbes,
            idleProbeJob,
            turnInFlight,
            injectEndSignal,
        )
    }

    override fun onReadyRealtimeInject() {
        Log.i(TAG, "status onReadyRealtimeInject 实时注入闸门就绪 ✓")
        // Completing an already completed deferred returns false and changes nothing, so a
        // repeated callback is harmless.
        gateway.realtimeInjectReady.complete(Unit)
    }

    override fun onCallEnd() {
        Log.i(TAG, "status onCallEnd")
        // callEnded is set first so that an onError arriving afterwards sees the call as finished
        // and does not mark it Failed.
        callEnded.set(true)
        cancelIdleProbe(idleProbeJob)
        if (CallRecordMode.enabled()) {
            val r = gateway.controller.stopCallRecord()
            Log.i(TAG, "callRecord stop ok=${r.isSuccess}")
        }
        // callEndSummary runs in a coroutine on scope, so this callback returns without waiting for
        // it.
        scope.launch { callEndSummary(gateway, callbackScope, current) }
    }

    override fun onError(code: Int, message: String?) {
        Log.w(TAG, "status onError code=$code message=${message.orEmpty()}")
        when (code) {
            // Non-fatal codes are ignored
            IVR_ERROR_REALTIME_INJECT_NOT_STARTED, IVR_ERROR_AUTO_INJECT_DISABLED -> {
                return
            }
            else -> {
                // Errors after onCallEnd are dropped, leaving the status set by the end path.
                if (callEnded.get()) return
                emitUpdate(current, callbackScope) { it.copy(status = CallStatus.Failed) }
                Log.w(TAG, "status onError fatal code=$code -> close(Failed)")
                // Closing the producer channel ends the flow of session updates to collectors.
                callbackScope.close()
            }
        }
    }

    /**
     * Playback and VoIP callbacks leave all shared state untouched.
     */
    override fun onAudioPlayStart() {
    }

    override fun onAudioPlayStop(code: Int, message: String?) {
    }
    override fun onVoipStart() {}
    override fun onVoipEnd() {}
}
