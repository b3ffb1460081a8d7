package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.domain.MainDestination
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class MainScreenViewModel : ViewModel() {
    private val repository = NexCallRepository()

    private val _uiState = MutableStateFlow(NexCallUiState())
    private var callJob: Job? = null
    private val pcLoginQrRegex = Regex("""^chatcs://pc-login\?qr_id=([A-Za-z0-9_-]+)$""")

    private fun goBack() {
        val state = _uiState.value
        // Checked first: while picking a contact for an AI call, back returns to AiCall and clears
        // the picking flag instead of using history.
        if (state.screen is NexCallScreen.Contacts && state.isPickingAiCallContact) {
            replaceScreen(
                screen = NexCallScreen.AiCall,
                destination = MainDestination.AiCall,
                direction = NavigationDirection.Back
            ) {
                it.copy(isPickingAiCallContact = false)
            }
            return
        }
        if (state.screen is NexCallScreen.ActiveCall && state.activeSession?.isManual == true) {
            // The call job is cancelled before leaving a manual call, so the call coroutine stops
            // updating state for a screen that is gone.
            callJob?.cancel()
            replaceScreen(
                screen = NexCallScreen.Dialer,
                destination = MainDestination.Dialer,
                direction = NavigationDirection.Back
            ) {
                it.copy(activeSession = null)
            }
            return
        }
        val historyBackScreen = state.navBackStack.lastOrNull()
        if (historyBackScreen != null) {
            // Pops one history entry. A screen that is not a tab root keeps the current tab
            // selection.
            _uiState.update {
                it.copy(
                    screen = historyBackScreen,
                    navBackStack = it.navBackStack.dropLast(1),
                    navigationDirection = NavigationDirection.Back,
                    selectedDestination = mainDestinationOrNull(historyBackScreen) ?: it.selectedDestination
                )
            }
            return
        }
        // Without history, go to the screen's fixed parent, or else to the root of the selected tab.
        val parent = when (val screen = state.screen) {
            is NexCallScreen.Login -> if (state.isLoggedIn) NexCallScreen.Settings else null
            is NexCallScreen.ActiveCall -> NexCallScreen.AiCall
            is NexCallScreen.CallDetail -> NexCallScreen.ActiveCall
            is NexCallScreen.ContactEditor -> state.editingContactId?.let { NexCallScreen.ContactDetail(it) } ?: NexCallScreen.Contacts
            is NexCallScreen.Profile -> NexCallScreen.Settings
            is NexCallScreen.Plan -> NexCallScreen.Settings
            is NexCallScreen.Payment -> NexCallScreen.Plan
            is NexCallScreen.Voice -> NexCallScreen.Settings
            is NexCallScreen.ScriptTemplates -> NexCallScreen.Settings
            is NexCallScreen.TemplateManager -> NexCallScreen.ScriptTemplates
            is NexCallScreen.CommonTemplateManager -> NexCallScreen.ScriptTemplates
            is NexCallScreen.TemplatePicker -> NexCallScreen.AiCall
            is NexCallScreen.TemplateEditor -> if ((state.screen as NexCallScreen.TemplateEditor).returnToPicker) NexCallScreen.TemplatePicker else NexCallScreen.TemplateManager
            is NexCallScreen.PreferenceEntry -> NexCallScreen.Settings
            is NexCallScreen.PreferenceDetail -> NexCallScreen.PreferenceEntry
            is NexCallScreen.AiTakeoverNumbers -> NexCallScreen.Settings
            is NexCallScreen.WecomAuth -> NexCallScreen.Settings
            is NexCallScreen.HelpFeedback -> NexCallScreen.Settings
            is NexCallScreen.AboutAiCall -> NexCallScreen.Settings
            is NexCallScreen.ThreadDetail -> NexCallScreen.Records
            is NexCallScreen.ThreadMembers -> NexCallScreen.ThreadDetail(screen.threadKey)
            is NexCallScreen.PcLoginScanner -> NexCallScreen.Settings
            is NexCallScreen.PcLoginConfirm -> NexCallScreen.Settings
            else -> null
        }
        if (parent != null) {
            replaceScreen(
                screen = parent,
                direction = NavigationDirection.Back
            )
        } else {
            // No history and no fixed parent, so back goes to the root screen of the selected tab.
            replaceScreen(
                screen = screenFromDestination(state.selectedDestination),
                direction = NavigationDirection.Back
            )
        }
    }

    private fun screenFromDestination(dest: MainDestination): NexCallScreen =
        when (dest) {
            MainDestination.AiCall -> NexCallScreen.AiCall
            MainDestination.Contacts -> NexCallScreen.Contacts
            MainDestination.Dialer -> NexCallScreen.Dialer
            MainDestination.Records -> NexCallScreen.Records
            MainDestination.Settings -> NexCallScreen.Settings
        }

    /**
     * Records and Settings both collapse to Settings; the other three tabs map to themselves.
     */
    private fun publicDestinationOrSettings(destination: MainDestination): MainDestination =
        when (destination) {
            MainDestination.AiCall,
            MainDestination.Contacts,
            MainDestination.Dialer -> destination
            MainDestination.Records,
            MainDestination.Settings -> MainDestination.Settings
        }

    /**
     * Only the five tab root screens map to a tab; every other screen gives null.
     */
    private fun mainDestinationOrNull(screen: NexCallScreen): MainDestination? =
        when (screen) {
            NexCallScreen.AiCall -> MainDestination.AiCall
            NexCallScreen.Contacts -> MainDestination.Contacts
            NexCallScreen.Dialer -> MainDestination.Dialer
            NexCallScreen.Records -> MainDestination.Records
            NexCallScreen.Settings -> MainDestination.Settings
            else -> null
        }

    private fun handlePcLoginScan(content: String) {
        val qrId = pcLoginQrRegex.find(content)?.groupValues?.get(1)
        if (qrId == null) {
            backToSettings("这不是 VeltaNix 登录二维码")
            return
        }
        // Checked before any network call, so a logged-out phone never sends the scanned id.
        if (!_uiState.value.isLoggedIn) {
            backToSettings("请先登录手机端，再扫码登录电脑")
            return
        }
        viewModelScope.launch {
            val result = repository.pcQrScan(qrId)
            _uiState.update {
                // The screen is read inside update, when the request finishes, so that screen is
                // what goes on the back stack, not the screen from when the scan started.
                if (result.isSuccess) {
                    it.copy(screen = NexCallScreen.PcLoginConfirm(qrId), navBackStack = it.navBackStack + it.screen, navigationDirection = NavigationDirection.Forward)
                } else {
                    // On failure the history is cleared and the Settings tab is selected, so back
                    // from here cannot return to the scanner. A failure with no message falls back
                    // to the fixed text.
                    it.copy(
                        screen = NexCallScreen.Settings,
                        navBackStack = emptyList(),
                        navigationDirection = NavigationDirection.Back,
                        selectedDestination = MainDestination.Settings,
                        errorMessage = result.exceptionOrNull()?.message ?: "二维码已失效"
                    )
                }
            }
        }
    }

    private fun confirmPcLogin(qrId: String) {
        viewModelScope.launch {
            val result = repository.pcQrConfirm(qrId)
            // Success and failure both go through backToSettings; only the message differs.
            backToSettings(
                if (result.isSuccess) {
                    "已登录电脑版 VeltaNix"
                } else {
                    result.exceptionOrNull()?.message ?: "登录失败"
                }
            )
        }
    }

}
