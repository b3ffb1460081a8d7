package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.AuthTokenStore
import cn.veltanix.nexcall.data.BackendEndpointConfig
import cn.veltanix.nexcall.data.BackendEndpointStore
import cn.veltanix.nexcall.data.CallAudioController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val callAudioController: CallAudioController,
    private val backendEndpointStore: BackendEndpointStore,
    private val authTokenStore: AuthTokenStore?
) : ViewModel() {
    private val _uiState = MutableStateFlow(NexCallUiState())
    /**
     * At most one of these three flags is set at a time, because each requireLogin* call clears
     * all of them before setting its own.
     */
    private var startAiCallAfterLogin = false
    private var openTemplatePickerAfterLogin = false
    private var openScriptTemplatesAfterLogin = false

    // Silences the call audio and mutes the microphone on this side together.
    private fun silenceOwnerSide(on: Boolean) {
        callAudioController.setCallSilenced(on)
        callAudioController.setMicrophoneMuted(on)
        _uiState.update { it.copy(ownerSideSilenced = on) }
    }

    private fun saveBackendEndpoint() {
        val state = _uiState.value
        val config = BackendEndpointConfig(httpBaseUrl = state.backendHttpBaseUrl, wsBaseUrl = state.backendWsBaseUrl)
        // A validation error stops before anything is saved, so the stored endpoint and the draft
        // fields stay unchanged.
        config.validationError()?.let { message ->
            publish(message)
            return
        }
        // The normalized form is what gets stored, and it is copied into both the live and the
        // draft fields so the editor shows exactly what was saved.
        val saved = config.normalized()
        backendEndpointStore.save(saved)
        _uiState.update {
            it.copy(
                backendHttpBaseUrl = saved.httpBaseUrl,
                backendWsBaseUrl = saved.wsBaseUrl,
                backendHttpBaseUrlDraft = saved.httpBaseUrl,
                backendWsBaseUrlDraft = saved.wsBaseUrl,
                backendConfigMessage = "后端地址已保存"
            )
        }
    }

    private fun resetBackendEndpoint() {
        // The default config is saved without running validation.
        val config = BackendEndpointConfig.default
        backendEndpointStore.save(config)
        _uiState.update {
            it.copy(
                backendHttpBaseUrl = config.httpBaseUrl,
                backendWsBaseUrl = config.wsBaseUrl,
                backendHttpBaseUrlDraft = config.httpBaseUrl,
                backendWsBaseUrlDraft = config.wsBaseUrl,
                backendConfigMessage = "已恢复模拟器默认地址"
            )
        }
    }

    private fun openAuth(mode: AuthMode) {
        // Opening auth directly drops any pending post-login action, so a login started from here
        // never triggers an earlier deferred action.
        clearPostLoginActions()
        pushScreen(NexCallScreen.Login) {
            it.copy(
                authMode = mode,
                authStatus = null,
                isAuthInProgress = false,
                loginUsername = it.accountLoginName,
                loginPassword = ""
            )
        }
    }

    private fun closeAuth() {
        // Leaving auth without logging in discards the deferred action as well.
        clearPostLoginActions()
        val target = screenFromDestination(_uiState.value.selectedDestination)
        replaceScreen(target, direction = NavigationDirection.Back) {
            it.copy(
                authNotice = null,
                authMode = null,
                authStatus = null
            )
        }
    }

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

    private fun pushLoginPrompt(status: String) {
        pushScreen(NexCallScreen.Login) {
            it.copy(
                authMode = AuthMode.Login,
                authStatus = status,
                isAuthInProgress = false,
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

    private fun submitLogin() {
        val state = _uiState.value
        val tenantCode = state.loginTenantCode.trim()
        val username = state.loginUsername.trim()
        // The password is trimmed like the other fields, so surrounding spaces are dropped before
        // the blank check and before sending.
        val password = state.loginPassword.trim()
        // The tenant code is required only when enterprise login is shown. A non-blank code is
        // still sent otherwise.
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

        _uiState.update { it.copy(authStatus = "登录中…") }
        viewModelScope.launch {
            runCatching {
                val body = buildMap<String, String> {
                    if (tenantCode.isNotBlank()) put("tenantCode", tenantCode)
                    put("username", username)
                    put("password", password)
                    put("platform", "android")
                    // Without a token store, fixed device values are sent.
                    put("deviceId", authTokenStore?.deviceId() ?: "android")
                    put("deviceName", authTokenStore?.deviceName() ?: "Android")
                }
                authPost(body)
            }.onSuccess { rawBody ->
                handleAuthResponse(rawBody, successMessage = "登录成功")
            }.onFailure { throwable ->
                _uiState.update { it.copy(authStatus = "登录失败：${readableMessage(throwable)}") }
            }
        }
    }

    private fun handleAuthResponse(rawBody: String, successMessage: String) {
        // A body that fails to decode becomes null and falls through to the parse-failure status
        // below.
        val response = runCatching {
            authJson.decodeFromString(VeltanixLoginResponseDto.serializer(), rawBody)
        }.getOrNull()
        val data = response?.data
        // Login counts as successful only when ok is true, data is present, and the token is
        // non-blank.
        if (response?.ok == true && data != null && !data.authToken.isNullOrBlank()) {
            // A blank loginName falls back to accountId.
            val accountLoginName = data.loginName.ifBlank { data.accountId }
            val contactName = data.contactName.trim()
            val contactPhone = data.contactPhone.trim()
            val companyName = data.customerName.trim()
            // With a null store, nothing is persisted, but the UI still completes the login.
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
        // A non-blank server error is shown first. Otherwise the parse-failure text is shown,
        // which also covers ok=true with a missing token.
        _uiState.update {
            it.copy(
                authStatus = response?.error?.takeIf(String::isNotBlank) ?: "解析响应失败"
            )
        }
    }

    private companion object
}
