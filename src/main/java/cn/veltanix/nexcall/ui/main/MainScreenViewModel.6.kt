package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.data.PushToTalkRecognizer
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.domain.telephony.DomesticTelephonyPolicy
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val repository: NexCallRepository,
    private val pushToTalkRecognizer: PushToTalkRecognizer?
) : ViewModel() {
    private lateinit var _uiState: MutableStateFlow<NexCallUiState>

    private var overlayCallActive = false

    private var callJob: Job? = null

    private var pushToTalkBaseText: String = ""

    private var groupCallRun: GroupCallRun? = null

    private val groupQueue = ArrayDeque<String>()

    private companion object

    private fun cancelPcLogin(qrId: String?) {
        // The cancel request runs in the background, and navigation back to Settings does not wait
        // for it.
        viewModelScope.launch { repository.pcQrCancel(qrId) }
        backToSettings(null)
    }

    /**
     * A null message keeps whatever message is already in the state rather than clearing it.
     */
    private fun backToSettings(message: String? = null) {
        _uiState.update {
            it.copy(
                currentScreen = NexCallScreen.Settings,
                breadcrumbs = emptyList(),
                navigationDirection = NavigationDirection.Back,
                activeDestination = MainDestination.Settings,
                message = message ?: it.message,
            )
        }
    }

    private fun startAiCall() {
        val state = _uiState.value
        if (!state.isLoggedIn) {
            requireLoginForAiCall()
            return
        }
        if (state.groupContactIds.isNotEmpty()) {
            // Ids with no entry in callContacts are dropped and the group order is kept. The run
            // aborts only when none resolve.
            val contacts =
                    state.groupContactIds.mapNotNull { id ->
                        state.callContacts.firstOrNull { contact -> contact.id == id }
                    }
            if (contacts.isEmpty()) {
                publish("群组里没有可呼叫号码")
                return
            }
            groupCallRun =
                    GroupCallRun(
                            id = "group-${System.currentTimeMillis()}",
                            task = state.effectiveAiCallTask,
                            contacts = contacts
                    )
            // Cleared first so ids left over from an earlier group run are not dialled in this
            // one.
            groupQueue.clear()
            groupQueue.addAll(contacts.map { it.id })
            callNextInGroup(state.effectiveAiCallTask, state.effectiveScriptSelection)
            return
        }
        val contact = state.selectedContact
        if (contact == null) {
            publish("请先选择一个联系人")
            return
        }
        val request =
                OutboundCallRequest(
                        contact = contact,
                        task = state.effectiveAiCallTask,
                        vendor = state.preferences.selectedVendor,
                        disclosure = state.preferences.openingDisclosure,
                        allowDomesticTelephony = true,
                        scriptSelection = state.effectiveScriptSelection
                )
        val decision = DomesticTelephonyPolicy.evaluate(request)
        if (!decision.allowed) {
            publish(decision.reason)
            return
        }
        callJob?.cancel()
        _uiState.update { it.copy(isActionRunning = true, message = null) }
        viewModelScope.launch {
            runCatching { repository.startAiCall(request) }
                    .onSuccess { call ->
                        overlayCallActive = true
                        pushScreen(NexCallScreen.ActiveCall) {
                            it.copy(activeCall = call, isActionRunning = false)
                        }
                        // 静默拨打：启动时静音本端电话侧
                        if (_uiState.value.preferences.silentDial) {
                            silenceOwnerSide(true)
                        }
                        observeSession(call)
                    }
                    .onFailure { error ->
                        if (!handleAuthFailure(error)) {
                            _uiState.update { state ->
                                state.copy(
                                        isActionRunning = false,
                                        message = error.message ?: "外呼启动失败"
                                )
                            }
                        }
                    }
        }
    }

    /**
     * Names shorter than 2 characters are ignored, and the longest matching name wins, so "张三丰"
     * beats "张三". A blank command or no match returns null, and the caller then keeps the current
     * selection.
     */
    private fun inferContactId(command: String, contacts: List<Contact>): String? {
        if (command.isBlank()) return null
        // 取语音里被提到的联系人：含有 ≥2 字姓名的最长姓名优先
        return contacts
                .filter { c -> c.name.length >= 2 && command.contains(c.name) }
                .maxByOrNull { c -> c.name.length }
                ?.id
    }

    private fun startPushToTalk(target: PushToTalkTarget) {
        val recognizer = pushToTalkRecognizer
        if (recognizer == null || !_uiState.value.pushToTalkAvailable) {
            publish("本机暂不支持语音识别，请手动输入或选模板")
            return
        }
        pushToTalkBaseText = _uiState.value.textForPushToTalk(target)
        _uiState.update { it.copy(isPushToTalkListening = true) }
        recognizer.start { spokenText ->
            val merged = appendSpeechText(pushToTalkBaseText, spokenText)
            _uiState.update { state ->
                when (target) {
                    PushToTalkTarget.AiCommand ->
                            state.copy(
                                    aiCommand = merged,
                                    // 说到谁就选谁当通话对象
                                    selectedContactId =
                                            inferContactId(merged, state.contacts)
                                                    ?: state.selectedContactId
                            )
                    PushToTalkTarget.TemplateContent ->
                            state.copy(templateEditorContent = merged)
                    PushToTalkTarget.ThreadComposer -> state.copy(threadComposer = merged)
                }
            }
        }
    }

    private fun stopPushToTalk() {
        // The listening flag is cleared even when no recognizer exists.
        pushToTalkRecognizer?.stop()
        _uiState.update { it.copy(isPushToTalkListening = false) }
    }

    private fun NexCallUiState.textForPushToTalk(target: PushToTalkTarget): String =
            when (target) {
                PushToTalkTarget.AiCommand -> aiCommand
                PushToTalkTarget.TemplateContent -> templateEditorContent
                PushToTalkTarget.ThreadComposer -> threadComposer
            }

    /**
     * Joins recognized speech onto existing text with one space. For example, "call Li" plus " now
     * " gives "call Li now", and "call Li " plus "now" keeps the existing space. Blank speech
     * returns base unchanged, and a blank base returns just the trimmed speech.
     */
    private fun appendSpeechText(base: String, speech: String): String {
        val cleaned = speech.trim()
        if (cleaned.isBlank()) return base
        val normalizedBase = base.trimEnd()
        if (normalizedBase.isBlank()) return cleaned
        return if (base.lastOrNull()?.isWhitespace() == true) base + cleaned else "$normalizedBase $cleaned"
    }
}
