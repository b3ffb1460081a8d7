package cn.veltanix.nexcall.ui.main

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.ui.components.NexToast

// Bottom bar and main content area of the app: screen transitions, the per-screen content
// and the callbacks that turn user actions into intents.
@Composable
private fun NexCallAppBottomBar(
    isMainTab: Boolean,
    state: NexCallUiState,
    onIntent: (NexCallIntent) -> Unit
) {
    // The bottom bar shows only on main-tab screens. Choosing a destination sends
    // SelectDestination with that destination.
    if (isMainTab) {
        NexCallBottomBar(state.selectedDestination) { onIntent(NexCallIntent.SelectDestination(it)) }
    }
}

/**
 * Draws the current screen with its transition, plus the overlays that sit above every screen.
 * Each screen's callbacks only send intents; all state changes happen where the intents are
 * handled.
 */
@Composable
private fun NexCallAppContent(
    screen: NexCallScreen,
    state: NexCallUiState,
    onIntent: (NexCallIntent) -> Unit,
    toastMessage: MutableState<String>,
    contentPadding: PaddingValues
) {
    // Padding comes before fillMaxSize, so the content, toast and dialog all fill only the area
    // inside the scaffold's insets.
    Box(modifier = Modifier.padding(contentPadding).fillMaxSize()) {
        // Picks the transition for each screen change. Crossing between a main-tab screen and any
        // other screen uses a 1 ms slide with zero offset, so the swap looks instant and the
        // bottom bar never slides with the content. Within the same group, the navigation
        // direction decides the motion.
        AnimatedContent(
            targetState = screen,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                if (initialState.isMainTabScreen() != targetState.isMainTabScreen()) {
                    (slideInHorizontally(animationSpec = tween(1)) { 0 } togetherWith
                        slideOutHorizontally(animationSpec = tween(1)) { 0 })
                } else {
                    // The direction is read from the state passed to this composable, not stored
                    // with the screen. It must be set in the same state update as the screen
                    // change, or the transition runs with the previous direction.
                    when (state.navigationDirection) {
                        NavigationDirection.Forward -> {
                            // Forward: the new screen enters from one full width to the right
                            // while the old one drifts left by a fifth. With a width of 1080 px,
                            // the new screen starts at x = 1080 and the old one ends at x = -216,
                            // both over 180 ms.
                            slideInHorizontally(animationSpec = tween(180)) { fullWidth -> fullWidth } togetherWith
                                slideOutHorizontally(animationSpec = tween(180)) { fullWidth -> -fullWidth / 5 }
                        }
                        NavigationDirection.Back -> {
                            // Back mirrors Forward. The returning screen comes in from a fifth of
                            // the width on the left (-216 px at 1080 px wide), and the leaving
                            // screen slides fully off to the right.
                            slideInHorizontally(animationSpec = tween(180)) { fullWidth -> -fullWidth / 5 } togetherWith
                                slideOutHorizontally(animationSpec = tween(180)) { fullWidth -> fullWidth }
                        }
                        // Replace uses the same instant zero-offset swap as a tab-group change, so
                        // a replaced screen never appears to slide.
                        NavigationDirection.Replace -> {
                            (slideInHorizontally(animationSpec = tween(1)) { 0 } togetherWith
                                slideOutHorizontally(animationSpec = tween(1)) { 0 })
                        }
                    }
                }
            },
            label = "NexCallScreen"
        ) { animatedScreen ->
            when (animatedScreen) {
                is NexCallScreen.AiCall -> {
                    // Names follow the order of groupContactIds. An id with no contact in
                    // callContacts is dropped, so the list can be shorter than the group. Each id
                    // scans callContacts linearly.
                    val groupNames = state.groupContactIds.mapNotNull { id -> state.callContacts.firstOrNull { it.id == id }?.name }
                    AiCallScreen(
                        callContacts = state.callContacts,
                        selectedContactId = state.selectedContactId,
                        aiCommand = state.aiCommand,
                        selectedScriptLabel = state.selectedScriptLabel,
                        selectedScriptPreview = state.selectedScriptPreview,
                        hasSelectedScriptTemplate = state.hasSelectedScriptTemplate,
                        customScriptSelected = state.isCustomScriptSelected,
                        activeSession = state.activeSession,
                        startingCall = state.isStartingCall,
                        selectedContactNumberHint = state.selectedContactNumberHint,
                        groupNames = groupNames,
                        onContact = { onIntent(NexCallIntent.AiCallContact(it)) },
                        onClearContact = { onIntent(NexCallIntent.ClearSelectedContact) },
                        onCommand = { onIntent(NexCallIntent.UpdateAiCommand(it)) },
                        onStart = { onIntent(NexCallIntent.StartAiCall) },
                        onTakeOver = { onIntent(NexCallIntent.TakeOver) },
                        onEnd = { onIntent(NexCallIntent.EndCall) },
                        onPickContact = { onIntent(NexCallIntent.OpenAiCallContactPicker) },
                        onPickTemplate = { onIntent(NexCallIntent.OpenTemplatePicker) },
                        onImportNumbers = { onIntent(NexCallIntent.OpenNumberImport) },
                        onEditImported = {
                            if (state.aiCallImportedContacts.isNotEmpty()) onIntent(NexCallIntent.EditImportedNumberGroup)
                            else onIntent(NexCallIntent.SelectDestination(MainDestination.Contacts))
                        },
                        onClearScript = { onIntent(NexCallIntent.ClearSelectedScript) }
                    )
                }
                is NexCallScreen.Records -> RecordsScreen(state.records.distinctBy { it.threadKey }, onOpen = { onIntent(NexCallIntent.OpenThreadDetail(it.threadKey)) })
                is NexCallScreen.Contacts -> ContactsScreen(
                    contacts = state.contacts,
                    selectedIds = state.selectedContactIds,
                    selecting = state.isContactsSelecting,
                    refreshing = state.isRefreshingContacts,
                    searchQuery = state.searchQuery,
                    onSearch = { onIntent(NexCallIntent.UpdateSearchQuery(it)) },
                    onSelect = { onIntent(NexCallIntent.SelectContact(it)) },
                    onRefresh = { onIntent(NexCallIntent.RefreshContacts) },
                    onToggleSelecting = { onIntent(NexCallIntent.ToggleContactsSelecting) },
                    onAdd = { onIntent(NexCallIntent.OpenContactEditor()) },
                    onBuildGroup = { onIntent(NexCallIntent.BuildGroupCall) }
                )
                is NexCallScreen.Dialer -> {
                    // Suggestions match on digits only, so "+86 138-0000" is searched as
                    // "861380000". An input with no digits gives no suggestions; otherwise
                    // contains("") would match every contact.
                    val digits = state.dialNumber.filter(Char::isDigit)
                    val suggestions = if (digits.isEmpty()) {
                        emptyList()
                    } else {
                        // Keeps the order of state.contacts and shows at most 8 matches, taking
                        // the first 8 that contain the digits anywhere in the phone number.
                        state.contacts
                            .filter { contact -> contact.phone.filter(Char::isDigit).contains(digits) }
                            .take(8)
                    }
                    // onNumber and onNumberAlt both send UpdateDialNumber, so either path replaces
                    // the whole dial number.
                    DialerScreen(
                        number = state.dialNumber,
                        suggestions = suggestions,
                        onDigit = { onIntent(NexCallIntent.AppendDialDigit(it)) },
                        onBackspace = { onIntent(NexCallIntent.BackspaceDialDigit) },
                        onNumber = { onIntent(NexCallIntent.UpdateDialNumber(it)) },
                        onNumberAlt = { onIntent(NexCallIntent.UpdateDialNumber(it)) },
                        onCall = { onIntent(NexCallIntent.StartManualCall) }
                    )
                }
                is NexCallScreen.Settings -> SettingsScreen(
                    state.accountName.ifBlank { state.accountLoginName },
                    state.accountCompanyName,
                    null,
                    loggedIn = state.isLoggedIn,
                    preferences = state.preferences,
                    usage = state.usage,
                    backendHttpBaseUrl = state.backendHttpBaseUrl,
                    backendWsBaseUrl = state.backendWsBaseUrl,
                    savedBackendHttpBaseUrl = state.savedBackendHttpBaseUrl,
                    savedBackendWsBaseUrl = state.savedBackendWsBaseUrl,
                    backendEndpointDirty = state.backendEndpointDirty,
                    showBackendEndpointSettings = state.showBackendEndpointSettings,
                    onLogout = { onIntent(NexCallIntent.LogoutAccount) },
                    onLogin = { onIntent(NexCallIntent.OpenLogin) },
                    onProfile = { onIntent(NexCallIntent.OpenProfile) },
                    onPlan = { onIntent(NexCallIntent.OpenPlan) },
                    onScriptTemplates = { onIntent(NexCallIntent.OpenScriptTemplates) },
                    onPreferences = { onIntent(NexCallIntent.OpenPreferenceEntry) },
                    onVoice = { onIntent(NexCallIntent.OpenVoice) },
                    onTakeoverNumbers = { onIntent(NexCallIntent.OpenAiTakeoverNumbers) },
                    onWecom = { onIntent(NexCallIntent.OpenWecomAuth) },
                    onHelp = { onIntent(NexCallIntent.OpenHelpFeedback) },
                    onAbout = { onIntent(NexCallIntent.OpenAboutAiCall) },
                    onVoicePicker = { onIntent(NexCallIntent.OpenVoicePicker) },
                    onPcLogin = { onIntent(NexCallIntent.OpenPcLoginScanner) },
                    onUpdateHttp = { onIntent(NexCallIntent.UpdateBackendHttpBaseUrl(it)) },
                    onUpdateWs = { onIntent(NexCallIntent.UpdateBackendWsBaseUrl(it)) },
                    onSaveEndpoint = { onIntent(NexCallIntent.SaveBackendEndpoint) },
                    onResetEndpoint = { onIntent(NexCallIntent.ResetBackendEndpoint) }
                )
                is NexCallScreen.Login -> LoginScreen(
                    tenantCode = state.loginTenantCode,
                    username = state.loginUsername,
                    password = state.loginPassword,
                    showEnterpriseLogin = state.showEnterpriseLogin,
                    authStatus = state.authStatus,
                    onTenantCode = { onIntent(NexCallIntent.UpdateLoginTenantCode(it)) },
                    onUsername = { onIntent(NexCallIntent.UpdateLoginUsername(it)) },
                    onPassword = { onIntent(NexCallIntent.UpdateLoginPassword(it)) },
                    onEnterprise = { onIntent(NexCallIntent.ShowEnterpriseLogin) },
                    onSubmit = { onIntent(NexCallIntent.SubmitLogin) }
                )
                is NexCallScreen.ActiveCall -> state.activeSession?.let { ActiveCallScreen(it, onBack = { onIntent(NexCallIntent.GoBack) }, onSpeaker = { onIntent(NexCallIntent.ToggleSpeaker) }, onMute = { onIntent(NexCallIntent.ToggleMute) }, onTakeOver = { onIntent(NexCallIntent.TakeOver) }, onEnd = { onIntent(NexCallIntent.EndCall) }, speakerOn = state.isSpeakerOn, muted = state.isMuted, takeover = state.isTakeover) }
                is NexCallScreen.CallDetail -> state.activeSession?.let { CallDetailScreen(it, state.commandText, onCommand = { onIntent(NexCallIntent.UpdateCommandText(it)) }, onSend = { onIntent(NexCallIntent.SendCommand) }, onBack = { onIntent(NexCallIntent.GoBack) }, onEnd = { onIntent(NexCallIntent.EndCall) }, speakerOn = state.isSpeakerOn, onSpeaker = { onIntent(NexCallIntent.ToggleSpeaker) }) }
                is NexCallScreen.ContactEditor -> ContactEditorScreen(
                    title = if (state.editingContactId == null) "新建联系人" else "编辑联系人",
                    name = state.editorName,
                    phone = state.editorPhone,
                    role = state.editorRole,
                    note = state.editorNote,
                    saving = state.isSavingContact,
                    onName = { onIntent(NexCallIntent.UpdateEditorName(it)) },
                    onPhone = { onIntent(NexCallIntent.UpdateEditorPhone(it)) },
                    onRole = { onIntent(NexCallIntent.UpdateEditorRole(it)) },
                    onNote = { onIntent(NexCallIntent.UpdateEditorNote(it)) },
                    onBack = { onIntent(NexCallIntent.GoBack) },
                    onSave = { nexCallAppOpenContactsFromEditor(onIntent, state) }
                )
                is NexCallScreen.Profile -> ProfileScreen(state.accountName, state.accountLoginName, state.accountContactPhone, state.accountCompanyName, state.isLoggedIn, onBack = { onIntent(NexCallIntent.GoBack) }, onLogout = { onIntent(NexCallIntent.LogoutAccount) }, onLogin = { onIntent(NexCallIntent.OpenLogin) })
                is NexCallScreen.Plan -> PlanScreen(selectedIndex = state.selectedPlanIndex, autoRenew = state.planAutoRenew, onSelect = { onIntent(NexCallIntent.SelectPlan(it)) }, onAutoRenew = { onIntent(NexCallIntent.SetPlanAutoRenew(it)) }, onBack = { onIntent(NexCallIntent.GoBack) }, onPayment = { onIntent(NexCallIntent.OpenPayment) })
                is NexCallScreen.Payment -> PaymentScreen(state.selectedPlanIndex, state.planAutoRenew, onAutoRenew = { onIntent(NexCallIntent.SetPlanAutoRenew(it)) }, onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.Voice -> VoiceScreen(backendHttpBaseUrl = state.backendHttpBaseUrl, useClonedVoice = state.preferences.useClonedVoice, onClonedVoice = { onIntent(NexCallIntent.SetClonedVoice(it)) }, onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.ScriptTemplates -> ScriptTemplatesScreen(state.templates.size, systemPresetTemplates.size, state.scriptTemplates, state.scriptTemplatesLoading, state.scriptTemplatesRefreshing, onBack = { onIntent(NexCallIntent.GoBack) }, onManage = { onIntent(NexCallIntent.OpenTemplateManager) }, onCommon = { onIntent(NexCallIntent.OpenCommonTemplateManager) }, onRefresh = { onIntent(NexCallIntent.RefreshScriptTemplates) })
                is NexCallScreen.TemplateManager -> TemplateManagerScreen("自定义话术模板", state.templates, onBack = { onIntent(NexCallIntent.GoBack) }, onAdd = { onIntent(NexCallIntent.OpenTemplateEditor(null)) }, onEdit = { onIntent(NexCallIntent.OpenTemplateEditor(it.id)) }, onDelete = { onIntent(NexCallIntent.DeleteTemplate(it.id)) })
                is NexCallScreen.CommonTemplateManager -> TemplateManagerScreen("常用话术模板", systemPresetTemplates, system = false, onBack = { onIntent(NexCallIntent.GoBack) }, onAdd = { onIntent(NexCallIntent.OpenTemplateEditor(null)) }, onEdit = { onIntent(NexCallIntent.OpenTemplateEditor(null, it.title, it.content)) }, onDelete = { })
                is NexCallScreen.TemplatePicker -> TemplatePickerScreen(
                    templates = state.templates,
                    scriptTemplates = state.scriptTemplates,
                    onBack = { onIntent(NexCallIntent.GoBack) },
                    onAdd = { onIntent(NexCallIntent.OpenTemplateEditor(null, fromPicker = true)) },
                    onApply = { onIntent(NexCallIntent.ApplyTemplate(it.content, it.title)) },
                    onScript = { onIntent(NexCallIntent.SelectEnterpriseScript(it.scenarioId)) },
                    onEdit = { onIntent(NexCallIntent.OpenTemplateEditor(if (it.id.startsWith("preset-")) null else it.id, it.title, it.content, true)) },
                    onDelete = { onIntent(NexCallIntent.DeleteTemplate(it.id)) }
                )
                is NexCallScreen.TemplateEditor -> TemplateEditorScreen(
                    title = if (animatedScreen.id == null && state.templateEditorName.isBlank() && state.templateEditorContent.isBlank()) "新建模板" else "编辑模板",
                    name = state.templateEditorName,
                    content = state.templateEditorContent,
                    onBack = { onIntent(NexCallIntent.GoBack) },
                    onSave = { onIntent(NexCallIntent.SaveTemplate) },
                    onName = { onIntent(NexCallIntent.UpdateTemplateName(it)) },
                    onContent = { onIntent(NexCallIntent.UpdateTemplateContent(it)) },
                    pushToTalkAvailable = state.pushToTalkAvailable,
                    listening = state.isListening,
                    onStartPushToTalk = { onIntent(NexCallIntent.StartPushToTalk(PushToTalkTarget.TemplateContent)) },
                    onStopPushToTalk = { onIntent(NexCallIntent.StopPushToTalk) }
                )
                is NexCallScreen.PreferenceEntry -> PreferenceEntryScreen(state.preferences, onBack = { onIntent(NexCallIntent.GoBack) }, onOpening = { onIntent(NexCallIntent.ToggleOpeningDisclosure) }, onAutoSummary = { onIntent(NexCallIntent.ToggleAutoSummary) }, onPrivacy = { onIntent(NexCallIntent.TogglePrivacyGuard) }, onSilentDial = { onIntent(NexCallIntent.ToggleSilentDial) })
                is NexCallScreen.PreferenceDetail -> {
                    // The section key maps to a display title, and unknown keys fall back to
                    // "通话风格", the same as "call_style". The title is also the filter key below, so
                    // these strings must match the titles in preferenceSections exactly.
                    val title = when (animatedScreen.section) {
                        "call_style" -> "通话风格"
                        "summary" -> "摘要与通知"
                        "privacy" -> "隐私安全"
                        "handover" -> "接管规则"
                        "dial" -> "拨打规则"
                        else -> "通话风格"
                    }
                    // Each option gets a click handler that carries its section and its index
                    // within that section's options. Reordering options changes which index a
                    // click reports.
                    PreferenceDetailScreen(
                        title = title,
                        sections = state.preferenceSections.filter { it.title == title }.map { section ->
                            section.copy(options = section.options.mapIndexed { index, option -> option.copy(onClick = { nexCallAppPreferenceOptionClick(onIntent, section, index) }) })
                        },
                        onBack = { onIntent(NexCallIntent.GoBack) }
                    )
                }
                is NexCallScreen.AiTakeoverNumbers -> AiTakeoverNumbersScreen(onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.WecomAuth -> WecomAuthScreen(
                    corpId = state.wecomCorpId, 
                    contactSecret = state.wecomContactSecret, 
                    agentId = state.wecomAgentId, 
                    memberUserId = state.wecomMemberUserId,
                    accountPhone = state.wecomAccountPhone,
                    authorized = state.isWecomAuthorized,
                    onCorpId = { onIntent(NexCallIntent.UpdateWecomCorpId(it)) }, 
                    onContactSecret = { onIntent(NexCallIntent.UpdateWecomContactSecret(it)) }, 
                    onAgentId = { onIntent(NexCallIntent.UpdateWecomAgentId(it)) }, 
                    onMemberUserId = { onIntent(NexCallIntent.UpdateWecomMemberUserId(it)) },
                    onAccountPhone = { onIntent(NexCallIntent.UpdateWecomAccountPhone(it)) },
                    onSave = { onIntent(NexCallIntent.SaveWecomAuth) }, 
                    onUnbind = { onIntent(NexCallIntent.UnbindWecomAuth) }, 
                    onBack = { onIntent(NexCallIntent.GoBack) }
                )
                is NexCallScreen.HelpFeedback -> HelpFeedbackScreen(onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.AboutAiCall -> AboutAiCallScreen(onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.ThreadDetail -> {
                    // A thread's title comes from its first record, and its members come from the
                    // same record list.
                    val threadRecords = recordsForThread(state.records, animatedScreen.threadKey)
                    val members = threadMembers(threadRecords)
                    // With no records for the key, the thread key itself is shown as the title.
                    val title = threadRecords.firstOrNull()?.contactName ?: animatedScreen.threadKey
                    ContactThreadScreen(
                        title = title,
                        members = members,
                        records = threadRecords,
                        composer = state.threadComposer,
                        callPreview = state.threadCallPreview,
                        onComposer = { onIntent(NexCallIntent.UpdateThreadComposer(it)) },
                        onCallPreview = { nexCallAppThreadAction(onIntent, title) },
                        onCallPreviewUpdate = { onIntent(NexCallIntent.UpdateThreadCallPreview(it)) },
                        onCall = { nexCallAppThreadAction(onIntent, title) },
                        onCancel = { onIntent(NexCallIntent.CancelThreadCall) },
                        onBack = { onIntent(NexCallIntent.GoBack) },
                        onMembers = { nexCallAppThreadMembersAction(members, onIntent, animatedScreen, state) },
                        pushToTalkAvailable = state.pushToTalkAvailable,
                        listening = state.isListening,
                        onStartPushToTalk = { onIntent(NexCallIntent.StartPushToTalk(PushToTalkTarget.ThreadComposer)) },
                        onStopPushToTalk = { onIntent(NexCallIntent.StopPushToTalk) }
                    )
                }
                is NexCallScreen.ThreadMembers -> {
                    // Records are looked up again from the thread key on every recomposition, so
                    // the member list follows changes to state.records.
                    val memberThreadRecords = recordsForThread(state.records, animatedScreen.threadKey)
                    ThreadMembersScreen(
                        title = memberThreadRecords.firstOrNull()?.contactName ?: "群组成员",
                        members = threadMembers(memberThreadRecords),
                        onBack = { onIntent(NexCallIntent.GoBack) },
                        onMember = { member ->
                            matchingContactId(state.contacts, member)?.let {
                                // A member with no matching contact ignores the tap; no intent is
                                // sent.
                                onIntent(NexCallIntent.OpenContactDetail(it))
                            }
                        }
                    )
                }
                is NexCallScreen.ContactDetail -> {
                    // The contact can be null when the id no longer matches any contact. The
                    // detail screen receives null, and the actions that need the contact do
                    // nothing.
                    val contact = state.contacts.firstOrNull { it.id == animatedScreen.contactId }
                    // Records are counted by contact name, not by id, so contacts sharing a name
                    // share one count.
                    val count = state.records.count { it.contactName == contact?.name }
                    ContactDetailScreen(
                        contact = contact,
                        callCount = count,
                        onBack = { onIntent(NexCallIntent.SelectDestination(MainDestination.Contacts)) },
                        onCall = { nexCallAppContactDetailAction(onIntent, animatedScreen) },
                        onMessage = { contact?.phone?.let { onIntent(NexCallIntent.StartManualCallNumber(it)) } },
                        onThread = { nexCallAppContactDetailAction2(onIntent, animatedScreen) },
                        onEdit = { contact?.let { onIntent(NexCallIntent.OpenThreadDetail(it.name)) } }
                    )
                }
                is NexCallScreen.VoicePicker -> VoicePickerScreen(
                    useClonedVoice = state.preferences.useClonedVoice,
                    onClonedVoice = { onIntent(NexCallIntent.SetClonedVoice(it)) },
                    onBack = { onIntent(NexCallIntent.SelectDestination(MainDestination.Settings)) }
                )
                is NexCallScreen.PcLoginScanner -> PcLoginScanScreen(
                    onBack = { onIntent(NexCallIntent.GoBack) },
                    onScanned = { onIntent(NexCallIntent.CompletePcLoginScan(it)) }
                )
                is NexCallScreen.PcLoginConfirm -> PcLoginConfirmScreen(
                    onConfirm = { nexCallAppPcLoginAction(onIntent, animatedScreen) },
                    onCancel = { nexCallAppPcLoginAction2(onIntent, animatedScreen) }
                )
            }
        }
        // The toast sits outside AnimatedContent and is drawn after it in the Box. It stays on
        // top, centred, and unaffected by screen transitions.
        NexToast(toastMessage.value, Modifier.align(Alignment.Center))

        // The import dialog also lives outside AnimatedContent. It survives screen changes and is
        // shown or hidden only by showImportDialog.
        NumberImportDialog(
            show = state.showImportDialog,
            text = state.importText,
            onText = { onIntent(NexCallIntent.UpdateImportText(it)) },
            onConfirm = { onIntent(NexCallIntent.ConfirmImportNumbers) },
            onDismiss = { onIntent(NexCallIntent.DismissImportDialog) }
        )
    }
}
