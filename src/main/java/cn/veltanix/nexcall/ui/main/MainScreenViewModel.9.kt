package cn.veltanix.nexcall.ui.main

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(application: Application) : ViewModel() {

    private var overlayCallActive = false
    /**
     * Holds the one running stopwatch. It is cancelled before a new manual call starts or before
     * an AI takeover.
     */
    private var callJob: Job? = null

    // ── 通用 ─────────────────────────────────────────────────────────

    private companion object {
    }

    // ── 本机测试通话 ──────────────────────────────────────────────────

    private fun takeOverManualWithAi(session: AiCallSession) {
        // 停掉本机通话的计时器，改由 AI 会话接管。
        callJob?.cancel()
        publish("正在转 AI 接管…")
        viewModelScope.launch {
            runCatching { repository.takeOverWithAi(session) }
                .onSuccess { updated ->
                    _uiState.update { it.copy(activeSession = updated, showTakeOverDialog = false) }
                    observeSession(updated)
                }
                .onFailure { error ->
                    if (!handleAuthFailure(error)) {
                        publish(error.message ?: "转 AI 接管失败（本机通道可能不支持现网注入）")
                    }
                }
        }
    }

    private fun startManualCall(numberOverride: String? = null) {
        val state = _uiState.value
        val number = numberOverride ?: state.dialNumber
        if (number.isBlank()) {
            publish("请先输入号码")
            return
        }
        // 按纯数字比对，匹配通讯录中已有的联系人。
        val digits = number.filter { it.isDigit() }
        // Only digits are compared, so "138-0013-8000" matches a contact stored as "13800138000".
        // Without a match, a placeholder contact built from the typed number is used.
        val contact = state.contacts.firstOrNull { it.phone.filter { ch -> ch.isDigit() } == digits }
            ?: Contact(
                id = "manual",
                phone = number,
                customerName = number,
                scene = "亲自拨打",
                orderOrTicketNo = "",
            )
        val session = AiCallSession(
            id = "manual-$number",
            contact = contact,
            estimate = "",
            vendor = state.preferences.selectedVendor,
            status = CallStatus.InProgress,
            durationSeconds = 0,
            turns = emptyList(),
            isManual = true,
        )

        // 先停止上一通通话的计时器，再交给本机拨号。
        callJob?.cancel()

        overlayCallActive = true
        // 切到通话屏并显示当前会话。
        pushScreen(
            screen = NexCallScreen.ActiveCall,
            transform = { current -> current.copy(dialNumber = "", activeSession = session) },
        )
        // 交给仓库执行本机拨号，失败时提示。
        viewModelScope.launch {
            runCatching { repository.placeManualDial(number) }
                .onFailure { error ->
                    publish(error.message ?: "拨号失败，请检查号码或通话权限")
                }
        }
        // 本机拨号没有后端通话 id，仅以本地秒表计时。
        callJob = viewModelScope.launch {
            var sec = 0
            while (true) {
                // The counter starts when this job launches, not when the call connects. After
                // three ticks, durationSeconds is 3.
                delay(1000)
                sec++
                _uiState.update {
                    // The tick only writes while the active session is still manual, so a stale
                    // tick cannot overwrite the duration of a non-manual session.
                    val active = it.activeSession
                    if (active != null && active.isManual) {
                        it.copy(activeSession = active.copy(durationSeconds = sec))
                    } else it
                }
            }
        }
    }

}
