package cn.veltanix.nexcall.ui.main

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    application: Application,
) : ViewModel() {
    private val _uiState = MutableStateFlow(initialState(application))
    private val repository = NexCallRepository(application)
    private var callJob: Job? = null

    private fun buildGroupRecord(run: GroupCallRun): CallRecord {
        val groupSummary = run.records.joinToString("；") { "${it.contactName}：${it.summary}" }
        // An empty skipped list becomes null and is dropped. If both parts are empty, the summary
        // falls back to the default text.
        val skippedText = run.skipped.joinToString("；").takeIf { it.isNotBlank() }
        val summary = listOfNotNull(
            groupSummary.takeIf { it.isNotBlank() },
            skippedText,
        ).joinToString("；")
        val transcript = run.records.flatMap { record ->
            listOf(
                TranscriptLine(
                    id = "${record.id}-group-title",
                    speaker = Speaker.System,
                    text = "外呼 ${record.contactName}（${record.phone}）",
                    timestamp = record.durationLabel,
                ),
            ) + record.transcript.map { it.copy(id = "${record.id}-${it.id}") }
        }
        // Sums each record's duration in seconds, then formats the total back into one clock
        // label.
        val totalSeconds = run.records.sumOf { record -> clockToSeconds(record.durationLabel) }
        return CallRecord(
            id = run.id,
            contactName = "AI 群组",
            phone = run.contacts.joinToString("、") { it.phone },
            summary = summary.ifBlank { "群组外呼已完成" },
            durationLabel = toClock(totalSeconds),
            timeLabel = "刚刚",
            tags = listOf("群组", "${run.contacts.size}人"),
            task = run.task,
            transcript = transcript,
            contacts = run.contacts,
        )
    }
    private fun observeSession(
        session: AiCallSession,
        persistRecord: Boolean = true,
        onFinished: (CallRecord?) -> Unit = {},
    ) {
        // Kept so takeOver can cancel this observer.
        callJob = viewModelScope.launch {
            repository.observeCall(session)
                .catch { error ->
                    val message = error.message ?: "通话监听失败"
                    _uiState.update { state ->
                        state.copy(
                            isCalling = false,
                            activeSession = null,
                            callStatus = message,
                            errorMessage = message,
                        )
                    }
                }
                .collect { snapshot ->
                    _uiState.update { state ->
                        val referenceOptions = if (state.activeSession?.isManual == true) emptyList() else snapshot.referenceOptions
                        state.copy(
                            isCalling = true,
                            callStatus = snapshot.statusLabel,
                            transcript = snapshot.transcript,
                            referenceOptions = referenceOptions,
                            errorMessage = null,
                            lastLookup = if (state.activeSession?.isManual == true) "人工外呼中" else state.lastLookup,
                            statusMessage = snapshot.statusMessage ?: state.statusMessage,
                        )
                    }
                }
            // Once the call flow completes, turn the last active session into a record.
            var finishedRecord: CallRecord? = null
            // The catch block clears activeSession, so a failed flow finds null here and builds no
            // record. onFinished then receives null.
            _uiState.value.activeSession?.let { finishedSession ->
                val record = repository.recordFromSession(finishedSession)
                finishedRecord = record
                _uiState.update { state ->
                    state.copy(
                        screen = NexCallScreen.AiCall,
                        backStack = emptyList(),
                        activeSession = null,
                        records = if (persistRecord) listOf(record) + state.records else state.records,
                        navigateDirection = NavigationDirection.Replace,
                        currentDestination = MainDestination.AiCall,
                        statusMessage = when {
                            persistRecord && finishedSession.summary != null -> "通话已结束并生成摘要"
                            persistRecord -> "通话已结束"
                            else -> null
                        },
                    )
                }
                if (persistRecord) {
                    // A failure to save is ignored here. The record is already at the head of the
                    // in-memory list.
                    runCatching { repository.persistRecord(record) }
                }
            }
            onFinished(finishedRecord)
        }
    }
    private fun takeOver() {
        val session = _uiState.value.activeSession
        if (session == null) {
            publish("当前没有进行中的通话")
            return
        }
        // Once a session has been taken over or started manually, the same action hands the call
        // back to the AI path.
        if (_uiState.value.isTakeover) {
            takeOverManualWithAi(session)
            return
        }
        if (session.isManual) {
            takeOverManualWithAi(session)
            return
        }
        if (!session.canTakeOver) {
            publish("当前厂商通道不支持实时接管")
            return
        }

        // Stop the current observer first so its snapshots cannot overwrite the takeover state.
        // Once cancelled, its end-of-call record step and onFinished never run.
        callJob?.cancel()
        // This is set before the request finishes, so a second tap while it is pending goes to
        // takeOverManualWithAi.
        _uiState.update {
            it.copy(
                isTakeover = true,
            )
        }

        viewModelScope.launch {
            runCatching {
                repository.takeOver(session)
            }.onSuccess { takeover ->
                _uiState.update {
                    it.copy(
                        activeSession = takeover,
                        statusMessage = "本人已接管，AI 退为辅助",
                    )
                }
            }.onFailure { error ->
                if (!handleAuthFailure(error)) {
                    _uiState.update {
                        it.copy(
                            isTakeover = false,
                            statusMessage = error.message ?: "接管失败",
                        )
                    }
                }
            }
        }
    }
    private companion object
}
