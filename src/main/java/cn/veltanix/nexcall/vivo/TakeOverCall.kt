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
    // A failed takeOver is swallowed and leaves gwSession unchanged, so the log shows the previous
    // status, or null.
    runCatching { gwSession.value = gateway.takeOver(session) }
    appendLog(logs, timeFormatter, "gateway.takeOver -> ${gwSession.value?.status?.label}")
}
