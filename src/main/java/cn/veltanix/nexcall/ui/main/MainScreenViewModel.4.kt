package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import cn.veltanix.nexcall.data.VoiceMode
import cn.veltanix.nexcall.domain.MainDestination
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for the main screens. The UI sends NexCallIntent values to onIntent, and state is
 * exposed through _uiState.
 */
class MainScreenViewModel : ViewModel() {
    /**
     * Single source of truth for the screen. Every change goes through update, which may run its
     * lambda more than once under contention, so the lambdas below only build a new state and keep
     * side effects outside.
     */
    private val _uiState: MutableStateFlow<NexCallUiState>

    // ─── 意图分发 ────────────────────────────────────────────

    fun onIntent(intent: NexCallIntent) {
        // Routes every intent to either an inline state copy or a helper. Branches that navigate
        // set screen, navBackStack and navDirection together.
        when (intent) {
            is NexCallIntent.SelectDestination -> selectDestination(intent.destination)
            is NexCallIntent.UpdateAiCommand -> _uiState.update { state ->
                state.copy(
                    selectedContactId = inferContactId(intent.value, state.contacts) ?: state.selectedContactId,
                    aiCommand = intent.value,
                )
            }
            is NexCallIntent.SelectContact -> {
                // Three modes, checked in this order: multi-select toggling wins, then choosing
                // the AI call contact, otherwise the contact detail opens. If multi-select is on,
                // a tap never picks the AI call contact.
                _uiState.update { state ->
                    if (state.isContactsSelecting) {
                        // Toggles membership on a fresh copy, so the previous state's set is never
                        // mutated. For example, {a, b} plus a tap on b gives {a}.
                        val next = state.selectedContactIds.toMutableSet()
                        if (next.contains(intent.contactId)) next.remove(intent.contactId) else next.add(intent.contactId)
                        state.copy(selectedContactIds = next)
                    } else if (state.isPickingAiCallContact) {
                        // AI 呼叫选联系人 → 直接选定一人并跳转到 AI 呼叫页
                        state.copy(
                            screen = NexCallScreen.AiCall,
                            navBackStack = emptyList(),
                            navDirection = NavigationDirection.Back,
                            selectedDestination = MainDestination.AiCall,
                            isPickingAiCallContact = false,
                            selectedContactId = intent.contactId,
                            activeCommandThreadKeys = emptyList(),
                            aiCallImportedContacts = emptyList(),
                        )
                    } else {
                        // Pushes the current screen so GoBack returns to the list.
                        state.copy(
                            screen = NexCallScreen.ContactDetail(intent.contactId),
                            navBackStack = state.navBackStack + state.screen,
                            navDirection = NavigationDirection.Forward,
                        )
                    }
                }
            }
            is NexCallIntent.AiCallContact -> _uiState.update { state ->
                state.copy(
                    screen = NexCallScreen.AiCall,
                    navBackStack = emptyList(),
                    navDirection = NavigationDirection.Replace,
                    selectedDestination = MainDestination.AiCall,
                    selectedContactId = intent.contactId,
                    activeCommandThreadKeys = emptyList(),
                    aiCallImportedContacts = emptyList(),
                    isPickingAiCallContact = false,
                )
            }
            // Turns multi-select off and empties the selection so the next SelectContact takes the
            // picking branch. The current screen is pushed so GoBack leaves the picker.
            NexCallIntent.OpenAiCallContactPicker -> _uiState.update { state ->
                state.copy(
                    isPickingAiCallContact = true,
                    isContactsSelecting = false,
                    screen = NexCallScreen.Contacts,
                    navBackStack = state.navBackStack + state.screen,
                    navDirection = NavigationDirection.Forward,
                    selectedDestination = MainDestination.Contacts,
                    selectedContactIds = emptySet(),
                )
            }
            // Clears the same thread keys and imported contacts that choosing a contact resets, so
            // no stale group or import stays attached.
            NexCallIntent.ClearSelectedContact -> _uiState.update { state ->
                state.copy(
                    selectedContactId = null,
                    activeCommandThreadKeys = emptyList(),
                    aiCallImportedContacts = emptyList(),
                )
            }
            // A new import starts with empty text. Editing an existing group prefills it instead.
            NexCallIntent.OpenNumberImport -> _uiState.update { state ->
                state.copy(showPhoneDialerDialog = true, phoneInput = "")
            }
            // Prefills one phone per line from the current import. For example, two imported
            // contacts give "p1\np2".
            NexCallIntent.EditImportedNumberGroup -> _uiState.update { state ->
                state.copy(
                    showPhoneDialerDialog = true,
                    phoneInput = state.aiCallImportedContacts.joinToString("\n") { it.phone },
                )
            }
            // Only hides the dialog, so phoneInput survives until the next open or edit resets it.
            NexCallIntent.DismissImportDialog -> _uiState.update { state ->
                state.copy(showPhoneDialerDialog = false)
            }
            is NexCallIntent.UpdateImportText -> _uiState.update { state ->
                state.copy(phoneInput = intent.value)
            }
            // Import parsing and the state change live in importNumbers.
            NexCallIntent.ConfirmImportNumbers -> importNumbers()
            is NexCallIntent.SelectVendor -> _uiState.update { state ->
                state.copy(preferences = state.preferences.copy(vendor = intent.vendor))
            }
            NexCallIntent.StartAiCall -> startAiCall()
            is NexCallIntent.StartPushToTalk -> startPushToTalk(intent.target)
            NexCallIntent.StopPushToTalk -> stopPushToTalk()
            NexCallIntent.TakeOver -> takeOver()
            NexCallIntent.EndCall -> endCall()
            // ShowMessage writes the same callErrorMessage field, so this dismisses both call
            // errors and shown messages.
            NexCallIntent.DismissMessage -> _uiState.update { state ->
                state.copy(callErrorMessage = null)
            }
            // Refreshes from the backend on every resume, tagged "resume".
            NexCallIntent.AppResumed -> refreshFromBackend("resume")
            is NexCallIntent.UpdateDialNumber -> _uiState.update { state ->
                state.copy(dialNumber = intent.value)
            }
            is NexCallIntent.AppendDialDigit -> _uiState.update { state ->
                state.copy(dialNumber = state.dialNumber + intent.value)
            }
            // dropLast(1) on an empty string returns an empty string, so backspace on an empty
            // number does nothing.
            NexCallIntent.BackspaceDialDigit -> _uiState.update { state ->
                state.copy(dialNumber = state.dialNumber.dropLast(1))
            }
            // Without an argument the call uses the current dialNumber; the other form passes a
            // number directly.
            NexCallIntent.StartManualCall -> startManualCall()
            is NexCallIntent.StartManualCallNumber -> startManualCall(intent.number)
            is NexCallIntent.SelectPlan -> _uiState.update { state ->
                state.copy(selectedPlanIndex = intent.index)
            }
            is NexCallIntent.SetPlanAutoRenew -> _uiState.update { state ->
                state.copy(autoRenewEnabled = intent.value)
            }
            NexCallIntent.ToggleOpeningDisclosure -> {
                _uiState.update { state ->
                    state.copy(preferences = state.preferences.copy(
                        openingDisclosure = !state.preferences.openingDisclosure,
                    ))
                }
                // Called only after the toggle has been applied to state.
                persistPreferenceFlags()
            }
            NexCallIntent.ToggleAutoSummary -> {
                _uiState.update { state ->
                    state.copy(preferences = state.preferences.copy(autoSummary = !state.preferences.autoSummary))
                }
                persistPreferenceFlags()
            }
            NexCallIntent.TogglePrivacyGuard -> {
                _uiState.update { state ->
                    state.copy(preferences = state.preferences.copy(privacyGuard = !state.preferences.privacyGuard))
                }
                persistPreferenceFlags()
            }
            NexCallIntent.ToggleSilentDial -> {
                _uiState.update { state ->
                    state.copy(preferences = state.preferences.copy(silentDial = !state.preferences.silentDial))
                }
                persistPreferenceFlags()
            }
            NexCallIntent.OpenVoicePicker -> pushScreen(NexCallScreen.VoicePicker)
            is NexCallIntent.SetClonedVoice -> {
                // The global VoiceMode flag is set outside update, so a retried lambda cannot
                // write it twice. It is set before the preference so both hold the same value.
                VoiceMode.useCloned = intent.useCloned
                _uiState.update { state ->
                    state.copy(preferences = state.preferences.copy(useClonedVoice = intent.useCloned))
                }
            }
            is NexCallIntent.UpdateBackendHttpBaseUrl -> _uiState.update { state ->
                state.copy(backendHttpBaseUrl = intent.value)
            }
            is NexCallIntent.UpdateBackendWsBaseUrl -> _uiState.update { state ->
                state.copy(backendWsBaseUrl = intent.value)
            }
            // Saving and resetting the endpoint are handled outside the update lambdas.
            NexCallIntent.SaveBackendEndpoint -> saveBackendEndpoint()
            NexCallIntent.ResetBackendEndpoint -> resetBackendEndpoint()
            is NexCallIntent.ShowMessage -> _uiState.update { state ->
                state.copy(callErrorMessage = intent.value)
            }

            // Opens the auth flow in login mode.
            NexCallIntent.OpenLogin -> openAuth(AuthMode.Login)
            NexCallIntent.CloseAuth -> closeAuth()
            // Editing any login field clears the previous login error
            is NexCallIntent.UpdateLoginTenantCode -> _uiState.update { state ->
                state.copy(loginError = null, loginTenantCode = intent.value)
            }
            is NexCallIntent.UpdateLoginUsername -> _uiState.update { state ->
                state.copy(loginError = null, loginUsername = intent.value)
            }
            is NexCallIntent.UpdateLoginPassword -> _uiState.update { state ->
                state.copy(loginError = null, loginPassword = intent.value)
            }
            // Switching to enterprise login also clears the previous login error.
            NexCallIntent.ShowEnterpriseLogin -> _uiState.update { it.copy(loginError = null, showEnterpriseLogin = true) }
            NexCallIntent.SubmitLogin -> submitLogin()
            NexCallIntent.LogoutAccount -> logoutAccount()
            NexCallIntent.RefreshContacts -> refreshContacts()
            NexCallIntent.GoBack -> goBack()
            // Entering or leaving multi-select always starts with no selected contacts.
            NexCallIntent.ToggleContactsSelecting -> _uiState.update { state ->
                state.copy(isContactsSelecting = !state.isContactsSelecting, selectedContactIds = emptySet())
            }
            // Builds a group call from the multi-select. Filtering state.contacts keeps the
            // contact-list order rather than the Set order, and ids no longer present in contacts
            // are dropped. For example, picking contacts A then B gives ids in list order and the
            // names "A、B". With nothing selected, aiCommand and selectedContactId keep their
            // previous values. The selection and the multi-select mode are cleared either way.
            NexCallIntent.BuildGroupCall -> _uiState.update { state ->
                val selectedContacts = state.contacts.filter { state.selectedContactIds.contains(it.id) }
                val selectedIds = selectedContacts.map { it.id }
                val targets = state.contacts.filter { it.id in selectedIds }.joinToString("、") { it.name }
                state.copy(
                    screen = NexCallScreen.AiCall,
                    navBackStack = emptyList(),
                    navDirection = NavigationDirection.Replace,
                    selectedDestination = MainDestination.AiCall,
                    activeCommandThreadKeys = selectedIds,
                    aiCallImportedContacts = emptyList(),
                    isContactsSelecting = false,
                    selectedContactId = selectedIds.firstOrNull() ?: state.selectedContactId,
                    aiCommand = if (selectedIds.isEmpty()) state.aiCommand else "请依次打给$targets，向每位说明事项并完整记录各自的回复与结果。",
                    selectedContactIds = emptySet(),
                )
            }
            is NexCallIntent.UpdateSearchQuery -> _uiState.update { state ->
                state.copy(searchQuery = intent.value)
            }
            NexCallIntent.OpenActiveCall -> pushScreen(NexCallScreen.ActiveCall)
            NexCallIntent.OpenCallDetail -> pushScreen(NexCallScreen.CallDetail)
            // Speaker and mute toggles are delegated.
            NexCallIntent.ToggleSpeaker -> toggleSpeaker()
            NexCallIntent.ToggleMute -> toggleMute()
            is NexCallIntent.UpdateCommandText -> _uiState.update { state ->
                state.copy(commandText = intent.value)
            }
            NexCallIntent.SendCommand -> sendCommand()
            is NexCallIntent.OpenContactEditor -> openContactEditor(intent.contactId)
            NexCallIntent.OpenProfile -> pushScreen(NexCallScreen.Profile)
            NexCallIntent.OpenPlan -> pushScreen(NexCallScreen.Plan)
            NexCallIntent.OpenPayment -> pushScreen(NexCallScreen.Payment)
            NexCallIntent.OpenVoice -> pushScreen(NexCallScreen.Voice)
            NexCallIntent.OpenScriptTemplates -> openScriptTemplates()
            NexCallIntent.RefreshScriptTemplates -> refreshScriptTemplates()
            NexCallIntent.OpenTemplateManager -> pushScreen(NexCallScreen.TemplateManager)
            NexCallIntent.OpenCommonTemplateManager -> pushScreen(NexCallScreen.CommonTemplateManager)
            // The template picker intent opens the AI script picker.
            NexCallIntent.OpenTemplatePicker -> openAiScriptPicker()
            is NexCallIntent.ApplyTemplate -> replaceScreen(
                NexCallScreen.AiCall,
                MainDestination.AiCall,
                direction = NavigationDirection.Back,
            ) { state ->
                state.copy(commandText = intent.template)
            }
            is NexCallIntent.SelectEnterpriseScript -> selectEnterpriseScript(intent.scenarioId)
            NexCallIntent.ClearSelectedScript -> clearSelectedScript()
            is NexCallIntent.OpenTemplateEditor -> openTemplateEditor(
                templateId = intent.templateId,
                title = intent.title,
                content = intent.content,
                returnToPicker = intent.returnToPicker,
            )
            NexCallIntent.OpenPreferenceEntry -> pushScreen(NexCallScreen.PreferenceEntry)
            is NexCallIntent.OpenPreferenceDetail -> pushScreen(NexCallScreen.PreferenceDetail(intent.section))
            NexCallIntent.OpenAiTakeoverNumbers -> pushScreen(NexCallScreen.AiTakeoverNumbers)
            NexCallIntent.OpenWecomAuth -> pushScreen(NexCallScreen.WecomAuth)
            is NexCallIntent.UpdateWecomCorpId -> _uiState.update { it.copy(wecomCorpId = intent.value) }
            is NexCallIntent.UpdateWecomContactSecret -> _uiState.update { it.copy(wecomContactSecret = intent.value) }
            is NexCallIntent.UpdateWecomAgentId -> _uiState.update { it.copy(wecomAgentId = intent.value) }
            is NexCallIntent.UpdateWecomMemberUserId -> _uiState.update { it.copy(wecomMemberUserId = intent.value) }
            is NexCallIntent.UpdateWecomAccountPhone -> _uiState.update { it.copy(wecomAccountPhone = intent.value) }
            NexCallIntent.SaveWecomAuth -> saveWecomAuth()
            NexCallIntent.UnbindWecomAuth -> unbindWecomAuth()
            NexCallIntent.OpenHelpFeedback -> pushScreen(NexCallScreen.HelpFeedback)
            NexCallIntent.OpenAboutAiCall -> pushScreen(NexCallScreen.AboutAiCall)
            is NexCallIntent.OpenThreadDetail -> pushScreen(NexCallScreen.ThreadDetail(intent.threadKey), transform = { it.copy(lastAiCommand = "") })
            is NexCallIntent.OpenThreadMembers -> pushScreen(NexCallScreen.ThreadMembers(intent.threadKey))
            is NexCallIntent.OpenContactDetail -> pushScreen(NexCallScreen.ContactDetail(intent.contactId))
            NexCallIntent.OpenPcLoginScanner -> pushScreen(NexCallScreen.PcLoginScanner)
            is NexCallIntent.CompletePcLoginScan -> handlePcLoginScan(intent.value)
            is NexCallIntent.ConfirmPcLogin -> confirmPcLogin(intent.qrId)
            is NexCallIntent.CancelPcLogin -> cancelPcLogin(intent.qrId)
            is NexCallIntent.UpdateThreadComposer -> _uiState.update { it.copy(threadComposer = intent.value) }
            is NexCallIntent.RequestThreadCall -> requestThreadCall(intent.contactName)
            is NexCallIntent.UpdateThreadCallPreview -> _uiState.update { it.copy(threadCallPreviewName = intent.value) }
            is NexCallIntent.ConfirmThreadCall -> confirmThreadCall(intent.contactName)
            // Clearing the preview name cancels the pending thread call.
            NexCallIntent.CancelThreadCall -> _uiState.update { it.copy(threadCallPreviewName = null) }
            is NexCallIntent.UpdateTemplateName -> _uiState.update { it.copy(templateName = intent.value) }
            is NexCallIntent.UpdateTemplateContent -> _uiState.update { it.copy(templateContent = intent.value) }
            NexCallIntent.SaveTemplate -> saveTemplate()
            is NexCallIntent.DeleteTemplate -> deleteTemplate(intent.templateId)
            is NexCallIntent.SelectPreferenceOption -> togglePreference(intent.section, intent.optionIndex)
            is NexCallIntent.SaveContact -> saveContact(
                name = intent.name,
                phone = intent.phone,
                role = intent.role,
                note = intent.note,
            )
            is NexCallIntent.UpdateEditorName -> _uiState.update { it.copy(editorName = intent.value) }
            is NexCallIntent.UpdateEditorPhone -> _uiState.update { it.copy(editorPhone = intent.value) }
            is NexCallIntent.UpdateEditorRole -> _uiState.update { it.copy(editorRole = intent.value) }
            is NexCallIntent.UpdateEditorNote -> _uiState.update { it.copy(editorNote = intent.value) }
        }
    }

}
