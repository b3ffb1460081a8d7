package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.AuthTokenStore
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.domain.MainDestination
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file is an excerpt of MainScreenViewModel. It holds the handlers for account login completion,
// logout, template saving and deletion, WeCom authorization, and opening script templates.
// Members used here but declared elsewhere in the class:
//   private fun pushScreen(screen: NexCallScreen, destination: MainDestination?, function: (NexCallUiState) -> NexCallUiState) (destination has a default)
//   private fun refreshFromBackend(reason: String)
//   private fun screenFromDestination(dest: MainDestination): NexCallScreen
//   private fun publicDestinationOrSettings(destination: MainDestination): MainDestination
//   private fun startAiCall()
//   private fun publish(message: String)
//   private fun requireLoginForScriptTemplates()
//   private fun clearPostLoginActions()
//   private fun loadScriptTemplates(force: Boolean, notify: Boolean, reason: String?) (each parameter has a default)
class MainScreenViewModel(
    private val repository: NexCallRepository,
    private val authTokenStore: AuthTokenStore?,
    private val authPoster: suspend (String, Map<String, String>) -> String
) : ViewModel() {
    private val _uiState = MutableStateFlow(
        NexCallUiState(
            screen = NexCallScreen.Home,
            selectedDestination = MainDestination.AiCall
        )
    )

    private var callJob: Job? = null

    private var openScriptTemplatesAfterLogin = false

    private var openTemplatePickerAfterLogin = false

    private var startAiCallAfterLogin = false

    private companion object

    private fun completeAccountLogin(
        accountLoginName: String,
        contactName: String,
        contactPhone: String,
        companyName: String,
        message: String
    ) {
        // The three flags are read before clearPostLoginActions() runs, so the screen and
        // follow-up choices below use the values set before login. If several are set, the call
        // wins, then the template picker, then the script template manager.
        val openCall = startAiCallAfterLogin
        val openPicker = openTemplatePickerAfterLogin
        val openManager = openScriptTemplatesAfterLogin
        clearPostLoginActions()
        _uiState.update {
            it.copy(
                screen = when {
                    openCall -> NexCallScreen.AiCall
                    openPicker -> NexCallScreen.TemplatePicker
                    openManager -> NexCallScreen.ScriptTemplates
                    else -> NexCallScreen.Settings
                },
                navBackStack = emptyList(),
                navDirection = NavigationDirection.Replace,
                selectedDestination = if (openCall || openPicker) MainDestination.AiCall else MainDestination.Settings,
                isLoggedIn = true,
                accountAuthError = null,
                contactName = contactName,
                contactPhone = contactPhone,
                companyName = companyName,
                accountLoginName = accountLoginName,
                avatarPath = authTokenStore?.avatarPath(),
                accountLoginModalVisible = false,
                accountRegisterName = "",
                accountLoginPhone = accountLoginName,
                statusMessage = message,
                scriptTemplatesLoading = openManager || it.scriptTemplatesLoading,
                scriptTemplatesError = null
            )
        }
        // This runs after the logged-in state is written, so the refresh sees isLoggedIn = true
        // and the new account fields.
        refreshFromBackend("login")
        when {
            openCall -> startAiCall()
            openPicker -> {
                // The picker reloads script templates only when none are cached. The manager path
                // always asks, with force = false.
                if (_uiState.value.scriptTemplates.isEmpty()) {
                    loadScriptTemplates()
                }
            }
            openManager -> loadScriptTemplates(force = false)
        }
    }

    private fun logoutAccount() {
        clearPostLoginActions()
        // The running call is cancelled and the stored token cleared before the UI state drops the
        // account, so no call continues under a cleared login.
        callJob?.cancel()
        authTokenStore?.clear()
        _uiState.update {
            val destination = publicDestinationOrSettings(it.selectedDestination)
            it.copy(
                screen = screenFromDestination(destination),
                navBackStack = emptyList(),
                navDirection = NavigationDirection.Replace,
                selectedDestination = destination,
                isLoggedIn = false,
                accountAuthError = null,
                contactName = "",
                contactPhone = "",
                companyName = "",
                accountLoginName = "",
                avatarPath = null,
                accountRegisterName = "",
                accountLoginPhone = it.accountLoginName,
                statusMessage = "已退出登录",
                publicNoticeDialog = null,
                scriptTemplatesError = null,
            )
        }
    }

    private suspend fun authPost(bodyMap: Map<String, String>): String {
        return authPoster("https://www.backend.example/api/login", bodyMap)
    }

    private fun saveTemplate() {
        val state = _uiState.value
        val editor = state.screen as? NexCallScreen.TemplateEditor ?: return
        val id = editor.id
        val title = state.templateEditorName.ifBlank {
            // Without a name, pick a title from keywords in the content, else its first 8 characters
            val text = state.templateEditorContent.trim()
            when {
                text.contains("迟到") || text.contains("堵车") -> "迟到说明"
                text.contains("快递") || text.contains("包裹") -> "快递放置"
                text.contains("会议") || text.contains("改期") -> "会议改期"
                text.contains("医生") || text.contains("复诊") || text.contains("预约") -> "预约确认"
                // A long unmatched text is cut to its first 8 characters. For example, 20
                // characters of content give an 8-character title, and blank content gives the
                // default title.
                text.length >= 8 -> text.take(8)
                else -> "通话模板"
            }
        }
        val content = state.templateEditorContent.trim().ifBlank { "打给联系人，说明需要沟通的事项。" }
        val updated = state.templates.toMutableList()
        val now = System.currentTimeMillis()
        val templateId = id ?: "custom-$now"
        if (id != null) {
            val index = updated.indexOfFirst { it.id == id }
            // If the edited id is no longer in the list, the list is left unchanged, but the
            // upsert below still sends that id.
            if (index >= 0) updated[index] = updated[index].copy(title = title, content = content, updatedAt = now)
        } else {
            // New templates go to the front of the list.
            updated.add(0, Template(id = templateId, title = title, content = content, updatedAt = now))
        }
        _uiState.update {
            it.copy(
                screen = if (editor.returnToPicker) NexCallScreen.TemplatePicker else NexCallScreen.TemplateManager,
                navBackStack = it.navBackStack.dropLast(1),
                navDirection = NavigationDirection.Back,
                templates = updated,
                templateEditorName = "",
                templateEditorContent = "",
                statusMessage = if (id == null) "模板已创建" else "模板已更新"
            )
        }
        // The local list has already changed. Any repository failure is caught and dropped, and
        // the local change is not rolled back.
        viewModelScope.launch {
            runCatching { repository.upsertTemplate(templateId, title, content) }
        }
    }

    private fun deleteTemplate(templateId: String) {
        _uiState.update {
            val templates = it.templates.filterNot { template -> template.id == templateId }
            it.copy(
                templates = templates,
                statusMessage = "模板已删除"
            )
        }
        viewModelScope.launch {
            // The template is already gone from the local list. A failed remote removal is ignored
            // and the template is not restored.
            runCatching { repository.removeTemplate(templateId) }
        }
    }

    private fun saveWecomAuth() {
        val state = _uiState.value
        // All four fields must be non-blank, so whitespace-only values are rejected as well.
        if (state.wecomCorpId.isBlank() || state.wecomContactSecret.isBlank() || state.wecomAgentId.isBlank() || state.wecomMemberUserId.isBlank()) {
            publish("请完整填写企微授权信息"); return
        }
        // Here the connected flag is only set in UI state. Nothing is sent to the repository.
        _uiState.update {
            it.copy(
                statusMessage = "企微授权信息已保存",
                wecomConnected = true
            )
        }
    }

    private fun unbindWecomAuth() {
        _uiState.update {
            it.copy(
                statusMessage = "企微已解绑",
                wecomCorpId = "",
                wecomContactSecret = "",
                wecomAgentId = "",
                wecomMemberUserId = "",
                wecomConnected = false
            )
        }
    }

    private fun openScriptTemplates() {
        if (!_uiState.value.isLoggedIn) {
            requireLoginForScriptTemplates()
            return
        }
        // Loading is set on push, so the screen shows progress before loadScriptTemplates starts.
        pushScreen(NexCallScreen.ScriptTemplates) {
            it.copy(scriptTemplatesLoading = true)
        }
        loadScriptTemplates(force = false)
    }
}
