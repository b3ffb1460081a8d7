/*
 * Receives IVR status callbacks and turns each one into a log line. Every override builds a fixed
 * message naming its callback. It passes that message to appendLogFromAnyThread, together with the
 * handler, list and formatter given at construction. The listener adds nothing of its own beyond
 * the message text.
 */
package cn.veltanix.nexcall.vivo

import android.os.Handler

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.vivo.enterprise.telecom.IVRStatusListener

import java.time.format.DateTimeFormatter

/**
 * Turns each IVR status callback into one line appended to logs. It keeps no state of its own, so
 * repeated or out-of-order callbacks are logged just as they arrive.
 */
internal class IvrStatusLogListener(
    private val mainHandler: Handler,
    private val logs: SnapshotStateList<String>,
    private val timeFormatter: DateTimeFormatter,
) : IVRStatusListener {
    override fun onCallStart() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "IVR onCallStart")
    }

    override fun onCallEnd() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "IVR onCallEnd")
    }

    override fun onVoipStart() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "IVR onVoipStart")
    }

    override fun onVoipEnd() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "IVR onVoipEnd")
    }

    override fun onReadyRealtimeInject() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "IVR onReadyRealtimeInject")
    }

    override fun onAudioPlayStart() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "IVR onAudioPlayStart")
    }

    /**
     * A null message is logged as an empty value, e.g. "code=3 message=" rather than
     * "message=null".
     */
    override fun onAudioPlayStop(code: Int, message: String?) {
        appendLogFromAnyThread(
            mainHandler,
            logs,
            timeFormatter,
            "IVR onAudioPlayStop code=$code message=${message.orEmpty()}",
        )
    }

    /**
     * This has the same shape as onAudioPlayStop, so stop and error lines both read code=<n>
     * message=<text>. For example, onError(-1, null) gives "IVR onError code=-1 message=".
     */
    override fun onError(code: Int, message: String?) {
        appendLogFromAnyThread(
            mainHandler,
            logs,
            timeFormatter,
            "IVR onError code=$code message=${message.orEmpty()}",
        )
    }
}
