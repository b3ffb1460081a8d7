/*
 * Starts an outbound call, publishes the first session, then suspends while
 * GatewaySessionCollector handles each update from the observed flow.
 */
package cn.veltanix.nexcall.vivo

import android.os.Handler

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest

import java.time.format.DateTimeFormatter

internal suspend fun runOutboundCall(
    gateway: VivoIvrTelephonyGateway,
    request: OutboundCallRequest,
    gwSession: MutableState<AiCallSession?>,
    logs: SnapshotStateList<String>,
    timeFormatter: DateTimeFormatter,
    mainHandler: Handler,
) {
    try {
        val s = gateway.startOutboundCall(request)
        gwSession.value = s
        appendLog(logs, timeFormatter, "gateway.start -> ${s.status.label} ${s.contact.phone}")
        // Suspends until the observed flow completes, so the completion line below is logged only
        // afterwards.
        gateway.observe(s).collect(GatewaySessionCollector(gwSession, mainHandler, logs, timeFormatter))
        appendLog(logs, timeFormatter, "gateway observe completed")
    } catch (t: Throwable) {
        // A failure from either starting or observing is logged with its message, and gwSession
        // keeps the last value it was given.
        appendLogFromAnyThread(mainHandler, logs, timeFormatter, "gateway error: ${t.message}")
    }
}
