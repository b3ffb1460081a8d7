/*
 * Renders the app's whole main UI from a single state value and sends every user action back as an
 * intent. MainScreen builds MainScreenViewModel together with its stores, repository and audio
 * controller, collects its uiState and reports each resume. NexCallApp and NexCallAppContent
 * choose what to draw from state.screen: a bottom bar on the five main tabs, an animated switch
 * between per-screen composables, a toast and an import dialog on top. Every callback only wraps
 * its argument in a NexCallIntent, so navigation, saving and calling all run through onIntent. The
 * file also holds list helpers that group call records into threads and match thread members to
 * contacts, plus the thread, editor and profile screens that use them.
 */
package cn.veltanix.nexcall.ui.main

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import cn.veltanix.nexcall.data.AndroidCallAudioController
import cn.veltanix.nexcall.data.NexCallRepositoryFactory
import cn.veltanix.nexcall.data.SharedPreferencesAuthTokenStore
import cn.veltanix.nexcall.data.SharedPreferencesBackendEndpointStore
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.theme.NexBorder
import cn.veltanix.nexcall.theme.NexCallTheme
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.theme.nexDanger
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexHeaderBg
import cn.veltanix.nexcall.theme.nexMuted2
import cn.veltanix.nexcall.theme.nexNavBg
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexContactAvatar
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import cn.veltanix.nexcall.ui.components.NexToast
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors
import kotlinx.coroutines.delay

/**
 * Entry composable that owns the view model; everything below it receives only the state and the
 * onIntent sink.
 */
@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The application context is used so the stores, repository and audio controller do not hold
    // on to the hosting activity.
    val context = LocalContext.current.applicationContext
    // The viewModel initializer lambda runs only when the ViewModelStoreOwner has no
    // MainScreenViewModel yet, so these dependencies are built once and later recompositions reuse
    // the same instance.
    val viewModel: MainScreenViewModel = viewModel {
        val endpointStore = SharedPreferencesBackendEndpointStore(context)
        val authStore = SharedPreferencesAuthTokenStore(context)
        // tokenProvider is a lambda, so the token is read from authStore each time the repository
        // invokes it rather than being captured once when the view model is created.
        val repository = NexCallRepositoryFactory.create(
            appContext = context,
            endpointStore = endpointStore,
            tokenProvider = { authStore.token() },
        )
        MainScreenViewModel(
            repository = repository,
            backendEndpointStore = endpointStore,
            authTokenStore = authStore,
            validateAuthOnStart = true,
            callAudioController = AndroidCallAudioController(context),
        )
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so no
    // state updates are drawn for a hidden screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Fires on every ON_RESUME, including the first, so the view model hears about each return to
    // the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.onIntent(NexCallIntent.AppResumed)
    }

    NexCallApp(state = state, onIntent = viewModel::onIntent, modifier = modifier)
}

/**
 * Stateless host: it holds no app state of its own except the visible toast text, so the same
 * state always draws the same screen.
 */
