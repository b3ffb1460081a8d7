/*
 * Holds all main-screen state of the call app in one StateFlow and turns each user intent into a
 * state copy, a navigation step or a repository call. onIntent is the entry point for user
 * actions: it either updates _uiState inline or hands off to helpers that launch coroutines in
 * viewModelScope, and each coroutine writes its result back into the same state. Navigation is
 * kept as a current screen, a back stack and a direction, which pushScreen, replaceScreen and
 * goBack change together. Login lives both in the optional token store and in the state, and
 * handleAuthFailure clears both whenever a repository error looks like an auth problem. Calls run
 * as a single job in callJob, whose snapshots drive the call overlay and become call records when
 * the call ends. The top-level helpers at the end serialize preferences, format durations and
 * perform the default HTTP login and session requests.
 */
package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.AuthTokenStore
import cn.veltanix.nexcall.data.BackendEndpointConfig
import cn.veltanix.nexcall.data.BackendEndpointStore
import cn.veltanix.nexcall.data.BackendNexCallRepository
import cn.veltanix.nexcall.data.CallAudioController
import cn.veltanix.nexcall.data.CallOverlayActions
import cn.veltanix.nexcall.data.InMemoryBackendEndpointStore
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.data.NoopCallAudioController
import cn.veltanix.nexcall.data.PushToTalkRecognizer
import cn.veltanix.nexcall.data.RemoteContactRepository
import cn.veltanix.nexcall.data.TemplateItem
import cn.veltanix.nexcall.data.VoiceMode
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.domain.NumberExtractor
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection
import cn.veltanix.nexcall.domain.telephony.DomesticTelephonyPolicy
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The function parameters let tests replace the HTTP login and session requests, and
 * validateAuthOnStart decides whether init checks the stored token against the backend. With no
 * token store, the account fields start empty and isLoggedIn starts false. Every later token-store
 * call in this class is a safe-call, so with no store those calls do nothing.
 */
