package cn.veltanix.nexcall.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.domain.Contact
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val repository: NexCallRepository,
) : ViewModel() {
    private companion object

    /**
     * Starts in the loading state until contacts arrive.
     */
    private val _uiState = MutableStateFlow(NexCallUiState(isLoading = true))

    // Empty editor fields for a new contact, or the given contact's values when editing one.
    private fun NexCallUiState.openContactEditor(
        contact: Contact? = null,
    ): NexCallUiState = copy(
        contactEditorName = contact?.name.orEmpty(),
        contactEditorPhone = contact?.phone.orEmpty(),
        contactEditorRole = contact?.role.orEmpty(),
        contactEditorNote = contact?.note.orEmpty(),
        editingContactId = contact?.id,
        isSavingContact = false,
    )

    private fun saveContact(
        name: String,
        phone: String,
        role: String,
        note: String,
    ) {
        // Ignores repeat saves while one is in flight; the flag is set before the launch below and
        // cleared by every outcome.
        if (_uiState.value.isSavingContact) return
        val contactName = name.ifBlank { "新联系人" }
        val current = _uiState.value
        // Read once before launching, so the result is handled in the mode (edit or create) that
        // was active when saving began.
        val editingId = current.editingContactId
        // Null when the edited id is no longer in the list, and the draft then falls back to the
        // provisional id.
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
        _uiState.update {
            it.copy(
                isSavingContact = true,
                contactProfileNotice = "正在保存联系人...",
            )
        }
        viewModelScope.launch {
            // On success the saved contact goes first, and entries with either the draft id or the
            // returned id are removed, so it appears once.
            runCatching { repository.upsertContact(draft) }
                .onSuccess { saved ->
                    _uiState.update { state ->
                        state
                            .copy(
                                currentScreen = if (editingId != null) NexCallScreen.ContactDetail(saved.id) else NexCallScreen.Contacts,
                                navBackStack = state.navBackStack.dropLast(1),
                                navDirection = NavigationDirection.Back,
                                contacts = listOf(saved) + state.contacts.filterNot { it.id == draft.id || it.id == saved.id },
                                selectedContactId = if (editingId == null) saved.id else state.selectedContactId,
                                contactEditorName = "",
                                contactEditorPhone = "",
                                contactEditorRole = "",
                                contactEditorNote = "",
                                editingContactId = null,
                                isSavingContact = false,
                                contactProfileNotice = "联系人已保存",
                            )
                    }
                }
                .onFailure {
                    // When handleAuthFailure returns true, only the saving flag is cleared and no
                    // failure notice is shown.
                    if (handleAuthFailure(it)) {
                        _uiState.update { state ->
                            state.copy(isSavingContact = false)
                        }
                    } else {
                        _uiState.update { state ->
                            state.copy(
                                isSavingContact = false,
                                contactProfileNotice = "联系人保存失败：${it.readableMessage()}",
                            )
                        }
                    }
                }
        }
    }

}
