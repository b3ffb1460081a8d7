package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.AuthTokenStore
import cn.veltanix.nexcall.data.BackendEndpointStore
import cn.veltanix.nexcall.data.BackendNexCallRepository
import cn.veltanix.nexcall.data.CallAudioController
import cn.veltanix.nexcall.data.CallOverlayActions
import cn.veltanix.nexcall.data.InMemoryBackendEndpointStore
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.data.NoopCallAudioController
import cn.veltanix.nexcall.data.PushToTalkRecognizer
import cn.veltanix.nexcall.data.RemoteContactRepository
import cn.veltanix.nexcall.data.VoiceMode
import cn.veltanix.nexcall.domain.Contact
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val repository: NexCallRepository,
    private val backendEndpointStore: BackendEndpointStore,
    private val authTokenStore: AuthTokenStore? = null,
    private val authPoster: suspend (url: String, payload: Map<String, String>) -> String = { url, payload ->
        postVeltanixLogin(url, payload)
    },
    private val authSessionFetcher: suspend (token: String) -> String = { token ->
        fetchVeltanixSession(token)
    },
    private val validateAuthOnStart: Boolean = false,
    private val callAudioController: CallAudioController = NoopCallAudioController
) : ViewModel() {
    private var callJob: Job? = null
    private var lastSettingsTapAtMillis = 0L
    private var openScriptTemplatesAfterLogin = false
    private var openTemplatePickerAfterLogin = false
    private var overlayCallActive = false
    private var overlayShown = false
    private var settingsTapCount = 0
    private var startAiCallAfterLogin = false
    private val groupQueue = ArrayDeque<String>()
    private var groupCallRun: GroupCallRun? = null
    private val pushToTalkRecognizer: PushToTalkRecognizer? = repository.speechRecognizer()
    private var pushToTalkBaseText = ""
    // A null token store counts as logged out, so this needs both a stored login and a remote
    // repository.
    private val isRemoteLoggedInContacts =
        authTokenStore?.isLoggedIn() == true && repository is RemoteContactRepository
    // When logged in against a remote contact repository, the list starts empty instead of showing
    // local contacts, so no contact is selected at first; otherwise legacy imported contacts are
    // filtered out.
    private val initialContacts: List<Contact> = if (isRemoteLoggedInContacts) emptyList() else withoutLegacyImportedContacts(repository.contacts())
    private val initialBackendEndpoint = backendEndpointStore.current()
    private val _uiState = MutableStateFlow(
        NexCallUiState(
            contacts = initialContacts,
            records = repository.records(),
            preferences = repository.preferences().copy(
                voiceMode = VoiceMode.useCloned(),
            ),
            usage = repository.usage(),
            selectedContactId = initialContacts.firstOrNull()?.id,
            backendBaseUrl = initialBackendEndpoint.httpBaseUrl,
            backendWsBaseUrl = initialBackendEndpoint.wsBaseUrl,
            actualBackendBaseUrl = initialBackendEndpoint.httpBaseUrl,
            actualBackendWsBaseUrl = initialBackendEndpoint.wsBaseUrl,
            remoteLoginName = authTokenStore?.contactName().orEmpty(),
            remoteAccountLoginName = authTokenStore?.accountLoginName().orEmpty(),
            remotePhoneText = authTokenStore?.contactPhone().orEmpty(),
            remoteCompanyText = authTokenStore?.companyName().orEmpty(),
            remoteAvatarUrl = authTokenStore?.avatarPath(),
            isAuthenticated = authTokenStore?.isLoggedIn() == true,
        ),
    )
    val uiState: StateFlow<NexCallUiState> = _uiState.asStateFlow()
    val overlayActions = CallOverlayActions(
        { onIntent(NexCallIntent.EndCall) },
        { onIntent(NexCallIntent.TakeOver) },
        { onIntent(NexCallIntent.ToggleSpeaker) },
        { onIntent(NexCallIntent.ToggleMute) },
    )

    // These constructors pass no token store, so the screen starts unauthenticated and skips the
    // auth check on start.
    constructor() : this(InMemoryBackendEndpointStore())

    constructor(backendEndpointStore: BackendEndpointStore) : this(
        BackendNexCallRepository(backendEndpointStore = backendEndpointStore),
        backendEndpointStore,
    )

    constructor(repository: NexCallRepository) : this(repository, InMemoryBackendEndpointStore())

    init {
        if (validateAuthOnStart) refreshAuthSession()
        refreshFromBackend()

        // Runs for the life of viewModelScope and resyncs on every state emission, not only on
        // wake-word changes.
        viewModelScope.launch {
            _uiState.collect { state ->
                WakeWordController.syncFromState(
                    enabled = state.isWakeWordEnabled,
                    sensitivityIndex = state.wakeWordSensitivity,
                )
            }
        }

        // Availability is checked off the main thread; failures count as unavailable.
        pushToTalkRecognizer?.let { recognizer ->
            Thread {
                val available = runCatching { recognizer.isAvailable() }.getOrDefault(false)
                // This only ever raises the flag; a false or failed check leaves the state's
                // existing value as it is.
                if (available) {
                    _uiState.update { it.copy(voiceInputAvailable = true) }
                }
            }.start()
        }
    }

    // Declared after init, so it is still unset while init runs. The token after "/ql/" must be at
    // least 8 URL-safe characters, e.g. ".../ql/AbCd_123" captures "AbCd_123".
    private val pcLoginQrRegex = Regex("https?://[^\\s]*vendor\\.example/ql/([A-Za-z0-9_-]{8,})")

    private companion object {
        const val VELTANIX_LOGIN_URL = "https://www.vendor.example/api/login"
        const val VELTANIX_SESSION_URL = "https://www.vendor.example/api/session"
        const val SETTINGS_REVEAL_TAP_COUNT = 6
        const val SETTINGS_REVEAL_TAP_WINDOW_MILLIS = 3000L
    }

}