@Suppress("TooManyFunctions")
class MainScreenViewModel(
    private val repository: NexCallRepository,
    private val backendEndpointStore: BackendEndpointStore,
    private val authTokenStore: AuthTokenStore? = null,
    private val authPoster: suspend (url: String, payload: Map<String, String>) -> String = { url, payload ->
        defaultAuthPost(url, payload)
    },
    private val authSessionFetcher: suspend (token: String) -> String = { token ->
        defaultAuthSessionGet(token)
    },
    private val validateAuthOnStart: Boolean = false,
    private val callAudioController: CallAudioController = NoopCallAudioController
) : ViewModel() {
    // Holds the coroutine that tracks the current call: either observeSession's collector or the
    // manual-dial timer. Starting a call, ending one, taking over and logging out all cancel it
    // first, so only the newest job writes call snapshots into the state.
    private var callJob: Job? = null
    // Time of the previous counted Settings tap, paired with settingsTapCount in countSettingsTap;
    // 0 means the streak has been reset.
    private var lastSettingsTapAtMillis = 0L
    // Set when a call starts so that syncCallOverlay may show the overlay. syncCallOverlay clears
    // it, together with overlayShown, when the overlay is taken down.
    private var overlayCallActive = false
    // True from the first shown overlay until it is hidden, so later snapshots update the overlay
    // instead of showing a second one.
    private var overlayShown = false
    private var settingsTapCount = 0
    // These three flags record which action a login prompt should resume. Each requireLogin helper
    // clears all three before setting its own, so at most one is set that way.
    // completeAccountLogin reads them before resetting them.
    private var startAiCallAfterLogin = false
    private var openTemplatePickerAfterLogin = false
    private var openScriptTemplatesAfterLogin = false
    // Contact ids still waiting to be called in the running group call. callNextInGroup takes ids
    // from the front, and finishGroupCall empties the queue.
    private val groupQueue = ArrayDeque<String>()
    // Collects the finished records and skip reasons of the group call in progress; it is null
    // when no group call runs.
    private var groupCallRun: GroupCallRun? = null
    // Null when the repository offers no recognizer; startPushToTalk then only shows a message.
    private val pushToTalkRecognizer: PushToTalkRecognizer? = repository.speechRecognizer()
    // Text of the target field at the moment push-to-talk started. Each recognizer result is
    // merged with this text, not with the field's current value.
    private var pushToTalkBaseText = ""
    // Computed once at construction. When true, the contact list starts empty and is filled by the
    // first contact sync in refreshFromBackend.
    private val isRemoteLoggedInContacts =
        authTokenStore?.isLoggedIn() == true && repository is RemoteContactRepository
    // Contacts whose id starts with import- are removed here and again after every sync.
    private val initialContacts: List<Contact> = if (isRemoteLoggedInContacts) emptyList() else repository.contacts().withoutLegacyImportedContacts()
    // Read once. The URLs go into both the editable and the saved fields, so the settings screen
    // starts with no unsaved edits.
    private val initialBackendEndpoint = backendEndpointStore.current()
    // Builds the initial state from the repository and the token store. The cloned-voice flag
    // comes from VoiceMode rather than from repository.preferences, and the first contact, if
    // there is one, is preselected.
    private val _uiState = MutableStateFlow(
        NexCallUiState(
            contacts = initialContacts,
            records = repository.records(),
            preferences = repository.preferences().copy(
                useClonedVoice = VoiceMode.useCloned(),
            ),
            usage = repository.usage(),
            selectedContactId = initialContacts.firstOrNull()?.id,
            backendHttpBaseUrl = initialBackendEndpoint.httpBaseUrl,
            backendWsBaseUrl = initialBackendEndpoint.wsBaseUrl,
            savedBackendHttpBaseUrl = initialBackendEndpoint.httpBaseUrl,
            savedBackendWsBaseUrl = initialBackendEndpoint.wsBaseUrl,
            accountName = authTokenStore?.contactName().orEmpty(),
            accountLoginName = authTokenStore?.accountLoginName().orEmpty(),
            accountContactPhone = authTokenStore?.contactPhone().orEmpty(),
            accountCompanyName = authTokenStore?.companyName().orEmpty(),
            accountAvatarPath = authTokenStore?.avatarPath(),
            isLoggedIn = authTokenStore?.isLoggedIn() == true,
        ),
    )
    // Read-only view of the state for the UI; every write in this class goes through _uiState.
    val uiState: StateFlow<NexCallUiState> = _uiState.asStateFlow()
    // The overlay callbacks route through onIntent, so taps on the floating overlay run the same
    // code as the matching in-app actions.
    val overlayActions = CallOverlayActions(
        { onIntent(NexCallIntent.EndCall) },
        { onIntent(NexCallIntent.TakeOver) },
        { onIntent(NexCallIntent.ToggleSpeaker) },
        { onIntent(NexCallIntent.ToggleMute) },
    )

    // Builds an in-memory endpoint store and a backend repository on top of it.
    constructor() : this(InMemoryBackendEndpointStore())

    // The repository is built on the same endpoint store it is paired with, so both use the same
    // URLs.
    constructor(backendEndpointStore: BackendEndpointStore) : this(
        BackendNexCallRepository(endpointStore = backendEndpointStore),
        backendEndpointStore,
    )

    // Pairs the given repository with an in-memory endpoint store. The token store stays null, so
    // this instance starts logged out.
    constructor(repository: NexCallRepository) : this(repository, InMemoryBackendEndpointStore())

    // The session check and the data refresh run as separate coroutines, so either may finish
    // first. A session found invalid logs out even if the refresh has already filled the state.
    init {
        if (validateAuthOnStart) refreshAuthSession()
        refreshFromBackend()

        // Availability is checked off the main thread; failures count as unavailable.
        pushToTalkRecognizer?.let { recognizer ->
            Thread {
                val available = runCatching { recognizer.isAvailable() }.getOrDefault(false)
                // pushToTalkAvailable is set to true only here in this class; an unavailable
                // recognizer leaves the field as it was.
                if (available) {
                    _uiState.update { it.copy(pushToTalkAvailable = true) }
                }
            }.start()
        }
    }

    // Captures the QR id, which must be at least 8 letters, digits, underscores or hyphens. find
    // searches anywhere in the scanned text, so surrounding text does not stop a match.
    private val pcLoginQrRegex = Regex("https?://[^\\s]*vendor\\.example/ql/([A-Za-z0-9_-]{8,})")

    // Checks the stored token against the backend, then either refreshes the profile fields or
    // logs out.
    private fun refreshAuthSession() {
        // With no store, or with a null or blank token, there is nothing to check and no request
        // is sent.
        val store = authTokenStore ?: return
        val token = store.token()
        if (token.isNullOrBlank()) return
        viewModelScope.launch {
            // The request and the JSON decoding both sit inside runCatching, so a network error
            // and a malformed body take the same failure path.
            val result = runCatching {
                val fetched = authSessionFetcher(token)
                authJson.decodeFromString(VeltanixSessionResponseDto.serializer(), fetched)
            }
            result.getOrNull()?.let { session ->
                if (session.ok == false || !session.authenticated) {
                    forceAuthLogout("\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
                    return@launch
                }
                val currentState = _uiState.value
                // Blank server fields fall back first to accountId and then to the values already
                // shown, so a sparse response never replaces a known value with a blank one.
                // Example: a blank loginName with accountId a1 gives a1; if both are blank, the
                // current login name stays.
                val loginName = session.loginName.ifBlank { session.accountId }
                val resolvedLoginName = loginName.ifBlank { currentState.accountLoginName }
                val resolvedName = session.contactName.ifBlank { currentState.accountName }
                val resolvedPhone = session.contactPhone.ifBlank { currentState.accountContactPhone }
                val resolvedCompany = session.customerName.ifBlank { currentState.accountCompanyName }
                // The token is written back unchanged, together with the refreshed profile fields.
                store.save(
                    token = token,
                    accountLoginName = resolvedLoginName,
                    contactName = resolvedName,
                    contactPhone = resolvedPhone,
                    companyName = resolvedCompany,
                )
                // The login form's username is filled from the session only when the user has not
                // typed anything there.
                _uiState.update {
                    it.copy(
                        accountLoginName = resolvedLoginName,
                        accountName = resolvedName,
                        accountContactPhone = resolvedPhone,
                        accountCompanyName = resolvedCompany,
                        loginUsername = it.loginUsername.ifBlank { resolvedLoginName },
                    )
                }
            }
            // Only errors that classifyAuthMessage recognises cause a logout. A timeout or other
            // network error keeps the stored session and changes nothing.
            result.exceptionOrNull()?.let { error ->
                classifyAuthMessage(error)?.let { message ->
                    forceAuthLogout(message)
                }
            }
        }
    }

    // Logs out because of a server-side auth problem and shows why. Pending post-login actions and
    // the running call job are dropped before the token is removed.
    private fun forceAuthLogout(message: String) {
        // Clearing the pending actions first stops a later login from resuming an action started
        // under the expired session.
        clearPostLoginActions()
        callJob?.cancel()
        authTokenStore?.clear()
        _uiState.update {
            // Records and Settings fall back to Settings, while AiCall, Contacts and Dialer stay
            // where they were.
            val destination = publicDestinationOrSettings(it.selectedDestination)
            // loginUsername is read from the old state's accountLoginName, so the login form is
            // prefilled with the name that was just signed out. The password is emptied.
            it.copy(
                screen = screenFromDestination(destination),
                navBackStack = emptyList(),
                navigationDirection = NavigationDirection.Replace,
                selectedDestination = destination,
                message = message,
                accountName = "",
                accountLoginName = "",
                accountContactPhone = "",
                accountCompanyName = "",
                isLoggedIn = false,
                authMode = AuthMode.Login,
                authStatus = message,
                loginUsername = it.accountLoginName,
                loginPassword = "",
            )
        }
    }

    // Returns true when the error was an auth problem and the user has been logged out. Callers
    // use false to fall back to their own error message, and on true they show no message of their
    // own.
    internal fun handleAuthFailure(error: Throwable): Boolean {
        val message = classifyAuthMessage(error) ?: return false
        forceAuthLogout(message)
        return true
    }

    // Matches substrings of the error's readable message and returns the message to show, or null
    // for errors unrelated to auth. The checks run top to bottom, so a disabled-device text wins
    // over a 401 in the same message.
    private fun classifyAuthMessage(error: Throwable): String? {
        val text = error.readableMessage()
        return when {
            // The English fallbacks are matched ignoring case; the other texts must match exactly.
            text.contains("\u8bbe\u5907\u5df2\u7981\u7528") ||
                text.contains("device disabled", ignoreCase = true)
                -> "\u8bbe\u5907\u5df2\u88ab\u7981\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458"
            text.contains("\u8d26\u53f7\u5df2\u505c\u7528") ||
                text.contains("account disabled", ignoreCase = true)
                -> "\u8d26\u53f7\u5df2\u505c\u7528"
            // Any 401 or 403 in the text counts, including the HTTP 401: prefix that
            // defaultAuthPost and defaultAuthSessionGet build. This branch yields the same message
            // that refreshAuthSession shows for an unauthenticated session.
            text.contains("\u8bbe\u5907\u5df2\u4e0b\u7ebf") ||
                text.contains("\u4f1a\u8bdd\u5df2\u8fc7\u671f") ||
                text.contains("\u767b\u5f55\u6001\u65e0\u6548") ||
                text.contains("\u672a\u8ba4\u8bc1") ||
                text.contains("\u8bf7\u91cd\u65b0\u767b\u5f55") ||
                text.contains("403") ||
                text.contains("401")
                -> "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
            else -> null
        }
    }

    // Switches to a tab root, clears history and counts Settings taps for the hidden backend
    // settings.
    private fun selectDestination(destination: MainDestination) {
        val targetScreen = screenFromDestination(destination)
        // The tap is counted before the state update, so the reveal decision already includes this
        // tap.
        val revealBackendEndpoint = countSettingsTap(destination)
        // Once shown, the backend settings stay visible. The reveal message appears only on the
        // tap that first reveals them; later qualifying taps keep the current message.
        _uiState.update {
            it.copy(
                screen = targetScreen,
                navBackStack = emptyList(),
                navigationDirection = NavigationDirection.Replace,
                selectedDestination = destination,
                showBackendEndpointSettings = it.showBackendEndpointSettings || revealBackendEndpoint,
                message = if (revealBackendEndpoint && !it.showBackendEndpointSettings) {
                    "\u5df2\u663e\u793a\u540e\u7aef\u5730\u5740\u8bbe\u7f6e"
                } else {
                    it.message
                },
            )
        }
    }

    // Moves forward to a screen and records the current one in the back stack. transform runs
    // last, on the already-navigated state.
    private fun pushScreen(
        screen: NexCallScreen,
        destination: MainDestination? = mainDestinationOrNull(screen),
        transform: (NexCallUiState) -> NexCallUiState = { it },
    ) {
        _uiState.update {
            // Pushing the screen that is already on top only runs transform, so repeated taps do
            // not stack duplicate entries.
            if (it.screen == screen) {
                transform(it)
            } else {
                // destination falls back to the current tab for screens that are not tab roots.
                transform(
                    it.copy(
                        screen = screen,
                        navBackStack = it.navBackStack + it.screen,
                        navigationDirection = NavigationDirection.Forward,
                        selectedDestination = destination ?: it.selectedDestination,
                    ),
                )
            }
        }
    }

    // Changes the screen without recording history. The back stack is kept unless clearBackStack
    // is set, and direction only guides the UI's transition.
    private fun replaceScreen(
        screen: NexCallScreen,
        destination: MainDestination? = mainDestinationOrNull(screen),
        clearBackStack: Boolean = false,
        direction: NavigationDirection = NavigationDirection.Replace,
        transform: (NexCallUiState) -> NexCallUiState = { it },
    ) {
        // Unlike pushScreen, this does not add the current screen to the back stack.
        _uiState.update {
            transform(
                it.copy(
                    screen = screen,
                    navBackStack = if (clearBackStack) emptyList() else it.navBackStack,
                    navigationDirection = direction,
                    selectedDestination = destination ?: it.selectedDestination,
                ),
            )
        }
    }

    // Six taps on Settings, each within 3 seconds of the previous one, reveal the backend endpoint settings.
    private fun countSettingsTap(destination: MainDestination): Boolean {
        // Choosing any other destination resets the streak, so the taps must be on Settings
        // without another tab in between.
        if (destination != MainDestination.Settings) {
            settingsTapCount = 0
            lastSettingsTapAtMillis = 0L
            return false
        }
        val now = System.currentTimeMillis()
        // The first tap after a reset compares against 0, so the gap is far above the window and
        // the count restarts at 1. Example: taps 2 s and then 2.5 s apart count 1, 2, 3, while a
        // gap of 3.1 s restarts the count at 1.
        settingsTapCount = if (now - lastSettingsTapAtMillis <= SETTINGS_REVEAL_TAP_WINDOW_MILLIS) settingsTapCount + 1 else 1
        lastSettingsTapAtMillis = now
        // The sixth tap, and every further Settings tap within the window, returns true.
        return settingsTapCount >= SETTINGS_REVEAL_TAP_COUNT
    }

    // Releases the recognizer when the ViewModel is discarded; the framework cancels
    // viewModelScope's coroutines.
    override fun onCleared() {
        pushToTalkRecognizer?.release()
        super.onCleared()
    }

    // Starts the refresh in viewModelScope and returns at once; callers do not wait for the
    // result.
    private fun refreshFromBackend(reason: String = "startup") {
        viewModelScope.launch {
            refreshFromBackendJob(reason)
        }
    }

    // Loads contacts, records, templates and preferences in turn; a part that fails keeps what the
    // state already holds, and an auth failure logs out and skips the parts after it.
    private suspend fun refreshFromBackendJob(reason: String) {
        // A contact failure that is not an auth problem is dropped silently, and the next part
        // still runs.
        runCatching { repository.syncContacts().withoutLegacyImportedContacts() }
            .onSuccess { contacts -> applySyncedContacts(contacts) }
            .onFailure { error -> if (handleAuthFailure(error)) return }
        runCatching { repository.syncRecords() }
            .onSuccess { records -> _uiState.update { it.copy(records = records) } }
            .onFailure { error -> if (handleAuthFailure(error)) return }
        runCatching { repository.syncTemplates().map { it.toUiTemplate() } }
            .onSuccess { templates -> _uiState.update { it.copy(templates = templates) } }
            .onFailure { error -> if (handleAuthFailure(error)) return }
        // Flags and the structured JSON are fetched as a pair, so if either request fails neither
        // is applied. Flags are applied first and the JSON booleans then override them. Example: a
        // flag silent_dial=true with JSON silent_dial=false ends as false; a flag missing from the
        // map keeps the current value.
        runCatching { repository.syncPreferenceFlags() to repository.syncPreferences() }
            .onSuccess { (flags, body) ->
                _uiState.update { state ->
                    val flagged = state.preferences.copy(
                        openingDisclosure = flags["opening_disclosure"] ?: state.preferences.openingDisclosure,
                        autoSummary = flags["auto_summary"] ?: state.preferences.autoSummary,
                        privacyGuard = flags["privacy_guard"] ?: state.preferences.privacyGuard,
                        silentDial = flags["silent_dial"] ?: state.preferences.silentDial,
                    )
                    val (sections, preferences) = applyPreferencesJson(body, state.preferenceSections, flagged)
                    state.copy(preferenceSections = sections, preferences = preferences)
                }
            }
            .onFailure { error -> handleAuthFailure(error) }
    }

    // Manual contact refresh with a busy flag and a result message.
    private fun refreshContacts() {
        // Blocks overlapping refreshes; each outcome below resets the flag.
        if (_uiState.value.isRefreshingContacts) return
        _uiState.update {
            it.copy(message = null, isRefreshingContacts = true)
        }
        viewModelScope.launch {
            val result = runCatching {
                repository
                    .syncContacts()
                    .withoutLegacyImportedContacts()
            }
            result.onSuccess { contacts ->
                applySyncedContacts(contacts)
                _uiState.update {
                    it.copy(message = "通讯录已刷新", isRefreshingContacts = false)
                }
            }
            result.onFailure { error ->
                if (handleAuthFailure(error)) {
                    _uiState.update {
                        it.copy(isRefreshingContacts = false)
                    }
                    // After an auth logout no failure message is set, so the logout message stays
                    // visible.
                    return@onFailure
                }
                _uiState.update {
                    it.copy(
                        isRefreshingContacts = false,
                        message =
                            "通讯录刷新失败：" +
                                    error.readableMessage()
                    )
                }
            }
        }
    }

    // Replaces the contact list and keeps the selections consistent with it. Example: a selected
    // id c2 that is missing from the new list [c1, c3] becomes c1, and a multi-selection {c1, c2}
    // shrinks to {c1}. An empty list clears the single selection.
    private fun applySyncedContacts(
        contacts: List<Contact>
    ) {
        _uiState.update { state ->
            val contactIds = contacts
                .map { it.id }
                .toSet()
            val selectedContactId = state.selectedContactId
                ?.takeIf { it in contactIds }
                ?: contacts.firstOrNull()?.id
            state.copy(
                contacts = contacts,
                selectedContactId = selectedContactId,
                selectedContactIds =
                    state.selectedContactIds
                        .filterTo(linkedSetOf()) {
                            it in contactIds
                        }
            )
        }
    }

    // Takes a snapshot of the four flags now and saves them in the background. A failed save is
    // ignored and the local value stays, so it can differ from the server until the next refresh.
    private fun persistPreferenceFlags() {
        val preferences = _uiState.value.preferences
        viewModelScope.launch {
            runCatching {
                repository.savePreferenceFlags(
                    mapOf(
                        "opening_disclosure" to
                            preferences.openingDisclosure,
                        "auto_summary" to
                            preferences.autoSummary,
                        "privacy_guard" to
                            preferences.privacyGuard,
                        "silent_dial" to
                            preferences.silentDial
                    )
                )
            }
        }
    }

    // Serializes the sections and flags into one JSON body from the state at call time; save
    // errors are swallowed.
    private fun persistPreferenceSections() {
        val state = _uiState.value
        val payload = sectionsToJson(
            state.preferenceSections,
            state.preferences
        )
        viewModelScope.launch {
            runCatching {
                repository.savePreferences(payload)
            }
        }
    }

    // ─── 意图分发 ────────────────────────────────────────────

    fun onIntent(intent: NexCallIntent) {
        // Routes every intent to either an inline state copy or a helper. Branches that navigate
        // set screen, navBackStack and navigationDirection together.
        when (intent) {
            is NexCallIntent.SelectDestination -> selectDestination(intent.destination)
            is NexCallIntent.UpdateAiCommand -> _uiState.update { state ->
                state.copy(
                    selectedContactId = inferContactId(intent.value, state.contacts) ?: state.selectedContactId,
                    aiCommand = intent.value,
                )
            }
            is NexCallIntent.SelectContact -> {
                // A contact tap does one of three things depending on mode: toggle the contact in
                // multi-select, pick it for an AI call, or open its detail screen.
                _uiState.update { state ->
                    if (state.isContactsSelecting) {
                        // Tapping an already selected contact again removes it from the set.
                        val next = state.selectedContactIds.toMutableSet()
                        if (next.contains(intent.contactId)) next.remove(intent.contactId) else next.add(intent.contactId)
                        state.copy(selectedContactIds = next)
                    } else if (state.isPickingAiCallContact) {
                        // AI 呼叫选联系人 → 直接选定一人并跳转到 AI 呼叫页
                        state.copy(
                            screen = NexCallScreen.AiCall,
                            navBackStack = emptyList(),
                            navigationDirection = NavigationDirection.Back,
                            selectedDestination = MainDestination.AiCall,
                            isPickingAiCallContact = false,
                            selectedContactId = intent.contactId,
                            groupContactIds = emptyList(),
                            aiCallImportedContacts = emptyList(),
                        )
                    } else {
                        // In normal mode the detail screen is pushed onto the back stack and the
                        // tab does not change.
                        state.copy(
                            screen = NexCallScreen.ContactDetail(intent.contactId),
                            navBackStack = state.navBackStack + state.screen,
                            navigationDirection = NavigationDirection.Forward,
                        )
                    }
                }
            }
            is NexCallIntent.AiCallContact -> _uiState.update { state ->
                state.copy(
                    screen = NexCallScreen.AiCall,
                    navBackStack = emptyList(),
                    navigationDirection = NavigationDirection.Replace,
                    selectedDestination = MainDestination.AiCall,
                    selectedContactId = intent.contactId,
                    groupContactIds = emptyList(),
                    aiCallImportedContacts = emptyList(),
                    isPickingAiCallContact = false,
                )
            }
            // Opens Contacts as a picker. Multi-select is turned off and its selection cleared, so
            // the next tap picks a single contact for the AI call.
            NexCallIntent.OpenAiCallContactPicker -> _uiState.update { state ->
                state.copy(
                    isPickingAiCallContact = true,
                    isContactsSelecting = false,
                    screen = NexCallScreen.Contacts,
                    navBackStack = state.navBackStack + state.screen,
                    navigationDirection = NavigationDirection.Forward,
                    selectedDestination = MainDestination.Contacts,
                    selectedContactIds = emptySet(),
                )
            }
            // Clears the single contact and any group or imported numbers, and leaves the AI
            // command unchanged.
            NexCallIntent.ClearSelectedContact -> _uiState.update { state ->
                state.copy(
                    selectedContactId = null,
                    groupContactIds = emptyList(),
                    aiCallImportedContacts = emptyList(),
                )
            }
            // A fresh import starts with an empty text box.
            NexCallIntent.OpenNumberImport -> _uiState.update { state ->
                state.copy(showImportDialog = true, importText = "")
            }
            // Editing reopens the dialog with the current imported numbers, one per line, so
            // confirming replaces the whole group.
            NexCallIntent.EditImportedNumberGroup -> _uiState.update { state ->
                state.copy(
                    showImportDialog = true,
                    importText = state.aiCallImportedContacts.joinToString("\n") { it.phone },
                )
            }
            // Only hides the dialog, so importText survives until the next open or edit resets it.
            NexCallIntent.DismissImportDialog -> _uiState.update { state ->
                state.copy(showImportDialog = false)
            }
            is NexCallIntent.UpdateImportText -> _uiState.update { state ->
                state.copy(importText = intent.value)
            }
            // Parses importText into mobile numbers; see importNumbers.
            NexCallIntent.ConfirmImportNumbers -> importNumbers()
            is NexCallIntent.SelectVendor -> _uiState.update { state ->
                state.copy(preferences = state.preferences.copy(selectedVendor = intent.vendor))
            }
            // The login, group and single-contact paths are all decided inside startAiCall.
            NexCallIntent.StartAiCall -> startAiCall()
            is NexCallIntent.StartPushToTalk -> startPushToTalk(intent.target)
            NexCallIntent.StopPushToTalk -> stopPushToTalk()
            NexCallIntent.TakeOver -> takeOver()
            NexCallIntent.EndCall -> endCall()
            // ShowMessage writes the same message field, so this dismisses both call
            // errors and shown messages.
            NexCallIntent.DismissMessage -> _uiState.update { state ->
                state.copy(message = null)
            }
            // Each return to the foreground re-syncs contacts, records, templates and preferences.
            NexCallIntent.AppResumed -> refreshFromBackend("resume")
            is NexCallIntent.UpdateDialNumber -> _uiState.update { state ->
                state.copy(dialNumber = intent.value)
            }
            is NexCallIntent.AppendDialDigit -> _uiState.update { state ->
                state.copy(dialNumber = state.dialNumber + intent.value)
            }
            // dropLast on an empty number leaves it empty.
            NexCallIntent.BackspaceDialDigit -> _uiState.update { state ->
                state.copy(dialNumber = state.dialNumber.dropLast(1))
            }
            // Calls the number typed on the dialer; the Number variant below calls the number it
            // carries instead.
            NexCallIntent.StartManualCall -> startManualCall()
            is NexCallIntent.StartManualCallNumber -> startManualCall(intent.number)
            is NexCallIntent.SelectPlan -> _uiState.update { state ->
                state.copy(selectedPlanIndex = intent.index)
            }
            is NexCallIntent.SetPlanAutoRenew -> _uiState.update { state ->
                state.copy(planAutoRenew = intent.value)
            }
            // Each toggle updates the state first, because persistPreferenceFlags reads the flags
            // from the updated state.
            NexCallIntent.ToggleOpeningDisclosure -> {
                _uiState.update { state ->
                    state.copy(preferences = state.preferences.copy(
                        openingDisclosure = !state.preferences.openingDisclosure,
                    ))
                }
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
                // The cloned-voice choice is stored through VoiceMode and is not sent to the
                // repository; the state copy mirrors it for the UI.
                VoiceMode.setUseCloned(intent.useCloned)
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
            // Save validates and stores the edited URLs; reset writes the default config instead.
            NexCallIntent.SaveBackendEndpoint -> saveBackendEndpoint()
            NexCallIntent.ResetBackendEndpoint -> resetBackendEndpoint()
            is NexCallIntent.ShowMessage -> _uiState.update { state ->
                state.copy(message = intent.value)
            }

            // Opening login directly drops any pending post-login action, so logging in from here
            // lands on Settings.
            NexCallIntent.OpenLogin -> openAuth(AuthMode.Login)
            NexCallIntent.CloseAuth -> closeAuth()
            // Editing any login field clears the previous login error
            is NexCallIntent.UpdateLoginTenantCode -> _uiState.update { state ->
                state.copy(authStatus = null, loginTenantCode = intent.value)
            }
            is NexCallIntent.UpdateLoginUsername -> _uiState.update { state ->
                state.copy(authStatus = null, loginUsername = intent.value)
            }
            is NexCallIntent.UpdateLoginPassword -> _uiState.update { state ->
                state.copy(authStatus = null, loginPassword = intent.value)
            }
            // Switches to the enterprise form, after which submitLogin also requires a tenant
            // code.
            NexCallIntent.ShowEnterpriseLogin -> _uiState.update { it.copy(authStatus = null, showEnterpriseLogin = true) }
            NexCallIntent.SubmitLogin -> submitLogin()
            NexCallIntent.LogoutAccount -> logoutAccount()
            NexCallIntent.RefreshContacts -> refreshContacts()
            NexCallIntent.GoBack -> goBack()
            // Entering or leaving multi-select always starts with an empty selection.
            NexCallIntent.ToggleContactsSelecting -> _uiState.update { state ->
                state.copy(isContactsSelecting = !state.isContactsSelecting, selectedContactIds = emptySet())
            }
            // Builds a group from the multi-selection in contact-list order, not tap order, and
            // replaces the command with a generated one that names each contact. With nothing
            // selected, the group ids become empty and the single selection and command are kept,
            // but the screen still switches to AiCall.
            NexCallIntent.BuildGroupCall -> _uiState.update { state ->
                val selectedContacts = state.contacts.filter { state.selectedContactIds.contains(it.id) }
                val selectedIds = selectedContacts.map { it.id }
                val targets = selectedContacts.joinToString("、") { it.name }
                state.copy(
                    screen = NexCallScreen.AiCall,
                    navBackStack = emptyList(),
                    navigationDirection = NavigationDirection.Replace,
                    selectedDestination = MainDestination.AiCall,
                    groupContactIds = selectedIds,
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
            NexCallIntent.ToggleSpeaker -> toggleSpeaker()
            NexCallIntent.ToggleMute -> toggleMute()
            is NexCallIntent.UpdateCommandText -> _uiState.update { state ->
                state.copy(commandText = intent.value)
            }
            NexCallIntent.SendCommand -> sendCommand()
            is NexCallIntent.OpenContactEditor -> openContactEditor(intent.contactId)
            NexCallIntent.OpenProfile -> pushScreen(NexCallScreen.Profile)
            is NexCallIntent.OpenAvatarCrop -> pushScreen(NexCallScreen.AvatarCrop(intent.sourceUri))
            is NexCallIntent.SaveAvatar -> {
                // The avatar path is stored before the state changes, and goBack then leaves the
                // crop screen.
                authTokenStore?.saveAvatarPath(intent.path)
                _uiState.update { it.copy(accountAvatarPath = intent.path) }
                goBack()
            }
            NexCallIntent.OpenPlan -> pushScreen(NexCallScreen.Plan)
            NexCallIntent.OpenPayment -> pushScreen(NexCallScreen.Payment)
            NexCallIntent.OpenVoice -> pushScreen(NexCallScreen.Voice)
            // Both template entry points need login and otherwise open a login prompt that resumes
            // the request; see openScriptTemplates and openAiScriptPicker.
            NexCallIntent.OpenScriptTemplates -> openScriptTemplates()
            NexCallIntent.RefreshScriptTemplates -> refreshScriptTemplates()
            NexCallIntent.OpenTemplateManager -> pushScreen(NexCallScreen.TemplateManager)
            NexCallIntent.OpenCommonTemplateManager -> pushScreen(NexCallScreen.CommonTemplateManager)
            NexCallIntent.OpenTemplatePicker -> openAiScriptPicker()
            is NexCallIntent.ApplyTemplate -> replaceScreen(
                NexCallScreen.AiCall,
                MainDestination.AiCall,
                direction = NavigationDirection.Back,
            ) { state ->
                state.copy(
                    selectedScriptMode = AiScriptMode.Custom,
                    selectedCustomScriptTitle = intent.title,
                    aiCommand = intent.content,
                )
            }
            is NexCallIntent.SelectEnterpriseScript -> selectEnterpriseScript(intent.scenarioId)
            // Clears both the script choice and the AI command; see clearSelectedScript.
            NexCallIntent.ClearSelectedScript -> clearSelectedScript()
            is NexCallIntent.OpenTemplateEditor -> openTemplateEditor(
                templateId = intent.templateId,
                initialTitle = intent.title,
                initialContent = intent.content,
                fromTemplatePicker = intent.returnToPicker,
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
            is NexCallIntent.OpenThreadDetail -> pushScreen(NexCallScreen.ThreadDetail(intent.threadKey), transform = { it.copy(threadComposer = "") })
            is NexCallIntent.OpenThreadMembers -> pushScreen(NexCallScreen.ThreadMembers(intent.threadKey))
            is NexCallIntent.OpenContactDetail -> pushScreen(NexCallScreen.ContactDetail(intent.contactId))
            // The scanner's result arrives as CompletePcLoginScan, and confirm and cancel then act
            // on the id it extracted.
            NexCallIntent.OpenPcLoginScanner -> pushScreen(NexCallScreen.PcLoginScanner)
            is NexCallIntent.CompletePcLoginScan -> handlePcLoginScan(intent.value)
            is NexCallIntent.ConfirmPcLogin -> confirmPcLogin(intent.qrId)
            is NexCallIntent.CancelPcLogin -> cancelPcLogin(intent.qrId)
            is NexCallIntent.UpdateThreadComposer -> _uiState.update { it.copy(threadComposer = intent.value) }
            is NexCallIntent.RequestThreadCall -> requestThreadCall(intent.contactName)
            is NexCallIntent.UpdateThreadCallPreview -> _uiState.update { it.copy(threadCallPreview = intent.value) }
            is NexCallIntent.ConfirmThreadCall -> confirmThreadCall(intent.contactName)
            // Closing the preview keeps the composer text for another try.
            NexCallIntent.CancelThreadCall -> _uiState.update { it.copy(threadCallPreview = null) }
            is NexCallIntent.UpdateTemplateName -> _uiState.update { it.copy(templateEditorName = intent.value) }
            is NexCallIntent.UpdateTemplateContent -> _uiState.update { it.copy(templateEditorContent = intent.value) }
            // Saving uses the editor fields and the id carried by the current TemplateEditor
            // screen.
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

    // Handles back navigation. Special cases come first, then real history, then a fixed parent,
    // and finally the selected tab's root.
    private fun goBack() {
        val state = _uiState.value
        // While a contact is being picked for an AI call, back returns to AiCall and leaves picker
        // mode instead of popping history.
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
        // Backing out of a manual call stops its timer and clears the session, then shows the
        // dialer. Unlike endCall, this path makes no repository call.
        if (state.screen is NexCallScreen.ActiveCall && state.activeSession?.isManual == true) {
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
        // With history, the last screen is popped. The tab changes only when the popped screen is
        // a tab root.
        val historyBackScreen = state.navBackStack.lastOrNull()
        if (historyBackScreen != null) {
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
            is NexCallScreen.TemplateEditor -> if (screen.returnToPicker) NexCallScreen.TemplatePicker else NexCallScreen.TemplateManager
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
        // With no history, replaceScreen keeps the empty back stack, and the tab follows the
        // target only when the target is a tab root.
        if (parent != null) {
            replaceScreen(
                screen = parent,
                direction = NavigationDirection.Back
            )
        } else {
            replaceScreen(
                screen = screenFromDestination(state.selectedDestination),
                direction = NavigationDirection.Back
            )
        }
    }

    // Maps each tab to its root screen; the when covers every MainDestination.
    private fun screenFromDestination(dest: MainDestination): NexCallScreen =
        when (dest) {
            MainDestination.AiCall -> NexCallScreen.AiCall
            MainDestination.Contacts -> NexCallScreen.Contacts
            MainDestination.Dialer -> NexCallScreen.Dialer
            MainDestination.Records -> NexCallScreen.Records
            MainDestination.Settings -> NexCallScreen.Settings
        }

    // Chooses where to land after a logout: AiCall, Contacts and Dialer stay, while Records and
    // Settings become Settings.
    private fun publicDestinationOrSettings(destination: MainDestination): MainDestination =
        when (destination) {
            MainDestination.AiCall,
            MainDestination.Contacts,
            MainDestination.Dialer -> destination
            MainDestination.Records,
            MainDestination.Settings -> MainDestination.Settings
        }

    // Reverses screenFromDestination for the five root screens. All other screens give null, so
    // callers keep the current tab.
    private fun mainDestinationOrNull(screen: NexCallScreen): MainDestination? =
        when (screen) {
            NexCallScreen.AiCall -> MainDestination.AiCall
            NexCallScreen.Contacts -> MainDestination.Contacts
            NexCallScreen.Dialer -> MainDestination.Dialer
            NexCallScreen.Records -> MainDestination.Records
            NexCallScreen.Settings -> MainDestination.Settings
            else -> null
        }

    // Handles a scanned code for desktop login: it checks the format and the login, registers the
    // scan, then asks for confirmation.
    private fun handlePcLoginScan(content: String) {
        // groupValues[1] is the id captured by pcLoginQrRegex. A scan without a match is rejected
        // before any network call.
        val qrId = pcLoginQrRegex.find(content)?.groupValues?.get(1)
        if (qrId == null) {
            backToSettings("这不是 VeltaNix 登录二维码")
            return
        }
        // The login check comes after the format check, so an unrelated code gets the format
        // message even when the user is logged out.
        if (!_uiState.value.isLoggedIn) {
            backToSettings("请先登录手机端，再扫码登录电脑")
            return
        }
        viewModelScope.launch {
            // pcQrScan returns a Result. Its error message is shown, or a fallback when the
            // message is null.
            val result = repository.pcQrScan(qrId)
            _uiState.update {
                if (result.isSuccess) {
                    it.copy(screen = NexCallScreen.PcLoginConfirm(qrId), navBackStack = it.navBackStack + it.screen, navigationDirection = NavigationDirection.Forward)
                } else {
                    it.copy(
                        screen = NexCallScreen.Settings,
                        navBackStack = emptyList(),
                        navigationDirection = NavigationDirection.Back,
                        selectedDestination = MainDestination.Settings,
                        message = result.exceptionOrNull()?.message ?: "二维码已失效"
                    )
                }
            }
        }
    }

    // Both success and failure return to Settings with a message.
    private fun confirmPcLogin(qrId: String) {
        viewModelScope.launch {
            val result = repository.pcQrConfirm(qrId)
            backToSettings(
                if (result.isSuccess) {
                    "已登录电脑版 VeltaNix"
                } else {
                    result.exceptionOrNull()?.message ?: "登录失败"
                }
            )
        }
    }

    // The cancel request runs in the background and its result is ignored. Navigation happens at
    // once and keeps any existing message.
    private fun cancelPcLogin(qrId: String) {
        viewModelScope.launch { repository.pcQrCancel(qrId) }
        backToSettings(null)
    }

    // Resets to the Settings root with no history; a null message leaves the current message in
    // place.
    private fun backToSettings(message: String? = null) {
        _uiState.update {
            it.copy(
                screen = NexCallScreen.Settings,
                navBackStack = emptyList(),
                navigationDirection = NavigationDirection.Back,
                selectedDestination = MainDestination.Settings,
                message = message ?: it.message,
            )
        }
    }

    // Starts an AI call for the group, or for the single selected contact. When logged out, it
    // sets a pending action and opens login, so completeAccountLogin calls this method again.
    private fun startAiCall() {
        val state = _uiState.value
        if (!state.isLoggedIn) {
            requireLoginForAiCall()
            return
        }
        // Group ids are resolved against callContacts and unknown ids are dropped; a group with no
        // known ids stops with a message.
        if (state.groupContactIds.isNotEmpty()) {
            val contacts =
                    state.groupContactIds.mapNotNull { id ->
                        state.callContacts.firstOrNull { contact -> contact.id == id }
                    }
            if (contacts.isEmpty()) {
                publish("群组里没有可呼叫号码")
                return
            }
            // The run id uses the current time in milliseconds and later becomes the group
            // record's id.
            groupCallRun =
                    GroupCallRun(
                            id = "group-${System.currentTimeMillis()}",
                            task = state.effectiveAiCallTask,
                            contacts = contacts
                    )
            // The queue is refilled from scratch, and every member gets the same task and script
            // selection.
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
                        openingDisclosure = state.preferences.openingDisclosure,
                        ownerTakeoverEnabled = true,
                        scriptSelection = state.effectiveScriptSelection
                )
        // The policy check runs before any state changes; a refused request only shows its reason.
        val decision = DomesticTelephonyPolicy.evaluate(request)
        if (!decision.allowed) {
            publish(decision.reason)
            return
        }
        // The previous call job is cancelled before the new call is requested.
        callJob?.cancel()
        _uiState.update { it.copy(isStartingCall = true, message = null) }
        viewModelScope.launch {
            runCatching { repository.startAiCall(request) }
                    .onSuccess { call ->
                        overlayCallActive = true
                        // overlayCallActive was set just before this, so the first snapshot from
                        // observeSession shows the overlay.
                        pushScreen(NexCallScreen.ActiveCall) {
                            it.copy(activeSession = call, isStartingCall = false)
                        }
                        // 静默拨打：启动时静音本端电话侧
                        if (_uiState.value.preferences.silentDial) {
                            silenceOwnerSide(true)
                        }
                        // Uses the default observation, which adds the record to the list and
                        // saves it when the call flow ends.
                        observeSession(call)
                    }
                    .onFailure { error ->
                        if (!handleAuthFailure(error)) {
                            // A non-auth failure clears the starting flag and shows the error, or
                            // a fallback text.
                            _uiState.update { state ->
                                state.copy(
                                        isStartingCall = false,
                                        message = error.message ?: "外呼启动失败"
                                )
                            }
                        }
                    }
        }
    }

    // Example: with contacts AB and ABC and a command that mentions ABC, both match and the longer
    // name ABC wins. Single-character names never match, and ties keep the first contact in list
    // order.
    private fun inferContactId(command: String, contacts: List<Contact>): String? {
        // A blank command matches nothing, so callers keep their current selection.
        if (command.isBlank()) return null
        // 取语音里被提到的联系人：含有 ≥2 字姓名的最长姓名优先
        return contacts
                .filter { c -> c.name.length >= 2 && command.contains(c.name) }
                .maxByOrNull { c -> c.name.length }
                ?.id
    }

    // Starts speech input into one of three text fields chosen by target.
    private fun startPushToTalk(target: PushToTalkTarget) {
        val recognizer = pushToTalkRecognizer
        // Needs both a recognizer and the availability flag set in init.
        if (recognizer == null || !_uiState.value.pushToTalkAvailable) {
            publish("本机暂不支持语音识别，请手动输入或选模板")
            return
        }
        // The field's text at the moment of pressing becomes the base for every result.
        pushToTalkBaseText = _uiState.value.textForPushToTalk(target)
        _uiState.update { it.copy(isListening = true) }
        // Each callback merges the latest recognized text into the same base, so a later callback
        // replaces the earlier result instead of appending to it. Only for the AI command does the
        // merged text also re-pick the contact.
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

    // Stops recognition and clears the listening flag; text already merged stays in the field.
    private fun stopPushToTalk() {
        pushToTalkRecognizer?.stop()
        _uiState.update { it.copy(isListening = false) }
    }

    // Returns the current text of the field the target points to.
    private fun NexCallUiState.textForPushToTalk(target: PushToTalkTarget): String =
            when (target) {
                PushToTalkTarget.AiCommand -> aiCommand
                PushToTalkTarget.TemplateContent -> templateEditorContent
                PushToTalkTarget.ThreadComposer -> threadComposer
            }

    // Examples: a base ending in a space plus hello gives the base followed by hello; a base abc
    // gives abc hello; a blank base gives hello; a blank result leaves the base untouched.
    private fun appendSpeechText(base: String, speech: String): String {
        val cleaned = speech.trim()
        if (cleaned.isBlank()) return base
        val normalizedBase = base.trimEnd()
        if (normalizedBase.isBlank()) return cleaned
        return if (base.lastOrNull()?.isWhitespace() == true) base + cleaned else "$normalizedBase $cleaned"
    }

    // Falls back to a placeholder name when the account name is blank, and trims the instruction
    // before wrapping it in the greeting.
    private fun buildOpeningPreview(instruction: String, contactName: String): String {
        val accountName = _uiState.value.accountName.ifBlank { "机主" }
        return "您好，我是${accountName}的 AI 助手，想和${contactName}确认：${instruction.trim()}。" +
            "如有回复我会完整记录并转达。"
    }

    /** 通讯记录界面的“呼叫”：打开拟稿预览，不直接拨出。 */
    private fun requestThreadCall(contactName: String) {
        // A blank composer becomes a default request naming the contact.
        val instruction = _uiState.value.threadComposer.trim()
            .ifBlank { "请帮我联系$contactName。" }
        _uiState.update { it.copy(threadCallPreview = buildOpeningPreview(instruction, contactName)) }
    }

    /** 预览确认后才真正拨出：复用通用拨号链路，联系人按姓名解析。 */
    private fun confirmThreadCall(contactName: String) {
        val current = _uiState.value
        // Resolves the contact by exact name; with duplicate names the first one in the list is
        // used.
        val contact = current.contacts.firstOrNull { it.name == contactName }
        if (contact == null) {
            _uiState.update {
                it.copy(
                    message = "未找到联系人「$contactName」，请先在通讯录添加",
                    threadCallPreview = null
                )
            }
            return
        }
        // The instruction prefers the preview text, then the composer, then a default, each
        // trimmed.
        val instruction = current.threadCallPreview?.trim().orEmpty()
            .ifBlank { current.threadComposer.trim() }
            .ifBlank { "请帮我联系$contactName。" }
        _uiState.update {
            it.copy(
                selectedContactId = contact.id,
                aiCommand = instruction,
                threadComposer = "",
                threadCallPreview = null
            )
        }
        // Goes through the usual path of login check, policy check and call start, using the
        // contact and command set just above.
        startAiCall()
    }

    /** 群组级顺序呼叫：同一 AI 任务挨个呼出，每通单独结束。 */
    private fun callNextInGroup(task: String, scriptSelection: AiScriptSelection) {
        // Each step takes the next id, and an empty queue ends the run.
        val nextId = groupQueue.removeFirstOrNull()
        if (nextId == null) {
            finishGroupCall()
            return
        }
        val state = _uiState.value
        val contact = state.callContacts.firstOrNull { it.id == nextId }
        if (contact == null) {
            // An id that no longer resolves is skipped without a note, and the recursion moves on
            // to the next one.
            callNextInGroup(task, scriptSelection)
            return
        }
        val request = OutboundCallRequest(
            contact = contact,
            task = task,
            vendor = state.preferences.selectedVendor,
            openingDisclosure = state.preferences.openingDisclosure,
            ownerTakeoverEnabled = true,
            scriptSelection = scriptSelection
        )
        val decision = DomesticTelephonyPolicy.evaluate(request)
        if (!decision.allowed) {
            // A policy refusal is noted as the name plus the reason, and the next contact is tried
            // at once.
            groupCallRun?.skipped?.add("${contact.name}：${decision.reason}")
            callNextInGroup(task, scriptSelection)
            return
        }
        callJob?.cancel()
        _uiState.update {
            it.copy(
                selectedContactId = contact.id,
                isStartingCall = true,
                message = null
            )
        }
        viewModelScope.launch {
            runCatching { repository.startAiCall(request) }
                .onSuccess { session ->
                    overlayCallActive = true
                    pushScreen(
                        screen = NexCallScreen.ActiveCall,
                        transform = { it.copy(activeSession = session, isStartingCall = false) }
                    )
                    if (_uiState.value.preferences.silentDial) {
                        silenceOwnerSide(true)
                    }
                    // In a group, the record goes into the run instead of the list. onFinished
                    // receives null when the call ended without a final session, and the loop
                    // moves on either way.
                    observeSession(session, persistRecord = false) { record ->
                        if (record != null) groupCallRun?.records?.add(record)
                        callNextInGroup(task, scriptSelection)
                    }
                }
                .onFailure { error ->
                    if (!handleAuthFailure(error)) {
                        // A failed start is noted and the group continues. After an auth failure,
                        // no further call is started and the queue is left as it is.
                        groupCallRun?.skipped?.add(
                            "${contact.name}：${error.message ?: "外呼启动失败"}"
                        )
                        _uiState.update { s -> s.copy(isStartingCall = false, message = null) }
                        callNextInGroup(task, scriptSelection)
                    }
                }
        }
    }

    // Ends a group run. The run and queue are cleared before anything else, so a new group can
    // start right away.
    private fun finishGroupCall() {
        val run = groupCallRun
        groupCallRun = null
        groupQueue.clear()
        // With no finished calls, the message lists the skip reasons, or a default text when there
        // are none. The screen is not changed in this case.
        if (run == null || run.records.isEmpty()) {
            _uiState.update {
                it.copy(
                    aiCallImportedContacts = emptyList(),
                    groupContactIds = emptyList(),
                    activeSession = null,
                    isStartingCall = false,
                    message = run?.skipped?.joinToString("；").orEmpty()
                        .ifBlank { "群组通话未完成" }
                )
            }
            return
        }
        // Otherwise one combined record goes to the front of the list and is saved in the
        // background; save errors are ignored.
        val groupRecord = buildGroupRecord(run)
        _uiState.update {
            it.copy(
                screen = NexCallScreen.AiCall,
                navBackStack = emptyList(),
                selectedDestination = MainDestination.AiCall,
                navigationDirection = NavigationDirection.Replace,
                records = listOf(groupRecord) + it.records,
                selectedContactId = null,
                aiCallImportedContacts = emptyList(),
                groupContactIds = emptyList(),
                activeSession = null,
                isStartingCall = false,
                message = "群组通话已完成并生成一条对话记录"
            )
        }
        viewModelScope.launch {
            runCatching { repository.persistRecord(groupRecord) }
        }
    }

    // Merges a group run's records into one record.
    private fun buildGroupRecord(run: GroupCallRun): CallRecord {
        // Example: two calls with summaries s1 and s2 and one skip give the summary
        // name1：s1；name2：s2；skip reason.
        val groupSummary = run.records.joinToString("；") { "${it.contactName}：${it.summary}" }
        val skippedText = run.skipped.joinToString("；").takeIf { it.isNotBlank() }
        val summary = listOfNotNull(
            groupSummary.takeIf { it.isNotBlank() },
            skippedText,
        ).joinToString("；")
        // Each call gets a System header line before its own lines. Every line id is prefixed with
        // the call's record id so that ids stay unique across calls.
        val transcript = run.records.flatMap { record ->
            listOf(
                TranscriptLine(
                    id = "${record.id}-group-title",
                    speaker = Speaker.System,
                    text = "外呼 ${record.contactName}（${record.phone}）",
                    timeLabel = record.durationLabel,
                ),
            ) + record.transcript.map { it.copy(id = "${record.id}-${it.id}") }
        }
        // Durations are summed in seconds: 01:30 and 02:45 make 255 s, shown as 04:15.
        val totalSeconds = run.records.sumOf { record -> record.durationLabel.clockToSeconds() }
        return CallRecord(
            id = run.id,
            contactName = "AI 群组",
            phone = run.contacts.joinToString("、") { it.phone },
            summary = summary.ifBlank { "群组外呼已完成" },
            durationLabel = totalSeconds.toClock(),
            timeLabel = "刚刚",
            tags = listOf("群组", "${run.contacts.size}人"),
            task = run.task,
            transcript = transcript,
            participants = run.contacts,
        )
    }
    /** 通话浮窗（vivo 路径）：通话中首帧显示、之后每帧刷新；session 为 null 时收起。 */
    private fun syncCallOverlay(session: AiCallSession?) {
        val state = _uiState.value
        // Three outcomes: hide and reset when there is no session or the call is not active,
        // update when already shown, otherwise show for the first snapshot.
        when {
            // Hiding is requested only if the overlay was shown; both flags end false.
            session == null || !overlayCallActive -> {
                if (overlayShown) repository.hideCallOverlay()
                overlayShown = false
                overlayCallActive = false
            }
            // Speaker, mute and takeover are read from the current state, so the overlay buttons
            // reflect the latest toggles.
            overlayShown -> repository.updateCallOverlay(session, state.isSpeakerOn, state.isMuted, state.isTakeover)
            else -> {
                repository.showCallOverlay(session, state.isSpeakerOn, state.isMuted, state.isTakeover, overlayActions)
                overlayShown = true
            }
        }
    }

    // Follows a call's snapshots until its flow completes, then turns the last snapshot into a
    // record.
    private fun observeSession(
        session: AiCallSession,
        persistRecord: Boolean = true,
        onFinished: (CallRecord?) -> Unit = {},
    ) {
        // Stored in callJob, so any later callJob?.cancel() stops this collector. Cancellation
        // ends the coroutine, so the record step after the collect loop does not run for that
        // call.
        callJob = viewModelScope.launch {
            repository.observeCall(session)
                .catch { error ->
                    val message = error.message ?: "通话监听失败"
                    // A flow error clears activeSession, so the record step below finds nothing
                    // and onFinished receives null.
                    _uiState.update { state ->
                        state.copy(
                            activeSession = null,
                            message = message,
                        )
                    }
                }
                .collect { snapshot ->
                    _uiState.update { state ->
                        state.copy(
                            activeSession = snapshot,
                        )
                    }
                    // The overlay sync runs after the state update, so it reads speaker and mute
                    // values next to this snapshot.
                    syncCallOverlay(snapshot)
                }
            // The flow has completed, and the overlay comes down before the record is built.
            syncCallOverlay(null)
            // Once the call flow completes, turn the last active session into a record.
            var finishedRecord: CallRecord? = null
            // The last stored snapshot becomes the record. A group call passes persistRecord
            // false, so no list entry and no message are added here, but the screen still returns
            // to AiCall.
            _uiState.value.activeSession?.let { finishedSession ->
                val record = repository.recordFromSession(finishedSession)
                finishedRecord = record
                _uiState.update { state ->
                    state.copy(
                        screen = NexCallScreen.AiCall,
                        navBackStack = emptyList(),
                        activeSession = null,
                        records = if (persistRecord) listOf(record) + state.records else state.records,
                        navigationDirection = NavigationDirection.Replace,
                        selectedDestination = MainDestination.AiCall,
                        message = when {
                            persistRecord && finishedSession.summary != null -> "通话已结束并生成摘要"
                            persistRecord -> "通话已结束"
                            else -> null
                        },
                    )
                }
                // Persistence errors are ignored, and the record stays in the local list.
                if (persistRecord) {
                    runCatching { repository.persistRecord(record) }
                }
            }
            // Called whether or not a record was built.
            onFinished(finishedRecord)
        }
    }
    // Switches a live AI call to the owner, or hands a held call back to the AI.
    private fun takeOver() {
        val session = _uiState.value.activeSession
        if (session == null) {
            publish("当前没有进行中的通话")
            return
        }
        // When the owner already holds the call, or the call is a manual one, the request goes the
        // other way and hands the call to the AI.
        if (_uiState.value.isTakeover) {
            takeOverManualWithAi(session)
            return
        }
        if (session.isManual) {
            takeOverManualWithAi(session)
            return
        }
        // A session that cannot be taken over only gets a message.
        if (!session.canTakeOver) {
            publish("当前厂商通道不支持实时接管")
            return
        }

        // The observation job is cancelled and isTakeover is set before the request; a non-auth
        // failure turns it back off.
        callJob?.cancel()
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
                        message = "本人已接管，AI 退为辅助",
                    )
                }
            }.onFailure { error ->
                if (!handleAuthFailure(error)) {
                    _uiState.update {
                        it.copy(
                            isTakeover = false,
                            message = error.message ?: "接管失败",
                        )
                    }
                }
            }
        }
    }

    // ── 本机测试通话 ──────────────────────────────────────────────────

    private fun takeOverManualWithAi(session: AiCallSession) {
        // 停掉本机通话的计时器，改由 AI 会话接管。
        callJob?.cancel()
        publish("正在转 AI 接管…")
        // On success a new observeSession job follows the returned session with the default record
        // handling, and isTakeover is cleared.
        viewModelScope.launch {
            runCatching { repository.takeOverWithAi(session) }
                .onSuccess { updated ->
                    _uiState.update { it.copy(activeSession = updated, isTakeover = false) }
                    observeSession(updated)
                }
                .onFailure { error ->
                    if (!handleAuthFailure(error)) {
                        publish(error.message ?: "转 AI 接管失败（本机通道可能不支持现网注入）")
                    }
                }
        }
    }

    // Places a phone call outside the AI flow and tracks it with a local timer.
    private fun startManualCall(numberOverride: String? = null) {
        val state = _uiState.value
        // An explicit number wins over the dialer text.
        val number = numberOverride ?: state.dialNumber
        if (number.isBlank()) {
            publish("请先输入号码")
            return
        }
        // 按纯数字比对，匹配通讯录中已有的联系人。
        val digits = number.filter { it.isDigit() }
        // Example: a typed 123-456 matches a contact stored as 123456, because both reduce to the
        // digits 123456. Without a match, a placeholder contact with id manual is used, named
        // after the number.
        val contact = state.contacts.firstOrNull { it.phone.filter { ch -> ch.isDigit() } == digits }
            ?: Contact(
                id = "manual",
                phone = number,
                name = number,
                role = "亲自拨打",
                note = "",
            )
        // A local session whose id is built from the number. isManual routes it through the manual
        // branches of goBack, takeOver and endCall.
        val session = AiCallSession(
            id = "manual-$number",
            contact = contact,
            task = "",
            vendor = state.preferences.selectedVendor,
            status = CallStatus.InProgress,
            elapsedSeconds = 0,
            transcript = emptyList(),
            isManual = true,
        )

        // 先停止上一通通话的计时器，再交给本机拨号。
        callJob?.cancel()

        // Marks the call active for the overlay logic, as the AI paths do.
        overlayCallActive = true
        // 切到通话屏并显示当前会话。
        pushScreen(
            screen = NexCallScreen.ActiveCall,
            transform = { current -> current.copy(dialNumber = "", activeSession = session) },
        )
        // 交给仓库执行本机拨号，失败时提示。
        viewModelScope.launch {
            // A dial failure only shows a message; the call screen and the timer stay.
            runCatching { repository.placeManualDial(number) }
                .onFailure { error ->
                    publish(error.message ?: "拨号失败，请检查号码或通话权限")
                }
        }
        // 本机拨号没有后端通话 id，仅以本地秒表计时。
        callJob = viewModelScope.launch {
            // Counts whole seconds locally; the loop ends only when callJob is cancelled.
            var sec = 0
            while (true) {
                // The counter starts when this job launches, not when the call connects. After
                // three ticks, elapsedSeconds is 3.
                delay(1000)
                sec++
                _uiState.update {
                    val active = it.activeSession
                    // Once the active session is gone or is not manual, the updates leave the
                    // state unchanged, but the loop runs on until it is cancelled.
                    if (active != null && active.isManual) {
                        it.copy(activeSession = active.copy(elapsedSeconds = sec))
                    } else it
                }
            }
        }
    }

    // Ends the current call, manual or AI.
    private fun endCall() {
        val session = _uiState.value.activeSession ?: run {
            publish("当前没有可结束的通话")
            return
        }
        // Stops observation or the timer, hides the overlay and undoes the silent-dial silencing
        // before branching.
        callJob?.cancel()
        syncCallOverlay(null)
        silenceOwnerSide(false)

        // A manual call ends locally at once. The repository is told in the background, and its
        // errors are ignored.
        if (session.isManual) {
            viewModelScope.launch {
                // 通知后端结束手动拨号，失败时忽略
                runCatching { repository.endManualDial() }
            }
            // 手动拨号挂断不调 endCall、不写入通话记录，仅回到拨号盘。
            _uiState.update {
                it.copy(
                    screen = NexCallScreen.Dialer,
                    navBackStack = emptyList(),
                    navigationDirection = NavigationDirection.Replace,
                    selectedDestination = MainDestination.Dialer,
                    activeSession = null,
                    message = "通话已结束"
                )
            }
            return
        }

        // An AI call waits for the repository. On success, the ended session becomes a record
        // shown first and saved in the background; on a non-auth failure only a message appears
        // and the call screen stays.
        viewModelScope.launch {
            runCatching { repository.endCall(session) }
                .onSuccess { endedSession ->
                    val record = repository.recordFromSession(endedSession)

                    _uiState.update { current ->
                        current.copy(
                            screen = NexCallScreen.AiCall,
                            navBackStack = emptyList(),
                            navigationDirection = NavigationDirection.Replace,
                            selectedDestination = MainDestination.AiCall,
                            records = listOf(record) + current.records,
                            activeSession = null,
                            isTakeover = false,
                            message = "通话已结束"
                        )
                    }

                    // 保存记录失败时忽略
                    runCatching {
                        repository.persistRecord(record)
                    }
                }
                .onFailure { error ->
                    if (!handleAuthFailure(error)) {
                        _uiState.update {
                            it.copy(
                                message = error.message ?: "结束通话失败"
                            )
                        }
                    }
                }
        }
    }

    // Sends extra owner text into the live call through the repository.
    private fun sendCommand() {
        val current = _uiState.value
        val text = current.commandText.trim()
        // Blank commands are ignored without a message.
        if (text.isEmpty()) return
        val session = current.activeSession
        if (session == null) {
            publish("当前没有进行中的通话")
            return
        }
        // The input is cleared before the request, and a failure does not put the text back.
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

    // Shows a message by replacing the single message field, so a newer message overwrites an
    // older one.
    private fun publish(message: String) {
        _uiState.update { it.copy(message = message) }
    }

    // The controller gets the new value before the state flips, and the next toggle reads that
    // state.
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

    // Silences the call audio and mutes the microphone on this side together.
    private fun silenceOwnerSide(on: Boolean) {
        callAudioController.setCallSilenced(on)
        callAudioController.setMicrophoneMuted(on)
    }

    // Saves the edited backend URLs after validation.
    private fun saveBackendEndpoint() {
        val state = _uiState.value
        val config = BackendEndpointConfig(httpBaseUrl = state.backendHttpBaseUrl, wsBaseUrl = state.backendWsBaseUrl)
        // On a validation error the error is shown and nothing is stored.
        config.validationError()?.let { message ->
            publish(message)
            return
        }
        // The normalized config is stored and written back into the edit fields, so the fields
        // show exactly what was saved.
        val saved = config.normalized()
        backendEndpointStore.save(saved)
        _uiState.update {
            it.copy(
                backendHttpBaseUrl = saved.httpBaseUrl,
                backendWsBaseUrl = saved.wsBaseUrl,
                savedBackendHttpBaseUrl = saved.httpBaseUrl,
                savedBackendWsBaseUrl = saved.wsBaseUrl,
                message = "后端地址已保存"
            )
        }
    }

    // Stores the default config without validation and overwrites any unsaved edits.
    private fun resetBackendEndpoint() {
        val config = BackendEndpointConfig.Default
        backendEndpointStore.save(config)
        _uiState.update {
            it.copy(
                backendHttpBaseUrl = config.httpBaseUrl,
                backendWsBaseUrl = config.wsBaseUrl,
                savedBackendHttpBaseUrl = config.httpBaseUrl,
                savedBackendWsBaseUrl = config.wsBaseUrl,
                message = "已恢复模拟器默认地址"
            )
        }
    }

    // Opens the login screen from a direct request. Pending actions are cleared, the username is
    // prefilled from the account and the password is emptied.
    private fun openAuth(mode: AuthMode) {
        clearPostLoginActions()
        pushScreen(NexCallScreen.Login) {
            it.copy(
                authMode = mode,
                authStatus = null,
                loginUsername = it.accountLoginName,
                loginPassword = ""
            )
        }
    }

    // Leaves login for the root of the selected tab and drops any pending action. The back stack
    // is kept as it is.
    private fun closeAuth() {
        clearPostLoginActions()
        val target = screenFromDestination(_uiState.value.selectedDestination)
        replaceScreen(target, direction = NavigationDirection.Back) {
            it.copy(
                authMode = null,
                authStatus = null
            )
        }
    }

    // Each requireLogin helper clears the other pending flags, sets its own and opens login with a
    // prompt; completeAccountLogin resumes that action.
    private fun requireLoginForAiCall() {
        clearPostLoginActions()
        startAiCallAfterLogin = true
        pushLoginPrompt("请先登录后使用 AI 通话")
    }

    private fun requireLoginForTemplatePicker() {
        clearPostLoginActions()
        openTemplatePickerAfterLogin = true
        pushLoginPrompt("请先登录后使用话术模板")
    }

    private fun requireLoginForScriptTemplates() {
        clearPostLoginActions()
        openScriptTemplatesAfterLogin = true
        pushLoginPrompt("请先登录后管理话术模板")
    }

    // Prefers a username already typed, else the account name, and clears the password even when
    // login is already on top.
    private fun pushLoginPrompt(status: String) {
        pushScreen(NexCallScreen.Login) {
            it.copy(
                authMode = AuthMode.Login,
                authStatus = status,
                loginUsername = it.loginUsername.ifBlank { it.accountLoginName },
                loginPassword = ""
            )
        }
    }

    private fun clearPostLoginActions() {
        startAiCallAfterLogin = false
        openTemplatePickerAfterLogin = false
        openScriptTemplatesAfterLogin = false
    }

    // Validates the login form, then sends the credentials and device data to the auth endpoint.
    private fun submitLogin() {
        val state = _uiState.value
        val tenantCode = state.loginTenantCode.trim()
        val username = state.loginUsername.trim()
        val password = state.loginPassword.trim()
        // Fields are checked in the order tenant code (enterprise form only), username, password.
        // The first gap is shown and nothing is sent.
        if (state.showEnterpriseLogin && tenantCode.isBlank()) {
            _uiState.update { it.copy(authStatus = "请输入企业编码") }
            return
        }
        if (username.isBlank()) {
            _uiState.update { it.copy(authStatus = "请输入账号") }
            return
        }
        if (password.isBlank()) {
            _uiState.update { it.copy(authStatus = "请输入密码") }
            return
        }

        // The progress status stays until handleAuthResponse or the failure branch replaces it.
        _uiState.update { it.copy(authStatus = "登录中…") }
        viewModelScope.launch {
            runCatching {
                // The tenant code is sent only when filled, and the device id and name fall back
                // to fixed values when there is no token store.
                val body = buildMap<String, String> {
                    if (tenantCode.isNotBlank()) put("tenantCode", tenantCode)
                    put("username", username)
                    put("password", password)
                    put("platform", "android")
                    put("deviceId", authTokenStore?.deviceId() ?: "android")
                    put("deviceName", authTokenStore?.deviceName() ?: "Android")
                }
                // Network and HTTP errors land in onFailure, while a successful body is parsed by
                // handleAuthResponse.
                authPost(body)
            }.onSuccess { rawBody ->
                handleAuthResponse(rawBody, successMessage = "登录成功")
            }.onFailure { throwable ->
                _uiState.update { it.copy(authStatus = "登录失败：${throwable.readableMessage()}") }
            }
        }
    }

    // Parses the login body and either completes the login or shows why it failed.
    private fun handleAuthResponse(rawBody: String, successMessage: String) {
        // A body that cannot be parsed gives a null response and the generic parse-failure status.
        val response = runCatching {
            authJson.decodeFromString(VeltanixLoginResponseDto.serializer(), rawBody)
        }.getOrNull()
        val data = response?.data
        // Success needs ok true, data present and a non-blank token.
        if (response?.ok == true && data != null && !data.authToken.isNullOrBlank()) {
            // The login name falls back to accountId, and the other fields are trimmed.
            val accountLoginName = data.loginName.ifBlank { data.accountId }
            val contactName = data.contactName.trim()
            val contactPhone = data.contactPhone.trim()
            val companyName = data.customerName.trim()
            authTokenStore?.save(
                data.authToken,
                accountLoginName,
                contactName,
                contactPhone,
                companyName
            )
            completeAccountLogin(accountLoginName, contactName, contactPhone, companyName, successMessage)
            return
        }
        // A non-blank error from the server is shown, otherwise the parse-failure status.
        _uiState.update {
            it.copy(
                authStatus = response?.error?.takeIf(String::isNotBlank) ?: "解析响应失败"
            )
        }
    }

    // Applies a successful login to the state and resumes the action that asked for login.
    private fun completeAccountLogin(
        accountLoginName: String,
        contactName: String,
        contactPhone: String,
        companyName: String,
        message: String
    ) {
        // The flags are read before clearPostLoginActions, so the pending action still decides the
        // navigation.
        val openCall = startAiCallAfterLogin
        val openPicker = openTemplatePickerAfterLogin
        val openManager = openScriptTemplatesAfterLogin
        clearPostLoginActions()
        _uiState.update {
            // Priority is AI call, then template picker, then template manager, else Settings, and
            // the first two select the AiCall tab. Example: a user who tapped start while logged
            // out lands on AiCall, and startAiCall runs again below.
            it.copy(
                screen = when {
                    openCall -> NexCallScreen.AiCall
                    openPicker -> NexCallScreen.TemplatePicker
                    openManager -> NexCallScreen.ScriptTemplates
                    else -> NexCallScreen.Settings
                },
                navBackStack = emptyList(),
                navigationDirection = NavigationDirection.Replace,
                selectedDestination = if (openCall || openPicker) MainDestination.AiCall else MainDestination.Settings,
                isLoggedIn = true,
                authStatus = null,
                accountName = contactName,
                accountContactPhone = contactPhone,
                accountCompanyName = companyName,
                accountLoginName = accountLoginName,
                accountAvatarPath = authTokenStore?.avatarPath(),
                loginUsername = accountLoginName,
                message = message,
                scriptTemplatesLoading = openManager || it.scriptTemplatesLoading,
            )
        }
        // The refresh starts before the action resumes but runs concurrently. startAiCall reads
        // the state set just above, in which isLoggedIn is true.
        refreshFromBackend("login")
        when {
            openCall -> startAiCall()
            openPicker -> {
                // The picker reloads script templates only when none are cached. The manager path
                // always asks.
                if (_uiState.value.scriptTemplates.isEmpty()) {
                    loadScriptTemplates()
                }
            }
            openManager -> loadScriptTemplates()
        }
    }

    // Logs out at the user's request. It clears the pending actions, the call job and the token
    // store, then resets the account fields.
    private fun logoutAccount() {
        clearPostLoginActions()
        callJob?.cancel()
        authTokenStore?.clear()
        _uiState.update {
            val destination = publicDestinationOrSettings(it.selectedDestination)
            // loginUsername keeps the old login name for the next login, and the avatar path is
            // cleared in the state.
            it.copy(
                screen = screenFromDestination(destination),
                navBackStack = emptyList(),
                navigationDirection = NavigationDirection.Replace,
                selectedDestination = destination,
                isLoggedIn = false,
                authStatus = null,
                accountName = "",
                accountContactPhone = "",
                accountCompanyName = "",
                accountLoginName = "",
                accountAvatarPath = null,
                loginUsername = it.accountLoginName,
                message = "已退出登录",
            )
        }
    }

    // Sends the login body through the injected authPoster, so tests can replace the HTTP call.
    private suspend fun authPost(bodyMap: Map<String, String>): String {
        return authPoster("https://www.backend.example/api/login", bodyMap)
    }

    // Saves the template editor's content locally and on the repository, then returns to the
    // screen that opened the editor.
    private fun saveTemplate() {
        val state = _uiState.value
        // Acts only while the template editor is the current screen.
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
                // Example: a 12-character text with no keyword gives its first 8 characters as the
                // title, and a 5-character one gives the fixed default title.
                text.length >= 8 -> text.take(8)
                else -> "通话模板"
            }
        }
        // Blank content is replaced by a default instruction.
        val content = state.templateEditorContent.trim().ifBlank { "打给联系人，说明需要沟通的事项。" }
        val updated = state.templates.toMutableList()
        val now = System.currentTimeMillis()
        // New templates get custom- plus the current time in milliseconds and go to the top. An
        // edit replaces the entry in place and updates its time.
        val templateId = id ?: "custom-$now"
        if (id != null) {
            val index = updated.indexOfFirst { it.id == id }
            if (index >= 0) updated[index] = updated[index].copy(title = title, content = content, updatedAtMillis = now)
        } else {
            updated.add(0, Template(id = templateId, title = title, content = content, updatedAtMillis = now))
        }
        // Returns to the picker or the manager, pops one back-stack entry and clears the editor
        // fields.
        _uiState.update {
            it.copy(
                screen = if (editor.returnToPicker) NexCallScreen.TemplatePicker else NexCallScreen.TemplateManager,
                navBackStack = it.navBackStack.dropLast(1),
                navigationDirection = NavigationDirection.Back,
                templates = updated,
                templateEditorName = "",
                templateEditorContent = "",
                message = if (id == null) "模板已创建" else "模板已更新"
            )
        }
        // The repository save runs after the local update, and its errors are ignored.
        viewModelScope.launch {
            runCatching { repository.upsertTemplate(templateId, title, content) }
        }
    }

    // Removes the template locally first, then on the repository, ignoring errors. The message
    // appears even when no template had that id.
    private fun deleteTemplate(templateId: String) {
        _uiState.update {
            val templates = it.templates.filterNot { template -> template.id == templateId }
            it.copy(
                templates = templates,
                message = "模板已删除"
            )
        }
        viewModelScope.launch {
            runCatching { repository.removeTemplate(templateId) }
        }
    }

    // The first four fields must be non-blank, and the account phone is not checked. Only the
    // local state changes.
    private fun saveWecomAuth() {
        val state = _uiState.value
        if (state.wecomCorpId.isBlank() || state.wecomContactSecret.isBlank() || state.wecomAgentId.isBlank() || state.wecomMemberUserId.isBlank()) {
            publish("请完整填写企微授权信息"); return
        }
        _uiState.update {
            it.copy(
                message = "企微授权信息已保存",
                isWecomAuthorized = true
            )
        }
    }

    // Clears the four fields and the authorized flag, and keeps the phone field.
    private fun unbindWecomAuth() {
        _uiState.update {
            it.copy(
                message = "企微已解绑",
                wecomCorpId = "",
                wecomContactSecret = "",
                wecomAgentId = "",
                wecomMemberUserId = "",
                isWecomAuthorized = false
            )
        }
    }

    // Opens the template manager after a login check and always starts a sync.
    private fun openScriptTemplates() {
        if (!_uiState.value.isLoggedIn) {
            requireLoginForScriptTemplates()
            return
        }
        // Loading is set on push, and loadScriptTemplates resets it to false when it finishes.
        pushScreen(NexCallScreen.ScriptTemplates) {
            it.copy(scriptTemplatesLoading = true)
        }
        loadScriptTemplates()
    }

    // The picker reuses cached templates and syncs only when none are loaded.
    private fun openAiScriptPicker() {
        if (_uiState.value.isLoggedIn.not()) {
            requireLoginForTemplatePicker()
            return
        }
        pushScreen(NexCallScreen.TemplatePicker)
        if (_uiState.value.scriptTemplates.isEmpty()) {
            loadScriptTemplates()
        }
    }

    // Sets the refreshing flag; the sync then clears it and shows a success or failure message.
    private fun refreshScriptTemplates() {
        _uiState.update { it.copy(scriptTemplatesRefreshing = true) }
        loadScriptTemplates(refreshingAfterSync = false, successMessage = "话术模板已刷新")
    }

    // Looks up the scenario among the loaded templates. If it is absent, the name shows the
    // scenario id and the version id stays empty. The custom command is cleared.
    private fun selectEnterpriseScript(scenarioId: String) {
        replaceScreen(NexCallScreen.AiCall, MainDestination.AiCall, direction = NavigationDirection.Back) {
            val selected = it.scriptTemplates.firstOrNull { item -> item.scenarioId == scenarioId }
            it.copy(
                aiCommand = "",
                selectedScriptMode = AiScriptMode.Enterprise,
                selectedEnterpriseScriptScenarioId = scenarioId,
                selectedEnterpriseScriptName = selected?.name ?: scenarioId,
                selectedEnterpriseScriptVersionId = selected?.scriptVersionId.orEmpty()
            )
        }
    }

    // Switching back to custom mode clears every enterprise field and the command.
    private fun clearSelectedScript() {
        _uiState.update {
            it.copy(
                aiCommand = "",
                selectedScriptMode = AiScriptMode.Custom,
                selectedEnterpriseScriptScenarioId = null,
                selectedEnterpriseScriptName = "",
                selectedEnterpriseScriptVersionId = ""
            )
        }
    }

    // The flags are the loading and refreshing states applied once the sync has finished.
    private fun loadScriptTemplates(
        loadingAfterSync: Boolean = false,
        refreshingAfterSync: Boolean = false,
        successMessage: String? = null
    ) {
        // A failed sync keeps the old list. Either way, the two flags are set to the given values,
        // which default to false.
        viewModelScope.launch {
            val templates = runCatching { repository.syncScriptTemplates() }.getOrNull()
            _uiState.update { state ->
                if (templates == null) {
                    state.copy(
                        scriptTemplatesLoading = loadingAfterSync,
                        scriptTemplatesRefreshing = refreshingAfterSync,
                        message = "话术模板同步失败，请稍后重试"
                    )
                } else {
                    state.copy(
                        scriptTemplatesLoading = loadingAfterSync,
                        scriptTemplatesRefreshing = refreshingAfterSync,
                        message = successMessage,
                        scriptTemplates = templates.sortedByDescending {
                            // Sort order is enterprise, then personal, then the rest.
                            // sortedByDescending is stable, so the server order is kept within
                            // each group.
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

    // Changes one option in the section with the given title, then saves all sections.
    private fun togglePreference(title: String, optionIndex: Int) {
        _uiState.update { state ->
            val sections = state.preferenceSections.toMutableList()
            val sectionIndex = sections.indexOfFirst { it.title == title }
            // An unknown title or an index past the end leaves the state unchanged, though the
            // unchanged sections are still saved below.
            if (sectionIndex < 0 || optionIndex >= sections[sectionIndex].options.size) {
                return@update state
            }
            val targetSection = sections[sectionIndex]
            // These two sections allow several options at once; the others are single choice.
            val multiSelect = title == "接管规则" || title == "隐私安全"
            // Example: in a multi-select section, index 1 flips only that option; in a
            // single-select section, index 1 becomes the only selected option.
            sections[sectionIndex] = targetSection.copy(
                options = targetSection.options.mapIndexed { index, option ->
                    when {
                        multiSelect && index == optionIndex -> option.copy(isSelected = !option.isSelected)
                        !multiSelect -> option.copy(isSelected = index == optionIndex)
                        else -> option
                    }
                }
            )
            state.copy(preferenceSections = sections)
        }
        // The save reads the state after this update.
        persistPreferenceSections()
    }

    // Turns pasted text into a temporary number group for the AI call.
    private fun importNumbers() {
        // NumberExtractor decides what counts as a mobile number; if none is found, the dialog
        // closes with a message.
        val numbers = NumberExtractor.extractDomesticMobiles(_uiState.value.importText)
        if (numbers.isEmpty()) {
            _uiState.update {
                it.copy(
                    showImportDialog = false,
                    importText = "",
                    message = "未识别到有效的大陆手机号"
                )
            }
            return
        }
        // Each number becomes a temporary contact with id ai-import- plus the number. Such ids do
        // not start with import-, so withoutLegacyImportedContacts keeps them.
        val contacts = numbers.map { number ->
            Contact(
                id = "ai-import-$number",
                name = number,
                phone = number,
                role = "号码组",
                note = "AI 通话临时号码"
            )
        }
        // The imported contacts replace the AI call's number group and the back stack. A command the
        // user already typed is kept; the generated one fills in only when it is blank.
        _uiState.update { state ->
            state.copy(
                screen = NexCallScreen.AiCall,
                navBackStack = emptyList(),
                navigationDirection = NavigationDirection.Replace,
                selectedDestination = MainDestination.AiCall,
                selectedContactId = contacts.firstOrNull()?.id,
                groupContactIds = contacts.map { it.id },
                aiCallImportedContacts = contacts,
                showImportDialog = false,
                importText = "",
                aiCommand = state.aiCommand.ifBlank {
                    "请依次打给${contacts.joinToString("、") { it.name }}，向每位说明事项并完整记录各自的回复与结果。"
                },
                message = "已添加 ${contacts.size} 个号码到 AI 通话号码组"
            )
        }
    }

    // Opens the template editor, either for an existing template or with initial text.
    private fun openTemplateEditor(
        templateId: String? = null,
        initialTitle: String? = null,
        initialContent: String? = null,
        fromTemplatePicker: Boolean = false
    ) {
        // An id found in the list loads that template. An unknown or null id falls back to the
        // given title and content, and the screen's id is then null, so saving creates a new
        // template.
        val template = templateId?.let { id ->
            _uiState.value.templates.firstOrNull { it.id == id }
        }
        pushScreen(
            NexCallScreen.TemplateEditor(
                id = template?.id,
                returnToPicker = fromTemplatePicker
            )
        ) {
            it.copy(
                templateEditorName = template?.title ?: initialTitle.orEmpty(),
                templateEditorContent = template?.content ?: initialContent.orEmpty()
            )
        }
    }

    // Opens the contact editor: empty for a new contact, or filled from an existing one.
    private fun openContactEditor(contactId: String? = null) {
        if (contactId == null) {
            pushScreen(NexCallScreen.ContactEditor) {
                it.withContactEditorFields()
            }
            return
        }
        val contact = _uiState.value.contacts.firstOrNull { it.id == contactId }
        // A missing contact shows a message and does not open the editor.
        if (contact == null) {
            publish("联系人不存在")
            return
        }
        pushScreen(NexCallScreen.ContactEditor) {
            it.withContactEditorFields(contact)
        }
    }

    // Empty editor fields for a new contact, or the given contact's values when editing one.
    private fun NexCallUiState.withContactEditorFields(
        contact: Contact? = null,
    ): NexCallUiState = copy(
        editorName = contact?.name.orEmpty(),
        editorPhone = contact?.phone.orEmpty(),
        editorRole = contact?.role.orEmpty(),
        editorNote = contact?.note.orEmpty(),
        editingContactId = contact?.id,
        isSavingContact = false,
    )

    // Saves a new or edited contact through the repository and then leaves the editor.
    private fun saveContact(
        name: String,
        phone: String,
        role: String,
        note: String,
    ) {
        // Ignores repeated saves while one is in flight.
        if (_uiState.value.isSavingContact) return
        val contactName = name.ifBlank { "新联系人" }
        val current = _uiState.value
        val editingId = current.editingContactId
        val previous = editingId?.let { id ->
            current.contacts.firstOrNull { it.id == id }
        }
        // New contacts get a provisional id until the repository assigns one.
        val draft = Contact(
            id = previous?.id ?: "editor-$contactName",
            name = contactName,
            phone = phone.ifBlank { "未填写电话" },
            role = role.ifBlank { "联系人" },
            note = note,
        )
        // isSavingContact blocks further saves until either branch below resets it.
        _uiState.update {
            it.copy(
                isSavingContact = true,
                message = "正在保存联系人...",
            )
        }
        viewModelScope.launch {
            // On success the saved contact moves to the front, and the draft id and saved id are
            // removed from the rest, so neither a provisional entry nor the old copy remains.
            // Edits return to the contact's detail; new contacts return to the list and become the
            // selection.
            runCatching { repository.upsertContact(draft) }
                .onSuccess { saved ->
                    _uiState.update { state ->
                        state
                            .copy(
                                screen = if (editingId != null) NexCallScreen.ContactDetail(saved.id) else NexCallScreen.Contacts,
                                navBackStack = state.navBackStack.dropLast(1),
                                navigationDirection = NavigationDirection.Back,
                                contacts = listOf(saved) + state.contacts.filterNot { it.id == draft.id || it.id == saved.id },
                                selectedContactId = if (editingId == null) saved.id else state.selectedContactId,
                                editorName = "",
                                editorPhone = "",
                                editorRole = "",
                                editorNote = "",
                                editingContactId = null,
                                isSavingContact = false,
                                message = "联系人已保存",
                            )
                    }
                }
                .onFailure {
                    // An auth failure only resets the saving flag, so the logout message stays.
                    if (handleAuthFailure(it)) {
                        _uiState.update { state ->
                            state.copy(isSavingContact = false)
                        }
                    } else {
                        _uiState.update { state ->
                            state.copy(
                                isSavingContact = false,
                                message = "联系人保存失败：${it.readableMessage()}",
                            )
                        }
                    }
                }
        }
    }

    // The settings-reveal constants drive countSettingsTap: the number of taps needed and the
    // largest gap in milliseconds between them.
    private companion object {
        const val VELTANIX_LOGIN_URL = "https://www.vendor.example/api/login"
        const val VELTANIX_SESSION_URL = "https://www.vendor.example/api/session"
        const val SETTINGS_REVEAL_TAP_COUNT = 6
        const val SETTINGS_REVEAL_TAP_WINDOW_MILLIS = 3000L
    }
}

/**
 * Default preference sections. Their titles must match those used by togglePreference,
 * sectionsToJson and applyPreferencesJson. The second and fifth sections are the multi-select ones
 * in togglePreference, and only the fifth starts with two options selected.
 */
internal val defaultPreferenceSections = listOf(
    PreferenceSection("通话风格", listOf(PreferenceOption("商务礼貌", true) {}, PreferenceOption("亲切自然", false) {}, PreferenceOption("简洁直接", false) {})),
    PreferenceSection("接管规则", listOf(PreferenceOption("通讯录联系人可 AI 代接", true) {}, PreferenceOption("陌生号码先提醒机主", false) {}, PreferenceOption("仅手动选择时接管", false) {}, PreferenceOption("不在通讯录来电由 AI 代接", false) {}, PreferenceOption("所有来电手动选择", false) {}, PreferenceOption("陌生号码 AI 自动代接", false) {})),
    PreferenceSection("拨打规则", listOf(PreferenceOption("每次拨打前确认", true) {}, PreferenceOption("已选联系人直接拨打", false) {})),
    PreferenceSection("摘要与通知", listOf(PreferenceOption("自动生成通话摘要", true) {}, PreferenceOption("仅手动查看摘要", false) {})),
    PreferenceSection("隐私安全", listOf(PreferenceOption("不透露地址、行程和验证码", true) {}, PreferenceOption("涉及付款时必须确认", true) {}, PreferenceOption("敏感问题直接转机主", false) {}))
)

/**
 * One client shared by both auth requests, created on first use, with 10-second connect and read
 * timeouts.
 */
private val defaultAuthClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}

/**
 * ignoreUnknownKeys lets the response DTOs skip extra fields that the server adds.
 */
internal val authJson = Json { ignoreUnknownKeys = true }

/**
 * Drops contacts whose id starts with import-; the ids made by importNumbers start with ai-import-
 * and are kept.
 */
internal fun List<Contact>.withoutLegacyImportedContacts(): List<Contact> =
    filterNot { contact -> contact.id.startsWith("import-") }

/**
 * Parses mm:ss. 02:05 gives 125, and any text without exactly one colon, such as 1:02:03, gives 0.
 * An unparsable part counts as 0, so ab:10 gives 10.
 */
internal fun String.clockToSeconds(): Int {
    val parts = split(":")
    if (parts.size != 2) return 0
    return (parts[0].toIntOrNull() ?: 0) * 60 + (parts[1].toIntOrNull() ?: 0)
}

/**
 * Example: 125 gives 02:05 and 3725 gives 62:05, because minutes are not carried into hours.
 */
internal fun Int.toClock(): String = "%02d:%02d".format(this / 60, this % 60)

/**
 * Copies the four template fields one to one.
 */
internal fun TemplateItem.toUiTemplate(): Template = Template(id = id, title = title, content = content, updatedAtMillis = updatedAtMillis)

/**
 * 取出指定标题分区中已选中选项的标签;找不到分区时返回空列表。
 */
private fun selectedLabels(sections: List<PreferenceSection>, title: String): List<String> =
    sections.firstOrNull { it.title == title }
        ?.options
        .orEmpty()
        .filter { it.isSelected }
        .map { it.label }

/**
 * Builds the preference body. call_style is the first selected label of the style section or an
 * empty string, the four rule arrays list the selected labels in option order, and the four flags
 * come from prefs. A missing section gives an empty string or an empty array.
 */
fun sectionsToJson(
    sections: List<PreferenceSection>,
    prefs: CallPreferences,
): String {
    val payload = buildJsonObject {
        put("call_style", selectedLabels(sections, "通话风格").firstOrNull().orEmpty())
        putJsonArray("handover_rules") {
            selectedLabels(sections, "接管规则").forEach { add(it) }
        }
        putJsonArray("dial_rules") {
            selectedLabels(sections, "拨打规则").forEach { add(it) }
        }
        putJsonArray("summary_rules") {
            selectedLabels(sections, "摘要与通知").forEach { add(it) }
        }
        putJsonArray("privacy_rules") {
            selectedLabels(sections, "隐私安全").forEach { add(it) }
        }
        put("opening_disclosure", prefs.openingDisclosure)
        put("auto_summary", prefs.autoSummary)
        put("privacy_guard", prefs.privacyGuard)
        put("silent_dial", prefs.silentDial)
    }
    return payload.toString()
}

/**
 * 把结构化偏好 JSON 应用到本地 sections / prefs。
 * 有目标标签的分区按标签重新设置选中状态,其余分区保持不变;JSON 无法解析时原样返回。
 */
fun applyPreferencesJson(
    body: String,
    sections: List<PreferenceSection>,
    prefs: CallPreferences,
): Pair<List<PreferenceSection>, CallPreferences> {
    // A body that is not a JSON object returns the inputs untouched.
    val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return sections to prefs
    // A value that is not an array gives an empty set, and blank or null entries are dropped.
    fun arrSet(key: String): Set<String> =
        (obj[key] as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
    val callStyle = (obj["call_style"] as? JsonPrimitive)?.contentOrNull.orEmpty()

    // Sections with an empty target set are left as they are, so an empty or missing array from
    // the server does not clear local choices.
    val targetsBySection = mapOf(
        "通话风格" to if (callStyle.isNotBlank()) setOf(callStyle) else emptySet(),
        "接管规则" to arrSet("handover_rules"),
        "拨打规则" to arrSet("dial_rules"),
        "摘要与通知" to arrSet("summary_rules"),
        "隐私安全" to arrSet("privacy_rules"),
    )

    // Labels that match no option select nothing; if none of a section's labels match, every
    // option in that section ends up unselected.
    val newSections = sections.map { section ->
        val targets = targetsBySection[section.title]
        if (targets.isNullOrEmpty()) section
        else section.copy(
            options = section.options.map { it.copy(isSelected = it.label in targets) },
        )
    }
    // A missing or non-boolean value keeps the current flag.
    fun bool(key: String): Boolean? =
        (obj[key] as? JsonPrimitive)?.booleanOrNull

    val newPrefs = prefs.copy(
        openingDisclosure = bool("opening_disclosure") ?: prefs.openingDisclosure,
        autoSummary = bool("auto_summary") ?: prefs.autoSummary,
        privacyGuard = bool("privacy_guard") ?: prefs.privacyGuard,
        silentDial = bool("silent_dial") ?: prefs.silentDial,
    )
    return newSections to newPrefs
}

/**
 * Returns the first non-blank of the message and the cause's message. Otherwise it returns the
 * class's simple name, or a fixed fallback when that name is blank, as it is for anonymous
 * classes.
 */
internal fun Throwable.readableMessage(): String =
    listOfNotNull(message, cause?.message).firstOrNull { it.isNotBlank() } ?: javaClass.simpleName.ifBlank { "未知错误" }

/**
 * 默认的鉴权 POST 请求实现: OkHttp + kotlinx.serialization,
 * 在 IO dispatcher 上执行,失败时把服务端返回的错误信息翻译成 IOException。
 */
internal suspend fun defaultAuthPost(url: String, body: Map<String, String>): String {
    // The map is encoded as a flat JSON object of strings.
    val request = Request.Builder()
        .url(url)
        .post(authJson.encodeToString(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    // The blocking execute runs on Dispatchers.IO, and use closes the response afterwards.
    return withContext(Dispatchers.IO) {
        defaultAuthClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The error detail comes from the error field, then the detail field, then the raw
            // body if parsing fails, then the HTTP reason phrase. Example: a 401 with error text
            // token expired throws IOException HTTP 401: token expired, which classifyAuthMessage
            // treats as an auth failure.
            if (!response.isSuccessful) {
                val detail = runCatching {
                    val parsed = authJson.decodeFromString(AuthErrorDto.serializer(), raw)
                    parsed.error.ifBlank { parsed.detail }
                }.getOrElse { raw }
                throw IOException("HTTP ${response.code}: ${detail.ifBlank { response.message }}")
            }
            raw
        }
    }
}

/** 默认用 Bearer 头去校验 session 是否有效。 */
internal suspend fun defaultAuthSessionGet(token: String): String {
    // Handles the response the same way as defaultAuthPost, but sends a GET with the token in a
    // Bearer header.
    val request = Request.Builder()
        .url("https://api.service.example/api/session")
        .get()
        .header("Authorization", "Bearer $token")
        .build()
    return withContext(Dispatchers.IO) {
        defaultAuthClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Non-2xx responses throw with the same HTTP code prefix, so classifyAuthMessage can
            // see a 401 or 403.
            if (!response.isSuccessful) {
                val detail = runCatching {
                    val parsed = authJson.decodeFromString(AuthErrorDto.serializer(), raw)
                    parsed.error.ifBlank { parsed.detail }
                }.getOrElse { raw }
                throw IOException("HTTP ${response.code}: ${detail.ifBlank { response.message }}")
            }
            raw
        }
    }
}
