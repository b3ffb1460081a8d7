/*
 * Turns every IVRAiCallback event into one "AI ..." text line and hands it, with the main handler,
 * log list and time formatter, to appendLogFromAnyThread. The listener keeps no state of its own.
 * Log order follows the order in which callbacks arrive, and null strings from the SDK are logged
 * as empty text.
 */
package cn.veltanix.nexcall.vivo

import android.os.Handler

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.vivo.enterprise.telecom.IVRAiCallback

import java.time.format.DateTimeFormatter

/**
 * Same logging pattern as the IVR listener, but every line carries an "AI" prefix so it can be
 * told apart from IVR status lines.
 */
internal class AiCallbackLogListener(
    private val mainHandler: Handler,
    private val logs: SnapshotStateList<String>,
    private val timeFormatter: DateTimeFormatter,
) : IVRAiCallback {
    /**
     * Every method passes the same three fields through, changing only the message text.
     */
    override fun onInitSuccess() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onInitSuccess")
    }

    /**
     * A null result logs as an empty suffix, leaving just "AI onAsrResult ".
     */
    override fun onAsrResult(result: String?) {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onAsrResult ${result.orEmpty()}")
    }

    /**
     * Start and end events carry no data, so their lines are just the event name.
     */
    override fun onAsrStart() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onAsrStart")
    }

    override fun onAsrEnd() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onAsrEnd")
    }

    override fun onTtsStart() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onTtsStart")
    }

    override fun onTtsEnd() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onTtsEnd")
    }

    override fun onInjectStart() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onInjectStart")
    }

    /**
     * A null message leaves the line ending in "message="; for example code 3 with null logs "AI
     * onInjectEnd code=3 message=".
     */
    override fun onInjectEnd(code: Int, message: String?) {
        appendLogFromAnyThread(
            mainHandler,
            logs,
            timeFormatter,
            "AI onInjectEnd code=$code message=${message.orEmpty()}",
        )
    }

    override fun onCallStart() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onCallStart")
    }

    override fun onCallEnd() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onCallEnd")
    }

    /**
     * VoIP start and end are logged the same way as call start and end.
     */
    override fun onVoipStart() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onVoipStart")
    }

    override fun onVoipEnd() {
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "AI onVoipEnd")
    }

    /**
     * Errors are logged, not thrown, and the line has the same code and message shape as
     * onInjectEnd.
     */
    override fun onError(code: Int, message: String?) {
        appendLogFromAnyThread(
            mainHandler,
            logs,
            timeFormatter,
            "AI onError code=$code message=${message.orEmpty()}",
        )
    }

    /**
     * Only sizes are logged, never the audio bytes. The reported length and the array size are
     * logged separately because they may differ, and a null array logs bytes=0.
     */
    override fun onCallAudioData(data: ByteArray?, length: Int) {
        appendLogFromAnyThread(
            mainHandler,
            logs,
            timeFormatter,
            "AI onCallAudioData length=$length bytes=${data?.size ?: 0}",
        )
    }
}
