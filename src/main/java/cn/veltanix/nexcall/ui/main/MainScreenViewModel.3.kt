package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.domain.Contact
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel : ViewModel() {
    private val repository: NexCallRepository = DefaultNexCallRepository()
    private val imeOpenSignal = NexCallIoService.imeOpenSignal
    private val imeFocusSignal = NexCallIoService.imeFocusSignal
    private val imePlaybackSignal =
        NexCallIoService.imePlaybackSignal
    private val _uiState = MutableStateFlow(NexCallUiState())

    private fun refreshContacts() {
        // Skips the call while a refresh is flagged, so syncs don't overlap.
        if (_uiState.value.isRefreshingContacts) return
        _uiState.update {
            // Clears the previous result message before the new sync reports.
            it.copy(statusMessage = null)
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
                    it.copy(statusMessage = "通讯录已刷新")
                }
            }
            result.onFailure { error ->
                if (handleAuthFailure(error)) {
                    _uiState.update {
                        it.copy(isRefreshingContacts = false)
                    }
                    return@onFailure
                }
                _uiState.update {
                    it.copy(
                        statusMessage =
                            "通讯录刷新失败：" +
                                    error.readableMessage()
                    )
                }
            }
        }
    }

    private fun applySyncedContacts(
        contacts: List<Contact>
    ) {
        _uiState.update { state ->
            val contactIds = contacts
                .map { it.id }
                .toSet()
            // Keeps the current selection only if that contact survived the sync, else falls back
            // to the first contact, or null on an empty list. With ids [3,5] and selection 7,
            // selection becomes 3.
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

    private fun persistPreferenceFlags() {
        // Snapshots preferences before launching, so the values saved are those at call time.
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

    private fun persistPreferenceSections() {
        val state = _uiState.value
        // Builds the payload synchronously, before launch; save failures are swallowed by
        // runCatching.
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

}
