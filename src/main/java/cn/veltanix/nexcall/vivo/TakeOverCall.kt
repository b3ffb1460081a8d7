package cn.veltanix.nexcall.vivo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.veltanix.nexcall.domain.AiCallSession

import java.time.format.DateTimeFormatter

internal suspend fun takeOverCall(
    gateway: VivoIvrTelephonyGateway,
    session: AiCallSession,
    gwSession: MutableState<AiCallSession?>,
    logs: SnapshotStateList<String>,
    timeFormatter: DateTimeFormatter,
) {
    // A failed takeOver leaves gwSession unchanged and logs the error in place of a status.
    runCatching { gwSession.value = gateway.takeOver(session) }.onFailure {
        appendLog(logs, timeFormatter, "gateway error: ${it.message}")
        return
    }
    appendLog(logs, timeFormatter, "gateway.takeOver -> ${gwSession.value?.status?.label}")
}
