package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection
import cn.veltanix.nexcall.domain.telephony.DomesticTelephonyPolicy
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val repository: NexCallRepository
) : ViewModel() {
    internal val _uiState = MutableStateFlow(NexCallUiState())
    private var callJob: Job? = null
    private val groupQueue = ArrayDeque<String>()
    private var groupCallRun: GroupCallRun? = null
    private var overlayCallActive = false

    private fun buildOpeningPreview(instruction: String, contactName: String): String {
        val accountName = _uiState.value.accountName.ifBlank { "机主" }
        return "您好，我是${accountName}的 AI 助手，想和${contactName}确认：${instruction.trim()}。" +
            "如有回复我会完整记录并转达。"
    }

    /** 通讯记录界面的“呼叫”：打开拟稿预览，不直接拨出。 */
    private fun requestThreadCall(contactName: String) {
        val instruction = _uiState.value.threadComposer.trim()
            .ifBlank { "请帮我联系$contactName。" }
        _uiState.update { it.copy(threadCallPreview = buildOpeningPreview(instruction, contactName)) }
    }

    /** 预览确认后才真正拨出：复用通用拨号链路，联系人按姓名解析。 */
    private fun confirmThreadCall(contactName: String) {
        val current = _uiState.value
        val contact = current.contacts.firstOrNull { it.name == contactName }
        if (contact == null) {
            _uiState.update {
                it.copy(
                    notice = "未找到联系人「$contactName」，请先在通讯录添加",
                    threadCallPreview = null
                )
            }
            return
        }
        // The confirmed preview text becomes the call task. It falls back to the composer, then to
        // a default request.
        val instruction = current.threadCallPreview?.trim().orEmpty()
            .ifBlank { current.threadComposer.trim() }
            .ifBlank { "请帮我联系$contactName。" }
        _uiState.update {
            it.copy(
                selectedContactId = contact.id,
                callTask = instruction,
                threadComposer = "",
                threadCallPreview = null
            )
        }
        startAiCall()
    }

    /** 群组级顺序呼叫：同一 AI 任务挨个呼出，每通单独结束。 */
    private fun callNextInGroup(task: String, scriptSelection: AiScriptSelection?) {
        val nextId = groupQueue.removeFirstOrNull()
        if (nextId == null) {
            finishGroupCall()
            return
        }
        val state = _uiState.value
        val contact = state.callContacts.firstOrNull { it.id == nextId }
        if (contact == null) {
            // Ids no longer present in callContacts are skipped silently; recursion depth is
            // bounded by the queue length.
            callNextInGroup(task, scriptSelection)
            return
        }
        val request = OutboundCallRequest(
            contact = contact,
            task = task,
            vendor = state.preferences.selectedVendor,
            openingDisclosure = state.preferences.openingDisclosure,
            humanApproved = true,
            aiScriptSelection = scriptSelection
        )
        val decision = DomesticTelephonyPolicy.evaluate(request)
        if (!decision.allowed) {
            // A policy rejection does not stop the group; the reason is recorded and the next
            // member is tried.
            groupCallRun?.skipped?.add("${contact.name}：${decision.reason}")
            callNextInGroup(task, scriptSelection)
            return
        }
        // Any earlier call job is cancelled so only one call runs at a time.
        callJob?.cancel()
        _uiState.update {
            it.copy(
                selectedContactId = contact.id,
                callActive = true,
                notice = null
            )
        }
        viewModelScope.launch {
            runCatching { repository.startAiCall(request) }
                .onSuccess { session ->
                    overlayCallActive = true
                    pushScreen(
                        screen = NexCallScreen.ActiveCall,
                        update = { it.copy(activeSession = session, callActive = false) }
                    )
                    if (_uiState.value.preferences.silentDial) {
                        silenceOwnerSide(true)
                    }
                    // Per-call records are not persisted here; the run collects them and saves one
                    // combined group record in finishGroupCall, and the callback then moves on to
                    // the next member.
                    observeSession(session, persistRecord = false) { record ->
                        if (record != null) groupCallRun?.records?.add(record)
                        callNextInGroup(task, scriptSelection)
                    }
                }
                .onFailure { error ->
                    if (!handleAuthFailure(error)) {
                        groupCallRun?.skipped?.add(
                            "${contact.name}：${error.message ?: "外呼启动失败"}"
                        )
                        _uiState.update { s -> s.copy(callActive = false, notice = null) }
                        callNextInGroup(task, scriptSelection)
                    }
                }
        }
    }

    private fun finishGroupCall() {
        val run = groupCallRun
        // The run is detached before the state update, so later callbacks see a null run and their
        // null-safe adds do nothing.
        groupCallRun = null
        groupQueue.clear()
        // With no completed calls, no record is built; the notice lists the skipped reasons joined
        // by "；", or a generic message if there were none.
        if (run == null || run.records.isEmpty()) {
            _uiState.update {
                it.copy(
                    callContacts = emptyList(),
                    groupMemberIds = emptyList(),
                    activeSession = null,
                    callActive = false,
                    notice = run?.skipped?.joinToString("；").orEmpty()
                        .ifBlank { "群组通话未完成" }
                )
            }
            return
        }
        val groupRecord = buildGroupRecord(run)
        _uiState.update {
            it.copy(
                screen = NexCallScreen.AiCall,
                backStack = emptyList(),
                destination = MainDestination.AiCall,
                direction = NavigationDirection.Replace,
                records = listOf(groupRecord) + it.records,
                selectedContactId = null,
                callContacts = emptyList(),
                groupMemberIds = emptyList(),
                activeSession = null,
                callActive = false,
                notice = "群组通话已完成并生成一条对话记录"
            )
        }
        viewModelScope.launch {
            // Persisting happens after the record is already shown, and a failure is swallowed, so
            // the list may hold a record that was never stored.
            runCatching { repository.persistRecord(groupRecord) }
        }
    }

    private companion object
}
