/*
 * Ends a call through the gateway and writes the outcome to logs with the given formatter.
 */
package cn.veltanix.nexcall.vivo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.veltanix.nexcall.domain.AiCallSession
import java.time.format.DateTimeFormatter

/** 调用平台挂断并记录日志 */
internal suspend fun endGatewayCall(
    gateway: VivoIvrTelephonyGateway,
    session: AiCallSession,
    state: MutableState<AiCallSession?>,
    logs: SnapshotStateList<String>,
    formatter: DateTimeFormatter,
) {
    // A failed endCall leaves state unchanged and logs the error in place of a status.
    runCatching {
        state.value = gateway.endCall(session)
    }.onFailure {
        appendLog(logs, formatter, "gateway error: ${it.message}")
        return
    }
    // Reached only on success; the label is read back from state, so a null session logs
    // "gateway.endCall -> null".
    appendLog(logs, formatter, "gateway.endCall -> ${state.value?.status?.label}")
}