@Composable
internal fun NexCallApp(
    state: NexCallUiState,
    onIntent: (NexCallIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Plain remember, not rememberSaveable, so a toast that is showing is dropped on a
    // configuration change; it lives here so the toast stays visible after the message is cleared
    // from the state.
    var toastMessage by remember { mutableStateOf<String?>(null) }
    // Always enabled, so every system back press becomes a GoBack intent and the view model
    // decides whether that leaves a sub-screen or does nothing.
    BackHandler {
        onIntent(NexCallIntent.GoBack)
    }
    // Move a new state message into the toast and clear it from the state.
    LaunchedEffect(state.message) {
        // Keyed on state.message: after DismissMessage sets it to null the effect restarts and
        // does nothing, so the same text sent again later (null, then "A", then null, then "A")
        // still changes the key and is shown a second time.
        val message = state.message
        if (message != null) {
            toastMessage = message
            onIntent(NexCallIntent.DismissMessage)
        }
    }
    // Hide the toast after two seconds.
    LaunchedEffect(toastMessage) {
        // A different message arriving while a toast is up restarts this effect and its full
        // two-second wait; the same text assigned again leaves the key unchanged, so the running
        // timer is not extended.
        if (toastMessage != null) {
            delay(2000L)
            toastMessage = null
        }
    }
    val screen = state.screen
    // Names the same five screens as isMainTabScreen below; the two checks must list the same
    // screens, or the bottom bar and the transition choice will disagree.
    val isMainTab = screen is NexCallScreen.AiCall || screen is NexCallScreen.Records ||
        screen is NexCallScreen.Contacts || screen is NexCallScreen.Dialer ||
        screen is NexCallScreen.Settings
    // Scaffold's innerPadding includes the bottom bar's height, and NexCallAppContent applies it
    // so no screen is drawn under the bar.
    Scaffold(
        modifier = modifier,
        bottomBar = {
            NexCallAppBottomBar(isMainTab, state, onIntent)
        },
    ) { innerPadding ->
        NexCallAppContent(screen, state, onIntent, toastMessage, innerPadding)
    }
}

// Bottom bar and main content area of the app: screen transitions, the per-screen content
// and the callbacks that turn user actions into intents.
@Composable
private fun NexCallAppBottomBar(
    isMainTab: Boolean,
    state: NexCallUiState,
    onIntent: (NexCallIntent) -> Unit
) {
    // Off the main tabs nothing is emitted, so the bottom bar slot has zero height and the
    // sub-screen gets the full height.
    if (isMainTab) {
        // Highlighting comes from state.selectedDestination, not local state, so a tap shows as
        // selected only after the view model updates the state.
        NexCallBottomBar(state.selectedDestination) { onIntent(NexCallIntent.SelectDestination(it)) }
    }
}

/**
 * Draws the current screen with the padding Scaffold supplies; all data comes from state and all
 * actions go out through onIntent.
 */
@Composable
private fun NexCallAppContent(
    screen: NexCallScreen,
    state: NexCallUiState,
    onIntent: (NexCallIntent) -> Unit,
    toastMessage: String?,
    contentPadding: PaddingValues
) {
    // A Box so the toast and the import dialog can sit on top of whatever screen is animating
    // underneath.
    Box(modifier = Modifier.padding(contentPadding).fillMaxSize()) {
        // A target not equal to the current screen starts a transition. Going between a main tab
        // and any other screen uses a 1 ms slide with zero offset, which makes the switch look
        // instant; only moves within the same group use navigationDirection.
        AnimatedContent(
            targetState = screen,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                if (initialState.isMainTabScreen() != targetState.isMainTabScreen()) {
                    (slideInHorizontally(animationSpec = tween(1)) { 0 } togetherWith
                        slideOutHorizontally(animationSpec = tween(1)) { 0 })
                } else {
                    // navigationDirection is read from the state at the time of the transition, so
                    // the view model must set it before or together with the new screen.
                    when (state.navigationDirection) {
                        NavigationDirection.Forward -> {
                            // Forward: the new screen enters from a full width to the right while
                            // the old one moves a fifth of the width left; on a 1000 px wide
                            // screen the new one starts at x = 1000 and the old one ends at x =
                            // -200.
                            slideInHorizontally(animationSpec = tween(180)) { fullWidth -> fullWidth } togetherWith
                                slideOutHorizontally(animationSpec = tween(180)) { fullWidth -> -fullWidth / 5 }
                        }
                        NavigationDirection.Back -> {
                            // Back mirrors Forward: the returning screen comes in from a fifth of
                            // the width on the left and the leaving one slides out a full width to
                            // the right.
                            slideInHorizontally(animationSpec = tween(180)) { fullWidth -> -fullWidth / 5 } togetherWith
                                slideOutHorizontally(animationSpec = tween(180)) { fullWidth -> fullWidth }
                        }
                        // Replace swaps screens with the same instant 1 ms zero-offset slide used
                        // between tabs and non-tabs.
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
                    // Turns groupContactIds into names in id order; ids with no match in
                    // callContacts are dropped, so the list can be shorter than the ids. Each id
                    // does a linear search of callContacts.
                    val groupNames = state.groupContactIds.mapNotNull { id -> state.callContacts.firstOrNull { it.id == id }?.name }
                    // onEditGroup chooses by data: with imported numbers it edits that imported
                    // group, otherwise it switches to the Contacts tab to pick group members
                    // there.
                    AiCallScreen(
                        contacts = state.callContacts,
                        selectedContactId = state.selectedContactId,
                        aiCommand = state.aiCommand,
                        scriptLabel = state.selectedScriptLabel,
                        scriptPreview = state.selectedScriptPreview,
                        hasSelectedScript = state.hasSelectedScriptTemplate,
                        isSelectedScriptEditable = state.isCustomScriptSelected,
                        activeSession = state.activeSession,
                        isStartingCall = state.isStartingCall,
                        contactNumberHint = state.selectedContactNumberHint,
                        groupNames = groupNames,
                        onSelectContact = { onIntent(NexCallIntent.AiCallContact(it)) },
                        onClearContact = { onIntent(NexCallIntent.ClearSelectedContact) },
                        onUpdateCommand = { onIntent(NexCallIntent.UpdateAiCommand(it)) },
                        onStartAiCall = { onIntent(NexCallIntent.StartAiCall) },
                        onTakeOver = { onIntent(NexCallIntent.TakeOver) },
                        onEndCall = { onIntent(NexCallIntent.EndCall) },
                        onOpenActiveCall = { onIntent(NexCallIntent.OpenActiveCall) },
                        onOpenContacts = { onIntent(NexCallIntent.OpenAiCallContactPicker) },
                        onOpenTemplates = { onIntent(NexCallIntent.OpenTemplatePicker) },
                        onOpenImport = { onIntent(NexCallIntent.OpenNumberImport) },
                        onEditGroup = {
                            if (state.aiCallImportedContacts.isNotEmpty()) onIntent(NexCallIntent.EditImportedNumberGroup)
                            else onIntent(NexCallIntent.SelectDestination(MainDestination.Contacts))
                        },
                        onClearSelectedScript = { onIntent(NexCallIntent.ClearSelectedScript) }
                    )
                }
                is NexCallScreen.Records -> RecordsScreen(state.records.distinctBy { it.threadKey }, onRecordClick = { onIntent(NexCallIntent.OpenThreadDetail(it.threadKey)) })
                is NexCallScreen.Contacts -> ContactsScreen(
                    contacts = state.contacts,
                    selectedContactIds = state.selectedContactIds,
                    isSelecting = state.isContactsSelecting,
                    isRefreshing = state.isRefreshingContacts,
                    searchQuery = state.searchQuery,
                    onSearchChange = { onIntent(NexCallIntent.UpdateSearchQuery(it)) },
                    onContactClick = { onIntent(NexCallIntent.SelectContact(it)) },
                    onRefresh = { onIntent(NexCallIntent.RefreshContacts) },
                    onToggleSelecting = { onIntent(NexCallIntent.ToggleContactsSelecting) },
                    onAddContact = { onIntent(NexCallIntent.OpenContactEditor()) },
                    onGoAiCall = { onIntent(NexCallIntent.BuildGroupCall) }
                )
                is NexCallScreen.Dialer -> {
                    // Only digits count for matching, so "+86 138-0" becomes "861380" and spaces,
                    // dashes and a leading plus are ignored.
                    val digits = state.dialNumber.filter(Char::isDigit)
                    // No digits (an empty field or one holding only "+") gives no suggestions,
                    // instead of a contains("") check that every contact would pass.
                    val suggestions = if (digits.isEmpty()) {
                        emptyList()
                    } else {
                        // Substring match on digit-only phones, keeping the contacts' order and at
                        // most eight hits; typing "5501" matches a stored "+1 555-0100" because
                        // both sides are compared as digits.
                        state.contacts
                            .filter { contact -> contact.phone.filter(Char::isDigit).contains(digits) }
                            .take(8)
                    }
                    // onDialNumberChange and onPickContact both send UpdateDialNumber, so either path replaces
                    // the whole dial number.
                    DialerScreen(
                        dialNumber = state.dialNumber,
                        dialContacts = suggestions,
                        onAppendDigit = { onIntent(NexCallIntent.AppendDialDigit(it)) },
                        onBackspaceDigit = { onIntent(NexCallIntent.BackspaceDialDigit) },
                        onDialNumberChange = { onIntent(NexCallIntent.UpdateDialNumber(it)) },
                        onPickContact = { onIntent(NexCallIntent.UpdateDialNumber(it)) },
                        onManualDial = { onIntent(NexCallIntent.StartManualCall) }
                    )
                }
                is NexCallScreen.Settings -> SettingsScreen(
                    state.accountName.ifBlank { state.accountLoginName },
                    state.accountCompanyName,
                    state.accountAvatarPath,
                    isLoggedIn = state.isLoggedIn,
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
                    onOpenProfile = { onIntent(NexCallIntent.OpenProfile) },
                    onOpenPlan = { onIntent(NexCallIntent.OpenPlan) },
                    onOpenScriptTemplates = { onIntent(NexCallIntent.OpenScriptTemplates) },
                    onOpenPreferences = { onIntent(NexCallIntent.OpenPreferenceEntry) },
                    onOpenVoice = { onIntent(NexCallIntent.OpenVoice) },
                    onOpenAiTakeoverNumbers = { onIntent(NexCallIntent.OpenAiTakeoverNumbers) },
                    onOpenWecomAuth = { onIntent(NexCallIntent.OpenWecomAuth) },
                    onOpenHelpFeedback = { onIntent(NexCallIntent.OpenHelpFeedback) },
                    onOpenAboutAiCall = { onIntent(NexCallIntent.OpenAboutAiCall) },
                    onOpenVoicePicker = { onIntent(NexCallIntent.OpenVoicePicker) },
                    onOpenPcLoginScanner = { onIntent(NexCallIntent.OpenPcLoginScanner) },
                    onUpdateBackendHttp = { onIntent(NexCallIntent.UpdateBackendHttpBaseUrl(it)) },
                    onUpdateBackendWs = { onIntent(NexCallIntent.UpdateBackendWsBaseUrl(it)) },
                    onSaveBackendEndpoint = { onIntent(NexCallIntent.SaveBackendEndpoint) },
                    onResetBackendEndpoint = { onIntent(NexCallIntent.ResetBackendEndpoint) }
                )
                is NexCallScreen.Login -> LoginScreen(
                    loginTenantCode = state.loginTenantCode,
                    loginUsername = state.loginUsername,
                    loginPassword = state.loginPassword,
                    showEnterpriseLogin = state.showEnterpriseLogin,
                    authStatus = state.authStatus,
                    onUpdateTenantCode = { onIntent(NexCallIntent.UpdateLoginTenantCode(it)) },
                    onUpdateUsername = { onIntent(NexCallIntent.UpdateLoginUsername(it)) },
                    onUpdatePassword = { onIntent(NexCallIntent.UpdateLoginPassword(it)) },
                    onShowEnterpriseLogin = { onIntent(NexCallIntent.ShowEnterpriseLogin) },
                    onSubmitLogin = { onIntent(NexCallIntent.SubmitLogin) }
                )
                is NexCallScreen.ActiveCall -> state.activeSession?.let { ActiveCallScreen(it, onBack = { onIntent(NexCallIntent.GoBack) }, onSpeaker = { onIntent(NexCallIntent.ToggleSpeaker) }, onMute = { onIntent(NexCallIntent.ToggleMute) }, onTakeOver = { onIntent(NexCallIntent.TakeOver) }, onEnd = { onIntent(NexCallIntent.EndCall) }, onOpenDetail = { onIntent(NexCallIntent.OpenCallDetail) }, speakerOn = state.isSpeakerOn, muted = state.isMuted, takeover = state.isTakeover) }
                is NexCallScreen.CallDetail -> state.activeSession?.let { CallDetailScreen(it, state.commandText, onCommandChange = { onIntent(NexCallIntent.UpdateCommandText(it)) }, onSendCommand = { onIntent(NexCallIntent.SendCommand) }, onBack = { onIntent(NexCallIntent.GoBack) }, onHangup = { onIntent(NexCallIntent.EndCall) }, isSpeakerOn = state.isSpeakerOn, onToggleSpeaker = { onIntent(NexCallIntent.ToggleSpeaker) }) }
                is NexCallScreen.ContactEditor -> ContactEditorScreen(
                    title = if (state.editingContactId == null) "新建联系人" else "编辑联系人",
                    editorName = state.editorName,
                    editorPhone = state.editorPhone,
                    editorRole = state.editorRole,
                    editorNote = state.editorNote,
                    isSaving = state.isSavingContact,
                    onNameChange = { onIntent(NexCallIntent.UpdateEditorName(it)) },
                    onPhoneChange = { onIntent(NexCallIntent.UpdateEditorPhone(it)) },
                    onRoleChange = { onIntent(NexCallIntent.UpdateEditorRole(it)) },
                    onNoteChange = { onIntent(NexCallIntent.UpdateEditorNote(it)) },
                    onBack = { onIntent(NexCallIntent.GoBack) },
                    onSave = { saveEditorContact(onIntent, state) }
                )
                is NexCallScreen.Profile -> ProfileScreen(state.accountName, state.accountLoginName, state.accountContactPhone, state.accountCompanyName, state.accountAvatarPath, state.isLoggedIn, onBack = { onIntent(NexCallIntent.GoBack) }, onLogout = { onIntent(NexCallIntent.LogoutAccount) }, onLogin = { onIntent(NexCallIntent.OpenLogin) }, onPickAvatar = { onIntent(NexCallIntent.OpenAvatarCrop(it)) })
                is NexCallScreen.AvatarCrop -> AvatarCropScreen(Uri.parse(animatedScreen.sourceUri), onBack = { onIntent(NexCallIntent.GoBack) }, onAvatarSaved = { onIntent(NexCallIntent.SaveAvatar(it)) })
                is NexCallScreen.Plan -> PlanScreen(selectedPlanIndex = state.selectedPlanIndex, autoRenew = state.planAutoRenew, onSelectPlan = { onIntent(NexCallIntent.SelectPlan(it)) }, onToggleAutoRenew = { onIntent(NexCallIntent.SetPlanAutoRenew(it)) }, onBack = { onIntent(NexCallIntent.GoBack) }, onPayment = { onIntent(NexCallIntent.OpenPayment) })
                is NexCallScreen.Payment -> PaymentScreen(state.selectedPlanIndex, state.planAutoRenew, onToggleAutoRenew = { onIntent(NexCallIntent.SetPlanAutoRenew(it)) }, onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.Voice -> VoiceScreen(backendHttpBaseUrl = state.backendHttpBaseUrl, useClonedVoice = state.preferences.useClonedVoice, onClonedVoice = { onIntent(NexCallIntent.SetClonedVoice(it)) }, onOpenVoicePicker = { onIntent(NexCallIntent.OpenVoicePicker) }, onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.ScriptTemplates -> ScriptTemplatesScreen(state.templates.size, systemPresetTemplates.size, state.scriptTemplates, state.scriptTemplatesLoading, state.scriptTemplatesRefreshing, onBack = { onIntent(NexCallIntent.GoBack) }, onOpenCustomTemplates = { onIntent(NexCallIntent.OpenTemplateManager) }, onOpenCommonTemplates = { onIntent(NexCallIntent.OpenCommonTemplateManager) }, onRefresh = { onIntent(NexCallIntent.RefreshScriptTemplates) })
                is NexCallScreen.TemplateManager -> TemplateManagerScreen("自定义话术模板", state.templates, onBack = { onIntent(NexCallIntent.GoBack) }, onCreate = { onIntent(NexCallIntent.OpenTemplateEditor(null)) }, onEdit = { onIntent(NexCallIntent.OpenTemplateEditor(it.id)) }, onDelete = { onIntent(NexCallIntent.DeleteTemplate(it.id)) })
                is NexCallScreen.CommonTemplateManager -> TemplateManagerScreen("常用话术模板", systemPresetTemplates, readOnly = false, onBack = { onIntent(NexCallIntent.GoBack) }, onCreate = { onIntent(NexCallIntent.OpenTemplateEditor(null)) }, onEdit = { onIntent(NexCallIntent.OpenTemplateEditor(null, it.title, it.content)) }, onDelete = { })
                is NexCallScreen.TemplatePicker -> TemplatePickerScreen(
                    userTemplates = state.templates,
                    scriptTemplates = state.scriptTemplates,
                    onBack = { onIntent(NexCallIntent.GoBack) },
                    onCreate = { onIntent(NexCallIntent.OpenTemplateEditor(null, returnToPicker = true)) },
                    onPick = { onIntent(NexCallIntent.ApplyTemplate(it.content, it.title)) },
                    onPickEnterprise = { onIntent(NexCallIntent.SelectEnterpriseScript(it.scenarioId)) },
                    onEdit = { onIntent(NexCallIntent.OpenTemplateEditor(if (it.id.startsWith("preset-")) null else it.id, it.title, it.content, true)) },
                    onDelete = { onIntent(NexCallIntent.DeleteTemplate(it.id)) }
                )
                is NexCallScreen.TemplateEditor -> TemplateEditorScreen(
                    title = if (animatedScreen.id == null && state.templateEditorName.isBlank() && state.templateEditorContent.isBlank()) "新建模板" else "编辑模板",
                    templateName = state.templateEditorName,
                    templateContent = state.templateEditorContent,
                    onBack = { onIntent(NexCallIntent.GoBack) },
                    onSave = { onIntent(NexCallIntent.SaveTemplate) },
                    onNameChange = { onIntent(NexCallIntent.UpdateTemplateName(it)) },
                    onContentChange = { onIntent(NexCallIntent.UpdateTemplateContent(it)) },
                    pushToTalkAvailable = state.pushToTalkAvailable,
                    isListening = state.isListening,
                    onStartVoice = { onIntent(NexCallIntent.StartPushToTalk(PushToTalkTarget.TemplateContent)) },
                    onStopVoice = { onIntent(NexCallIntent.StopPushToTalk) }
                )
                is NexCallScreen.PreferenceEntry -> PreferenceEntryScreen(state.preferences, onBack = { onIntent(NexCallIntent.GoBack) }, onToggleOpeningDisclosure = { onIntent(NexCallIntent.ToggleOpeningDisclosure) }, onToggleAutoSummary = { onIntent(NexCallIntent.ToggleAutoSummary) }, onTogglePrivacyGuard = { onIntent(NexCallIntent.TogglePrivacyGuard) }, onToggleSilentDial = { onIntent(NexCallIntent.ToggleSilentDial) }, sections = state.preferenceSections, onOpenDetail = { onIntent(NexCallIntent.OpenPreferenceDetail(it)) })
                is NexCallScreen.PreferenceDetail -> {
                    // Maps the section key of the screen to the title used by preferenceSections;
                    // any unknown key falls back to the same title as "call_style".
                    val title = when (animatedScreen.section) {
                        "call_style" -> "通话风格"
                        "summary" -> "摘要与通知"
                        "privacy" -> "隐私安全"
                        "handover" -> "接管规则"
                        "dial" -> "拨打规则"
                        else -> "通话风格"
                    }
                    // Sections are picked by title equality, so if no section carries that title
                    // the detail screen gets an empty list.
                    PreferenceDetailScreen(
                        title = title,
                        sections = state.preferenceSections.filter { it.title == title }.map { section ->
                            section.copy(options = section.options.mapIndexed { index, option -> option.copy(onSelect = { selectPreferenceOption(onIntent, section, index) }) })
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
                    isAuthorized = state.isWecomAuthorized,
                    onCorpIdChange = { onIntent(NexCallIntent.UpdateWecomCorpId(it)) }, 
                    onContactSecretChange = { onIntent(NexCallIntent.UpdateWecomContactSecret(it)) }, 
                    onAgentIdChange = { onIntent(NexCallIntent.UpdateWecomAgentId(it)) }, 
                    onMemberUserIdChange = { onIntent(NexCallIntent.UpdateWecomMemberUserId(it)) },
                    onAccountPhoneChange = { onIntent(NexCallIntent.UpdateWecomAccountPhone(it)) },
                    onSave = { onIntent(NexCallIntent.SaveWecomAuth) }, 
                    onUnbind = { onIntent(NexCallIntent.UnbindWecomAuth) }, 
                    onBack = { onIntent(NexCallIntent.GoBack) }
                )
                is NexCallScreen.HelpFeedback -> HelpFeedbackScreen(onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.AboutAiCall -> AboutAiCallScreen(onBack = { onIntent(NexCallIntent.GoBack) })
                is NexCallScreen.ThreadDetail -> {
                    // A thread holds records with that threadKey plus non-group records whose
                    // contactName equals the key, so a key that is a contact name also collects
                    // that person's one-to-one calls.
                    val threadRecords = state.records.recordsForThread(animatedScreen.threadKey)
                    val members = threadRecords.threadMembers()
                    // The title comes from the first record in list order; with no records the
                    // thread key itself is shown.
                    val title = threadRecords.firstOrNull()?.contactName ?: animatedScreen.threadKey
                    ContactThreadScreen(
                        title = title,
                        members = members,
                        records = threadRecords,
                        composer = state.threadComposer,
                        previewText = state.threadCallPreview,
                        onComposerChange = { onIntent(NexCallIntent.UpdateThreadComposer(it)) },
                        onRequestCall = { requestThreadCall(onIntent, title) },
                        onPreviewChange = { onIntent(NexCallIntent.UpdateThreadCallPreview(it)) },
                        onConfirmCall = { confirmThreadCall(onIntent, title) },
                        onCancelCall = { onIntent(NexCallIntent.CancelThreadCall) },
                        onBack = { onIntent(NexCallIntent.GoBack) },
                        onOpenContactEntry = { openThreadContactEntry(members, onIntent, animatedScreen, state) },
                        pushToTalkAvailable = state.pushToTalkAvailable,
                        isListening = state.isListening,
                        onStartVoice = { onIntent(NexCallIntent.StartPushToTalk(PushToTalkTarget.ThreadComposer)) },
                        onStopVoice = { onIntent(NexCallIntent.StopPushToTalk) }
                    )
                }
                is NexCallScreen.ThreadMembers -> {
                    // Same record lookup as the thread screen; when the thread has no records a
                    // fixed label is the title.
                    val memberThreadRecords = state.records.recordsForThread(animatedScreen.threadKey)
                    ThreadMembersScreen(
                        title = memberThreadRecords.firstOrNull()?.contactName ?: "群组成员",
                        members = memberThreadRecords.threadMembers(),
                        onBack = { onIntent(NexCallIntent.GoBack) },
                        onMemberClick = { member ->
                            state.contacts.matchingContactId(member)?.let {
                                // A tap opens contact detail only when matchingContactId finds a
                                // contact; a member with no match does nothing when tapped.
                                onIntent(NexCallIntent.OpenContactDetail(it))
                            }
                        }
                    )
                }
                is NexCallScreen.ContactDetail -> {
                    // The contact is looked up by id on every composition, so it is null when the
                    // id is no longer in state.contacts and ContactDetailScreen gets null.
                    val contact = state.contacts.firstOrNull { it.id == animatedScreen.contactId }
                    // Records are counted by name, not id, so two contacts with the same name
                    // report the same count.
                    val count = state.records.count { it.contactName == contact?.name }
                    ContactDetailScreen(
                        contact = contact,
                        recordCount = count,
                        onBack = { onIntent(NexCallIntent.SelectDestination(MainDestination.Contacts)) },
                        onAiCall = { aiCallDetailContact(onIntent, animatedScreen) },
                        onDial = { contact?.phone?.let { onIntent(NexCallIntent.StartManualCallNumber(it)) } },
                        onEdit = { editDetailContact(onIntent, animatedScreen) },
                        onViewRecords = { contact?.let { onIntent(NexCallIntent.OpenThreadDetail(it.name)) } }
                    )
                }
                is NexCallScreen.VoicePicker -> VoicePickerScreen(
                    useCloned = state.preferences.useClonedVoice,
                    onSelect = { onIntent(NexCallIntent.SetClonedVoice(it)) },
                    onBack = { onIntent(NexCallIntent.SelectDestination(MainDestination.Settings)) }
                )
                is NexCallScreen.PcLoginScanner -> PcLoginScanScreen(
                    onBack = { onIntent(NexCallIntent.GoBack) },
                    onScanned = { onIntent(NexCallIntent.CompletePcLoginScan(it)) }
                )
                is NexCallScreen.PcLoginConfirm -> PcLoginConfirmScreen(
                    onConfirm = { confirmPcLogin(onIntent, animatedScreen) },
                    onCancel = { cancelPcLogin(onIntent, animatedScreen) }
                )
            }
        }
        // Drawn after AnimatedContent, so it sits above the screens and stays put during a slide;
        // it gets null when no toast is showing.
        NexToast(toastMessage, Modifier.align(Alignment.Center))

        // Outside AnimatedContent, so whether it shows depends only on showImportDialog and not on
        // which screen is current.
        NumberImportDialog(
            show = state.showImportDialog,
            text = state.importText,
            onText = { onIntent(NexCallIntent.UpdateImportText(it)) },
            onConfirm = { onIntent(NexCallIntent.ConfirmImportNumbers) },
            onDismiss = { onIntent(NexCallIntent.DismissImportDialog) }
        )
    }
}

/**
 * Reads the editor fields from the state this composition captured; each keystroke sends an intent
 * and recomposes, so the lambda holds the latest composed values.
 */
private fun saveEditorContact(onIntent: (NexCallIntent) -> Unit, state: NexCallUiState) {
    onIntent(
        NexCallIntent.SaveContact(
            name = state.editorName,
            phone = state.editorPhone,
            role = state.editorRole,
            note = state.editorNote
        )
    )
}

/**
 * The index is the option's position in section.options as drawn, so the view model must read
 * options in that same order.
 */
private fun selectPreferenceOption(onIntent: (NexCallIntent) -> Unit, section: PreferenceSection, idx: Int) {
    onIntent(NexCallIntent.SelectPreferenceOption(section.title, idx))
}

/**
 * title is the thread screen's title, which falls back to the thread key when there are no
 * records.
 */
private fun requestThreadCall(onIntent: (NexCallIntent) -> Unit, title: String) {
    onIntent(NexCallIntent.RequestThreadCall(title))
}

/**
 * Sends the same title as requestThreadCall so the confirmed call goes to the thread that asked
 * for it.
 */
private fun confirmThreadCall(onIntent: (NexCallIntent) -> Unit, title: String) {
    onIntent(NexCallIntent.ConfirmThreadCall(title))
}

/**
 * Picks between contact detail and the member list for the avatar button on a thread screen.
 */
private fun openThreadContactEntry(
    members: List<Contact>,
    onIntent: (NexCallIntent) -> Unit,
    screen: NexCallScreen.ThreadDetail,
    state: NexCallUiState
) {
    // A single known member opens that contact directly; otherwise show the member list.
    val matchedId = members.singleOrNull()?.let { state.contacts.matchingContactId(it) }
    if (matchedId != null) {
        onIntent(NexCallIntent.OpenContactDetail(matchedId))
    } else {
        // This runs for an empty member list, for several members, and for a single member with
        // no matching contact.
        onIntent(NexCallIntent.OpenThreadMembers(screen.threadKey))
    }
}

/**
 * Uses the contactId carried by the screen, so it still sends an id even when the contact could
 * not be found in state.contacts.
 */
private fun aiCallDetailContact(onIntent: (NexCallIntent) -> Unit, screen: NexCallScreen.ContactDetail) {
    onIntent(NexCallIntent.AiCallContact(screen.contactId))
}

/**
 * Opens the editor for the screen's contactId; the editor title then depends on editingContactId,
 * which the view model sets.
 */
private fun editDetailContact(onIntent: (NexCallIntent) -> Unit, screen: NexCallScreen.ContactDetail) {
    onIntent(NexCallIntent.OpenContactEditor(screen.contactId))
}

/**
 * The qrId comes from the PcLoginConfirm screen value, so confirm and cancel always refer to the
 * code that opened this screen.
 */
private fun confirmPcLogin(onIntent: (NexCallIntent) -> Unit, screen: NexCallScreen.PcLoginConfirm) {
    onIntent(NexCallIntent.ConfirmPcLogin(screen.qrId))
}

/**
 * Sends the same qrId as confirmPcLogin, so the view model can end that one pending login.
 */
private fun cancelPcLogin(onIntent: (NexCallIntent) -> Unit, screen: NexCallScreen.PcLoginConfirm) {
    onIntent(NexCallIntent.CancelPcLogin(screen.qrId))
}

/**
 * Used by the transition spec to detect crossing between tabs and other screens; must list the
 * same screens as isMainTab in NexCallApp.
 */
private fun NexCallScreen.isMainTabScreen(): Boolean =
    this is NexCallScreen.AiCall ||
        this is NexCallScreen.Records ||
        this is NexCallScreen.Contacts ||
        this is NexCallScreen.Dialer ||
        this is NexCallScreen.Settings

/**
 * Five fixed items in the order AiCall, Records, Dialer, Contacts, Settings; each is selected when
 * it equals the given destination, so exactly one is highlighted.
 */
@Composable
private fun NexCallBottomBar(
    selected: MainDestination,
    onSelect: (MainDestination) -> Unit
) {
    // Each item uses a transparent indicator, so selection is shown only by the green versus
    // normal text colour.
    NavigationBar(containerColor = nexNavBg) {
        NavigationBarItem(
            selected = selected == MainDestination.AiCall,
            onClick = { onSelect(MainDestination.AiCall) },
            icon = { Text("💬", fontSize = 20.sp) },
            label = { Text("AI 通话", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
        NavigationBarItem(
            selected = selected == MainDestination.Records,
            onClick = { onSelect(MainDestination.Records) },
            icon = { Text("📋", fontSize = 20.sp) },
            label = { Text("记录", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
        // The Dialer icon draws its own 40 dp green box with 20 dp corners, half the side, so it
        // is a circle and looks the same whether or not it is selected.
        NavigationBarItem(
            selected = selected == MainDestination.Dialer,
            onClick = { onSelect(MainDestination.Dialer) },
            icon = {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(nexGreen, RoundedCornerShape(20.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("📞", fontSize = 18.sp)
                }
            },
            label = { Text("拨号", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
        NavigationBarItem(
            selected = selected == MainDestination.Contacts,
            onClick = { onSelect(MainDestination.Contacts) },
            icon = { Text("👥", fontSize = 20.sp) },
            label = { Text("通讯录", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
        NavigationBarItem(
            selected = selected == MainDestination.Settings,
            onClick = { onSelect(MainDestination.Settings) },
            icon = { Text("⚙️", fontSize = 20.sp) },
            label = { Text("设置", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
    }
}

/**
 * A fully controlled form: every field shows the string passed in, and typing only takes effect
 * once the view model updates the state.
 */
@Composable
private fun ContactEditorScreen(
    title: String,
    editorName: String,
    editorPhone: String,
    editorRole: String,
    editorNote: String,
    isSaving: Boolean,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onRoleChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit
) {
    LazyColumn(contentPadding = PaddingValues(0.dp)) {
        item {
            NexHeaderBar(
                title = title,
                onBack = onBack,
                trailing = {
                    TextButton(onClick = onSave, enabled = !isSaving) {
                        // The save button is disabled while isSaving and shows a different label,
                        // so a save in progress cannot be submitted twice from here.
                        Text(if (isSaving) "保存中" else "保存", color = NexGreen, fontSize = 16.sp)
                    }
                }
            )
        }
        // All four fields share one LazyColumn item, so they are composed and scrolled as a single
        // block.
        item {
            EditorInputField("姓名", editorName, "请输入姓名", onNameChange)
            EditorInputField("电话", editorPhone, "请输入电话号码", onPhoneChange)
            EditorInputField("职位", editorRole, "例如：客户、经理、医生", onRoleChange)
            EditorInputField("备注", editorNote, "请输入备注信息", onNoteChange)
        }
    }
}

/**
 * One label-and-field row; the fixed 86 dp label width lines up the fields across rows, and
 * weight(1f) gives each field the rest of the row.
 */
@Composable
private fun EditorInputField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = NexSpace.s8),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = NexText, fontSize = 17.sp, modifier = Modifier.width(86.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text(placeholder, color = NexMuted2, fontSize = 17.sp) },
            colors = nexFilledFieldColors()
        )
    }
}

/**
 * Example: for key K, a one-to-one record named K but stored under another threadKey is included,
 * while a group record named K under another threadKey is not.
 */
private fun List<CallRecord>.recordsForThread(threadKey: String): List<CallRecord> {
    return filter { it.threadKey == threadKey || (!it.isGroup && it.contactName == threadKey) }
}

// Distinct members across all records, keyed by phone digits (or id when there are none).
private fun List<CallRecord>.threadMembers(): List<Contact> {
    // flatMap keeps record order, so when members repeat across records the first occurrence is
    // the one kept.
    val all = flatMap { it.threadMembers }
    val seen = mutableSetOf<String>()
    return all.filter {
        // The key is the phone's digits, so "138 0000" and "1380000" share the key "1380000" and
        // the second is dropped; only a member with no digits falls back to its id, so two
        // phone-less members with different ids are both kept.
        val key = it.phone.filter { ch -> ch.isDigit() }.ifBlank { it.id }
        // Set.add returns false for a key already seen, which makes filter drop every repeat.
        seen.add(key)
    }
}

/**
 * Each contact is tested by id, then by equal phone digits, then by equal non-blank name, and the
 * first contact in list order passing any test wins, so an earlier name match beats a later id
 * match.
 */
private fun List<Contact>.matchingContactId(member: Contact): String? {
    val memberDigits = member.phone.filter { it.isDigit() }
    return firstOrNull { contact ->
        if (contact.id == member.id) return@firstOrNull true
        // The phone test is skipped when the member has no digits, so a member without a phone
        // does not match a contact whose phone also has no digits.
        if (memberDigits.isNotBlank() && contact.phone.filter { it.isDigit() } == memberDigits) return@firstOrNull true
        member.name.isNotBlank() && contact.name == member.name
    }?.id
}

// Lists the members of a chat thread: a header, an empty-state entry and one
// clickable row per contact.
@Composable
private fun ThreadMembersScreen(
    title: String,
    members: List<Contact>,
    onBack: () -> Unit,
    onMemberClick: (Contact) -> Unit
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(0.dp)) {
        // With more than one member the header shows a fixed group label instead of the thread
        // title.
        item { NexHeaderBar(title = if (members.size > 1) "群组成员" else title, onBack = onBack) }
        if (members.isEmpty()) item { Text("暂无成员信息", color = NexMuted, modifier = Modifier.padding(NexSpace.s16, NexSpace.s24)) }
        // Rows are keyed by contact id, so LazyColumn keeps each row's state tied to its contact
        // when the list changes.
        items(members, key = { it.id }) { member ->
            Surface(modifier = Modifier.fillMaxWidth().clickable { onMemberClick(member) }, color = NexPanel) {
                Row(modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s12), verticalAlignment = Alignment.CenterVertically) {
                    NexContactAvatar(member.name, size = 42)
                    Spacer(Modifier.width(NexSpace.s12))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(member.name, color = NexText, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(member.phone, color = NexMuted2, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * Thread chat view: header with a contact-entry avatar, the list of call cards, and at the bottom
 * either the composer or the call-confirm card.
 */
@Composable
private fun ContactThreadScreen(
    title: String,
    members: List<Contact>,
    records: List<CallRecord>,
    composer: String,
    previewText: String?,
    onComposerChange: (String) -> Unit,
    onRequestCall: () -> Unit,
    onPreviewChange: (String) -> Unit,
    onConfirmCall: () -> Unit,
    onCancelCall: () -> Unit,
    onBack: () -> Unit,
    onOpenContactEntry: () -> Unit,
    pushToTalkAvailable: Boolean,
    isListening: Boolean,
    onStartVoice: () -> Unit,
    onStopVoice: () -> Unit,
) {
    // Open or closed per record id, kept only while this screen stays composed; leaving the thread
    // closes every card.
    val expandedRecords = remember { mutableStateMapOf<String, Boolean>() }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NexHeaderBar(
            title = title,
            onBack = onBack,
            trailing = {
                Surface(
                    modifier = Modifier.size(42.dp).clickable(onClick = onOpenContactEntry),
                    shape = RoundedCornerShape(NexRadius.card),
                    color = Color.Transparent,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        NexContactAvatar(
                            if (members.size > 1) "群" else members.firstOrNull()?.name ?: title,
                            size = 34,
                        )
                    }
                }
            },
        )

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = NexSpace.s8),
        ) {
            if (records.isEmpty()) {
                item {
                }
            }
            // Cards are keyed by record id, matching the keys in expandedRecords, so a card stays
            // open when records are added or reordered.
            items(records, key = { it.id }) { record ->
                val isOpen = expandedRecords[record.id] == true
                ThreadCallCard(
                    record = record,
                    isOpen = isOpen,
                    onToggleDetail = { expandedRecords[record.id] = !(expandedRecords[record.id] ?: false) },
                )
            }
        }

        // A non-null previewText replaces the composer with the confirm card; the view model sets
        // it on RequestThreadCall and clears it on confirm or cancel.
        if (previewText != null) {
            ThreadCallConfirmCard(
                preview = previewText,
                onChange = onPreviewChange,
                onConfirm = onConfirmCall,
                onCancel = onCancelCall,
            )
        } else {
            ThreadComposerBar(
                composer = composer,
                onChange = onComposerChange,
                onCall = onRequestCall,
                pushToTalkAvailable = pushToTalkAvailable,
                isListening = isListening,
                onStartVoice = onStartVoice,
                onStopVoice = onStopVoice,
            )
        }
    }
}

/**
 * Composer row with a text field, a push-to-talk button and a call button.
 */
@Composable
private fun ThreadComposerBar(
    composer: String,
    onChange: (String) -> Unit,
    onCall: () -> Unit,
    pushToTalkAvailable: Boolean,
    isListening: Boolean,
    onStartVoice: () -> Unit,
    onStopVoice: () -> Unit,
) {
    // A local TextFieldValue keeps the cursor and selection, which the state's plain string cannot
    // hold; it starts with the cursor at the end.
    var fieldValue by remember { mutableStateOf(TextFieldValue(composer, TextRange(composer.length))) }
    // Take over text set from outside, with the cursor moved to its end.
    LaunchedEffect(composer) {
        // Only text that differs is copied in, so the user's own typing echoed back through state
        // does not move the cursor, while text set elsewhere (for example by push-to-talk)
        // replaces the field and puts the cursor at its end.
        if (composer != fieldValue.text) {
            fieldValue = TextFieldValue(composer, TextRange(composer.length))
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(nexHeaderBg)
            .padding(horizontal = NexSpace.s12, vertical = NexSpace.s8),
        horizontalArrangement = Arrangement.spacedBy(NexSpace.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The local value is updated before onChange, so the field shows each keystroke at once
        // without waiting for the state to return.
        OutlinedTextField(
            value = fieldValue,
            onValueChange = {
                fieldValue = it
                onChange(it.text)
            },
            modifier = Modifier.weight(1f),
            placeholder = { Text("输入内容") },
            maxLines = 3,
            shape = RoundedCornerShape(NexRadius.card),
            colors = nexFilledFieldColors(),
        )
        // Whether it shows or reacts is up to PushToTalkIconButton through pushToTalkAvailable and
        // isListening.
        PushToTalkIconButton(
            pushToTalkAvailable,
            isListening,
            onStartVoice,
            onStopVoice,
        )
        // The call button is always clickable, even with an empty composer; onCall decides what
        // happens.
        Surface(
            modifier = Modifier
                .size(46.dp)
                .clickable(onClick = onCall),
            shape = CircleShape,
            color = nexGreen,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Call, null, tint = Color.White, modifier = Modifier.size(22.dp))
            }
        }
    }
}

/**
 * Lets the user edit the call preview text before confirming or cancelling the thread call.
 */
@Composable
private fun ThreadCallConfirmCard(
    preview: String,
    onChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(NexSpace.s12),
        shape = RoundedCornerShape(NexRadius.card),
        color = nexPanel,
    ) {
        Column(Modifier.padding(NexSpace.s16), verticalArrangement = Arrangement.spacedBy(NexSpace.s10)) {
            Text("确认后开始通话", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = preview,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                shape = RoundedCornerShape(NexRadius.card),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(NexSpace.s8), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("取消") }
                // Confirm is enabled only when the trimmed preview has text, so a preview of "   "
                // cannot be sent.
                Button(onClick = onConfirm, modifier = Modifier.weight(1f), enabled = preview.trim().isNotEmpty()) { Text("确认呼叫") }
            }
        }
    }
}

/**
 * One call record: its headline, time line, summary and a pill that opens or closes the
 * transcript.
 */
@Composable
private fun ThreadCallCard(
    record: CallRecord,
    isOpen: Boolean,
    onToggleDetail: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(NexSpace.s16)) {
            Text("通话结果", color = NexMuted2, fontSize = 13.sp)
            // Headline falls back from task to summary to a fixed label when both are blank.
            Text(
                text = record.task.ifBlank { record.summary }.ifBlank { "AI 通话" },
                color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The last tag is added with a separator only when there are tags: tags [a, b] give
            // "time · duration · b", no tags give "time · duration".
            Text(
                text = "${record.timeLabel} · ${record.durationLabel}${record.tags.lastOrNull()?.let { " · $it" } ?: ""}",
                color = NexMuted, fontSize = 13.sp
            )
            Spacer(Modifier.height(NexSpace.s8))
            Text(record.summary, color = NexMuted, fontSize = 14.sp)
            Spacer(Modifier.height(NexSpace.s12))
            Row(horizontalArrangement = Arrangement.spacedBy(NexSpace.s8), verticalAlignment = Alignment.Top) {
                ThreadPill(if (isOpen) "收起对话记录" else "查看对话记录", onToggleDetail)
            }
            // An open card with an empty transcript shows only the changed pill label.
            if (isOpen && record.transcript.isNotEmpty()) {
                Spacer(Modifier.height(NexSpace.s12))
                // Lines spoken by Speaker.Ai are passed as isMe, so the AI's lines are the
                // right-aligned green bubbles.
                record.transcript.forEach { ThreadBubble(it.text, it.speaker == Speaker.Ai) }
            }
        }
    }
}

@Composable
private fun ThreadPill(text: String, onClick: () -> Unit) {
    // A 999 dp corner far exceeds half the pill's height, so both ends are drawn fully round.
    Surface(modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(999.dp), color = NexGreen.copy(alpha = 0.12f)) {
        Text(text, modifier = Modifier.padding(horizontal = NexSpace.s12, vertical = NexSpace.s4), color = NexGreen, fontSize = 12.sp)
    }
}

// Chat bubble: own messages are right-aligned in green, others left-aligned on the panel color.
@Composable
private fun ThreadBubble(text: String, isMe: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            shape = RoundedCornerShape(NexRadius.sm),
            color = if (isMe) Color(0xFF95EC69) else NexPanel,
            border = BorderStroke(1.dp, if (isMe) Color(0xFF8FE66B) else NexBorder)
        ) {
            Text(
                text,
                modifier = Modifier
                    .padding(horizontal = NexSpace.s12, vertical = NexSpace.s8)
                    .widthIn(max = 252.dp),
                color = NexText,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * A label beside fixed muted text, laid out like EditorInputField but with no input and no
 * callback.
 */
@Composable
private fun EditorField(label: String, placeholder: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = NexSpace.s12),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = NexText, fontSize = 17.sp, modifier = Modifier.width(86.dp))
        Text(placeholder, color = NexMuted2, fontSize = 17.sp)
    }
}

// A labelled profile row; a blank value is shown as a muted placeholder.
@Composable
private fun ProfileInfoField(label: String, value: String) {
    // Trimming makes a whitespace-only value count as blank and removes stray spaces around any
    // value shown.
    val normalized = value.trim()
    val displayValue = if (normalized.isBlank()) "无" else normalized
    val displayColor = if (normalized.isBlank()) nexMuted2 else nexText
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = NexSpace.s12),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = nexText,
            fontSize = 17.sp,
            modifier = Modifier.width(86.dp)
        )
        Text(
            displayValue,
            color = displayColor,
            fontSize = 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Renders the full MainScreen inside NexCallTheme; onItemClick is given an empty lambda.
 */
@Preview
@Composable
private fun NexCallPreview() {
    NexCallTheme {
        MainScreen(onItemClick = {})
    }
}

// Profile screen: a lazy list holding the header bar, the avatar row,
// the account info card, a spacer and the login or logout action.
@Composable
private fun ProfileScreen(
    contactName: String,
    accountLoginName: String,
    contactPhone: String,
    companyName: String,
    avatarPath: String?,
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onLogin: () -> Unit,
    onPickAvatar: (String) -> Unit,
) {
    // The platform picker hands back the chosen image; a cancelled pick (null) changes nothing.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { onPickAvatar(it.toString()) } }
    LazyColumn(contentPadding = PaddingValues(0.dp)) {
        item {
            NexHeaderBar("个人资料", onBack)
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
                // clickable comes before padding, so the whole padded row, not just its inner
                // content, opens the picker.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { avatarPicker.launch("image/*") }
                        .padding(horizontal = 18.dp, vertical = NexSpace.s16),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "头像",
                        color = nexText,
                        fontSize = 17.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Avatar drawn from the account name and the saved avatar path at size 58.
                    AccountAvatar(contactName, avatarPath, 58)
                }
            }
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
                Column {
                    ProfileInfoField(
                        label = "账号",
                        value = accountLoginName,
                    )
                    ProfileInfoField(
                        label = "姓名",
                        value = contactName,
                    )
                    ProfileInfoField(
                        label = "号码",
                        value = contactPhone,
                    )
                    ProfileInfoField(
                        label = "公司",
                        value = companyName,
                    )
                }
            }
        }
        item {
            SettingsSectionSpacer()
        }
        item {
            // One row serves both cases: logged in it logs out in the danger colour, logged out it
            // opens login in green.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = if (isLoggedIn) onLogout else onLogin),
                color = nexPanel,
            ) {
                Text(
                    text = if (isLoggedIn) "退出登录" else "登录",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                    color = if (isLoggedIn) nexDanger else nexGreen,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * A centred title and body in place of content that cannot be shown (used by AvatarCropScreen).
 */
@Composable
fun EmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    // Centred in the full width with 48 dp above and below, so it stands apart from whatever
    // surrounds it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = NexSpace.s24, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = title, color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(NexSpace.s8))
        Text(text = body, color = NexMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * The app mark: a green rounded square with a white "N"; the letter is half the side.
 */
@Composable
fun NexCallMark(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.size(size),
        shape = RoundedCornerShape(size / 4),
        color = NexGreen,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(text = "N", color = Color.White, fontSize = (size.value * 0.5f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The gap between two settings groups.
 */
@Composable
fun SettingsSectionSpacer() {
    // The same 8 dp gap is used between settings groups and on the profile screen.
    Spacer(Modifier.height(NexSpace.s8))
}
