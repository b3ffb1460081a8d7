package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.CallAudioController
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.domain.MainDestination
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel : ViewModel() {

    private companion object

    private val repository: NexCallRepository = NexCallGraph.repository(NexCallApplication.instance)
    private val callAudioController = CallAudioController(NexCallApplication.instance)

    private val _uiState = MutableStateFlow(NexCallUiState(selectedVoiceId = LemonConfig.DEFAULT_VOICE_ID))

    private var callJob: Job? = null

    private fun endCall() {
        val session = _uiState.value.activeSession ?: run {
            publish("当前没有可结束的通话")
            return
        }
        callJob?.cancel()
        silenceOwnerSide(false)

        // Manual dials reset the screen at once without waiting for the backend, and no record is
        // created.
        if (session.isManual) {
            viewModelScope.launch {
                // 通知后端结束手动拨号，失败时忽略
                runCatching { repository.endManualDial() }
            }
            // 手动拨号挂断不调 endCall、不写入通话记录，仅回到拨号盘。
            _uiState.update {
                it.copy(
                    screen = NexCallScreen.Dialer,
                    directions = emptyList(),
                    navigationDirection = NavigationDirection.Replace,
                    mainDestination = MainDestination.Dialer,
                    activeSession = null,
                    callMessage = "通话已结束"
                )
            }
            return
        }

        viewModelScope.launch {
            runCatching { repository.endCall(session) }
                .onSuccess { endedSession ->
                    val record = repository.recordFromSession(endedSession)

                    // The newest record goes first.
                    _uiState.update { current ->
                        current.copy(
                            screen = NexCallScreen.AiCall,
                            directions = emptyList(),
                            navigationDirection = NavigationDirection.Replace,
                            mainDestination = MainDestination.AiCall,
                            records = listOf(record) + current.records,
                            activeSession = null,
                            callMessage = "通话已结束"
                        )
                    }

                    // 保存记录失败时忽略
                    runCatching {
                        // This runs after the state update, so a failed save still leaves the
                        // record at the head of the in-memory list.
                        repository.persistRecord(record)
                    }
                }
                .onFailure { error ->
                    if (!handleAuthFailure(error)) {
                        // On failure the active session stays set, so the call remains shown and
                        // ending can be retried. Errors taken by handleAuthFailure get no message
                        // here.
                        _uiState.update {
                            it.copy(
                                callMessage = error.message ?: "结束通话失败"
                            )
                        }
                    }
                }
        }
    }

    private fun sendCommand() {
        val current = _uiState.value
        val text = current.commandText.trim()
        // Input that is empty or only whitespace is dropped with no message.
        if (text.isEmpty()) return
        // The session is read once here, so the instruction goes to the call that was active when
        // it was sent.
        val session = current.activeSession
        if (session == null) {
            publish("当前没有进行中的通话")
            return
        }
        // The input is cleared before the request and is not restored if the request fails.
        _uiState.update { it.copy(commandText = "") }
        viewModelScope.launch {
            runCatching { repository.injectOwnerInstruction(session, text) }
                .onSuccess {
                    publish("已让 AI 转达：$text")
                }
                .onFailure { error ->
                    if (!handleAuthFailure(error)) publish("追加指令失败：${error.message}")
                }
        }
    }

    private fun publish(message: String) {
        _uiState.update { it.copy(callMessage = message) }
    }

    private fun toggleSpeaker() {
        val next = !_uiState.value.isSpeakerOn
        callAudioController.setSpeakerphone(next)
        _uiState.update { it.copy(isSpeakerOn = next) }
    }

    // 麦克风静音切换。
    private fun toggleMute() {
        val next = !_uiState.value.isMuted
        callAudioController.setMicrophoneMuted(next)
        _uiState.update { it.copy(isMuted = next) }
    }
}
