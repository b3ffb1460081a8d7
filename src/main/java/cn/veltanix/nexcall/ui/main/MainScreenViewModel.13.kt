package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.domain.NumberExtractor
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainScreenViewModel(
    private val repository: NexCallRepository
) : ViewModel() {
    private val _uiState: MutableStateFlow<NexCallUiState>

    private companion object

    private fun openAiScriptPicker() {
        if (_uiState.value.isLoggedIn.not()) {
            requireLoginForTemplatePicker()
            return
        }
        // The picker opens before loading, and templates are fetched only when none are held yet.
        pushScreen(NexCallScreen.TemplatePicker)
        if (_uiState.value.scriptTemplates.isEmpty()) {
            loadScriptTemplates()
        }
    }

    private fun refreshScriptTemplates() {
        // The refresh indicator is raised at once; loadScriptTemplates lowers it only after the
        // sync finishes, whether it succeeded or failed.
        _uiState.update { it.copy(isRefreshing = true) }
        loadScriptTemplates(setRefreshing = false, successMessage = "话术模板已刷新")
    }

    private fun selectEnterpriseScript(scenarioId: String) {
        replaceScreen(NexCallScreen.AiCall, MainDestination.AiCall, direction = NavigationDirection.Back) {
            // A scenario missing from the loaded templates still gets selected, using its id as
            // the display name and an empty version id.
            val selected = it.scriptTemplates.firstOrNull { item -> item.scenarioId == scenarioId }
            it.copy(
                aiCommand = "",
                aiScriptMode = AiScriptMode.Enterprise,
                selectedScenarioId = scenarioId,
                selectedScriptName = selected?.name ?: scenarioId,
                selectedScriptVersionId = selected?.scriptVersionId.orEmpty(),
                promptPreview = ""
            )
        }
    }

    private fun clearSelectedScript() {
        _uiState.update {
            it.copy(
                aiCommand = "",
                aiScriptMode = AiScriptMode.Custom,
                selectedScenarioId = null,
                selectedScriptName = "",
                selectedScriptVersionId = "",
                promptPreview = ""
            )
        }
    }

    // The flags are the loading and refreshing states applied once the sync has finished.
    private fun loadScriptTemplates(
        setLoading: Boolean = false,
        setRefreshing: Boolean = false,
        successMessage: String? = null
    ) {
        viewModelScope.launch {
            // Any exception from the sync becomes null here, so every failure takes the notice
            // branch below instead of escaping the coroutine.
            val templates = runCatching { repository.syncScriptTemplates() }.getOrNull()
            _uiState.update { state ->
                if (templates == null) {
                    state.copy(
                        isLoadingScripts = setLoading,
                        isRefreshing = setRefreshing,
                        notice = "话术模板同步失败，请稍后重试"
                    )
                } else {
                    state.copy(
                        isLoadingScripts = setLoading,
                        isRefreshing = setRefreshing,
                        notice = successMessage,
                        scriptTemplates = templates.sortedByDescending {
                            // Enterprise templates come first, then personal, then any other
                            // status; the sort is stable, so the synced order is kept within each
                            // rank.
                            when (it.publishStatus) {
                                "enterprise" -> 2
                                "personal" -> 1
                                else -> 0
                            }
                        }
                    )
                }
            }
        }
    }

    private fun togglePreference(title: String, optionIndex: Int) {
        _uiState.update { state ->
            val sections = state.preferenceSections.toMutableList()
            val sectionIndex = sections.indexOfFirst { it.title == title }
            // An unknown title or an index past the end leaves the state unchanged, but the
            // sections are still persisted below.
            if (sectionIndex < 0 || optionIndex >= sections[sectionIndex].options.size) {
                return@update state
            }
            val targetSection = sections[sectionIndex]
            // These two sections allow several options at once; the others are single choice.
            val multiSelect = title == "接管规则" || title == "隐私安全"
            sections[sectionIndex] = targetSection.copy(
                options = targetSection.options.mapIndexed { index, option ->
                    when {
                        // In a multi-select section only the tapped option flips. In a
                        // single-choice section the tapped option is selected and all others are
                        // cleared, e.g. tapping index 2 of 3 gives [false, false, true].
                        multiSelect && index == optionIndex -> option.copy(isSelected = !option.isSelected)
                        !multiSelect -> option.copy(isSelected = index == optionIndex)
                        else -> option
                    }
                }
            )
            state.copy(preferenceSections = sections)
        }
        persistPreferenceSections()
    }

    private fun importNumbers() {
        val numbers = NumberExtractor.extractDomesticMobiles(_uiState.value.importText)
        // With no numbers found, the sheet still closes and the typed text is discarded.
        if (numbers.isEmpty()) {
            _uiState.update {
                it.copy(
                    showImportSheet = false,
                    importText = "",
                    notice = "未识别到有效的大陆手机号"
                )
            }
            return
        }
        // Each id is built from the number, so "13800138000" becomes "ai-import-13800138000".
        val contacts = numbers.map { number ->
            Contact(
                id = "ai-import-$number",
                name = number,
                number = number,
                group = "号码组",
                note = "AI 通话临时号码"
            )
        }
        // The imported contacts replace the whole contact list and the back stack. A command the
        // user already typed is kept; the generated one fills in only when it is blank.
        _uiState.update { state ->
            state.copy(
                currentScreen = NexCallScreen.AiCall,
                backStack = emptyList(),
                navigationDirection = NavigationDirection.Replace,
                pendingDestination = MainDestination.AiCall,
                selectedContactId = contacts.firstOrNull()?.id,
                selectedGroupIds = emptySet(),
                selectedContactIds = contacts.map { it.id },
                contacts = contacts,
                showImportSheet = false,
                importText = "",
                isImporting = false,
                aiCommand = state.aiCommand.ifBlank {
                    "请依次打给${contacts.joinToString("、") { it.name }}，向每位说明事项并完整记录各自的回复与结果。"
                },
                notice = "已添加 ${contacts.size} 个号码到 AI 通话号码组"
            )
        }
    }

    private fun openTemplateEditor(
        templateId: String? = null,
        initialTitle: String? = null,
        initialContent: String? = null,
        fromTemplatePicker: Boolean = false
    ) {
        // An id that matches no template opens the editor as a new template, filled from the
        // initial values.
        val template = templateId?.let { id ->
            _uiState.value.templates.firstOrNull { it.id == id }
        }
        pushScreen(
            NexCallScreen.TemplateEditor(
                templateId = template?.id,
                fromTemplatePicker = fromTemplatePicker
            )
        ) {
            it.copy(
                templateTitle = template?.title ?: initialTitle.orEmpty(),
                templateContent = template?.content ?: initialContent.orEmpty()
            )
        }
    }

    private fun openContactEditor(contactId: String? = null) {
        if (contactId == null) {
            pushScreen(NexCallScreen.ContactEditor) {
                it.copy(editorContactId = null, editorName = "", editorNumber = "")
            }
            return
        }
        val contact = _uiState.value.contacts.firstOrNull { it.id == contactId }
        // An unknown id shows a notice and does not open the editor.
        if (contact == null) {
            publish("联系人不存在")
            return
        }
        pushScreen(NexCallScreen.ContactEditor) {
            it.copy(
                editorContactId = contact.id,
                editorName = contact.name,
                editorNumber = contact.number
            )
        }
    }

}
