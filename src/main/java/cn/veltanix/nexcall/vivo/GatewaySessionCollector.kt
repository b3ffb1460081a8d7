/*
 * Collects gateway session updates. Each emitted session replaces the shared current-session
 * state, then one status line is logged through the main handler.
 */
package cn.veltanix.nexcall.vivo

import android.os.Handler

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.veltanix.nexcall.domain.AiCallSession

import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.FlowCollector

internal class GatewaySessionCollector(
    private val gwSession: MutableState<AiCallSession?>,
    private val mainHandler: Handler,
    private val logs: SnapshotStateList<String>,
    private val timeFormatter: DateTimeFormatter,
) : FlowCollector<AiCallSession> {
    override suspend fun emit(value: AiCallSession) {
        gwSession.value = value
        val last = value.transcript.lastOrNull()
        // Only the newest transcript line is shown, as speaker label and text. An empty transcript
        // leaves this suffix blank, so the log ends at "lines=0".
        val partial = last?.let { " | ${it.speaker.label}:${it.text}" } ?: ""
        appendLogFromAnyThread(
            mainHandler,
            logs,
            timeFormatter,
            "gateway <- ${value.status.label} lines=${value.transcript.size}$partial",
        )
    }
}
