package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.AuthTokenStore
import cn.veltanix.nexcall.data.PushToTalkRecognizer
import cn.veltanix.nexcall.domain.MainDestination
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val authTokenStore: AuthTokenStore?,
    private val authSessionFetcher: suspend (String) -> String,
    private val pushToTalkRecognizer: PushToTalkRecognizer?,
) : ViewModel() {
    private var callJob: Job? = null
    private var lastSettingsTapAtMillis = 0L
    private var settingsTapCount = 0

    internal val _uiState: MutableStateFlow<NexCallUiState> = MutableStateFlow(NexCallUiState())

    private companion object

    private fun refreshAuthSession() {
        val store = authTokenStore ?: return
        val token = store.token()
        if (token.isNullOrBlank()) return
        viewModelScope.launch {
            // Any failure here, whether from the fetch or from decoding, is only inspected below;
            // it never updates the stored account.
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
                // Each blank field keeps the value already in state, so a partial response never
                // wipes known account details.
                val loginName = session.loginName.ifBlank { session.accountId }
                val resolvedLoginName = loginName.ifBlank { currentState.accountLoginName }
                val resolvedName = session.contactName.ifBlank { currentState.accountName }
                val resolvedPhone = session.contactPhone.ifBlank { currentState.accountContactPhone }
                val resolvedCompany = session.customerName.ifBlank { currentState.accountCompanyName }
                // The store is written before the state update, so both hold the same resolved
                // values.
                store.save(
                    token = token,
                    accountLoginName = resolvedLoginName,
                    accountName = resolvedName,
                    accountContactPhone = resolvedPhone,
                    accountCompanyName = resolvedCompany,
                )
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
            // Only errors that classifyAuthMessage recognizes log out; other failures such as
            // timeouts leave the session untouched.
            result.exceptionOrNull()?.let { error ->
                classifyAuthMessage(error)?.let { message ->
                    forceAuthLogout(message)
                }
            }
        }
    }

    private fun forceAuthLogout(message: String) {
        clearPostLoginActions()
        callJob?.cancel()
        authTokenStore?.clear()
        _uiState.update {
            // Both `it.selectedDestination` and `it.accountLoginName` are read from the state
            // before this reset, so the old login name still prefills the login form.
            val destination = publicDestinationOrSettings(it.selectedDestination)
            it.copy(
                screen = screenFromDestination(destination),
                navBackStack = emptyList(),
                navDirection = NavigationDirection.Replace,
                selectedDestination = destination,
                disposition = null,
                isLoadingDisposition = false,
                message = message,
                accountName = "",
                accountLoginName = "",
                accountContactPhone = "",
                accountCompanyName = "",
                authSession = null,
                isAuthenticated = false,
                authMode = AuthMode.Login,
                authErrorMessage = message,
                loginUsername = it.accountLoginName,
                loginPassword = "",
            )
        }
    }

    /**
     * Returns true only when the error was recognized and the logout has already run.
     */
    internal fun handleAuthFailure(error: Throwable): Boolean {
        val message = classifyAuthMessage(error) ?: return false
        forceAuthLogout(message)
        return true
    }

    /**
     * Branches are checked in order and the first match wins. "401" and "403" match anywhere in
     * the text, not only as a status code. Null means the error is not treated as an auth failure.
     */
    private fun classifyAuthMessage(error: Throwable): String? {
        val text = error.readableMessage()
        return when {
            text.contains("\u8bbe\u5907\u5df2\u7981\u7528") ||
                text.contains("device disabled", ignoreCase = true)
                -> "\u8bbe\u5907\u5df2\u88ab\u7981\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458"
            text.contains("\u8d26\u53f7\u5df2\u505c\u7528") ||
                text.contains("account disabled", ignoreCase = true)
                -> "\u8d26\u53f7\u5df2\u505c\u7528"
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

    private fun selectDestination(destination: MainDestination) {
        val targetScreen = screenFromDestination(destination)
        // This runs outside `update` so the tap counter changes once per call, even if `update`
        // retries its lambda.
        val revealBackendEndpoint = countSettingsTap(destination)
        _uiState.update {
            it.copy(
                screen = targetScreen,
                navBackStack = emptyList(),
                navDirection = NavigationDirection.Replace,
                selectedDestination = destination,
                showLoginDialog = false,
                showAccountMenu = false,
                showBackendEndpointSettings = it.showBackendEndpointSettings || revealBackendEndpoint,
                message = if (revealBackendEndpoint && !it.showBackendEndpointSettings) {
                    "\u5df2\u663e\u793a\u540e\u7aef\u5730\u5740\u8bbe\u7f6e"
                } else {
                    it.message
                },
            )
        }
    }

    private fun pushScreen(
        screen: NexCallScreen,
        destination: MainDestination? = screen.mainDestinationOrNull(),
        transform: (NexCallUiState) -> NexCallUiState = { it },
    ) {
        _uiState.update {
            // When the screen is already on top, only `transform` runs and nothing is pushed, so
            // the back stack never holds repeated copies of it.
            if (it.screen == screen) {
                transform(it)
            } else {
                // `transform` runs after the navigation fields are set, so it can override them.
                transform(
                    it.copy(
                        screen = screen,
                        navBackStack = it.navBackStack + it.screen,
                        navDirection = NavigationDirection.Forward,
                        selectedDestination = destination ?: it.selectedDestination,
                    ),
                )
            }
        }
    }

    private fun replaceScreen(
        screen: NexCallScreen,
        destination: MainDestination? = screen.mainDestinationOrNull(),
        clearBackStack: Boolean = false,
        direction: NavigationDirection = NavigationDirection.Replace,
        transform: (NexCallUiState) -> NexCallUiState = { it },
    ) {
        _uiState.update {
            transform(
                it.copy(
                    screen = screen,
                    navBackStack = if (clearBackStack) emptyList() else it.navBackStack,
                    navDirection = direction,
                    selectedDestination = destination ?: it.selectedDestination,
                ),
            )
        }
    }

    // Six taps on Settings, each within 3 seconds of the previous one, reveal the backend endpoint settings.
    private fun countSettingsTap(destination: MainDestination): Boolean {
        // Any other destination restarts the sequence.
        if (destination != MainDestination.Settings) {
            settingsTapCount = 0
            lastSettingsTapAtMillis = 0L
            return false
        }
        val now = System.currentTimeMillis()
        // The first tap always gives 1 because `lastSettingsTapAtMillis` starts at 0. Taps at 0s,
        // 2s, 4s, 6s, 8s and 10s reach 6, while a 3.5s gap drops the count back to 1.
        settingsTapCount = if (now - lastSettingsTapAtMillis <= 3_000L) settingsTapCount + 1 else 1
        lastSettingsTapAtMillis = now
        // Taps beyond the sixth keep returning true.
        return settingsTapCount >= 6
    }

    override fun onCleared() {
        // The recognizer is released before the superclass clears the ViewModel.
        pushToTalkRecognizer?.release()
        super.onCleared()
    }

    private fun refreshFromBackend(reason: String = "startup") {
        viewModelScope.launch {
            refreshFromBackendJob(reason)
        }
    }

}
