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
    // Any failure from endCall is swallowed and state keeps its old value, so the log below still
    // runs and shows the prior status.
    runCatching {
        state.value = gateway.endCall(session)
    }
    appendLog(logs, formatter, "gateway.endCall -> ${state.value?.status?.label}")
}
