/*
 * Holds every value the main screen shows or edits as one immutable data class, with defaults for
 * a fresh start, so a change means copying the state with new field values. The computed
 * properties below keep no state of their own and are worked out from the stored fields on each
 * read. Script choice is split by selectedScriptMode: custom mode uses selectedCustomScriptTitle
 * plus aiCommand, and enterprise mode uses the scenario id, name and version id. Each script
 * getter branches on the mode, so switching mode changes every script output while the other
 * mode's fields stay as they were. The backend URLs are kept twice, as edited and as saved, so
 * unsaved edits can be detected.
 */
package cn.veltanix.nexcall.ui.main

import cn.veltanix.nexcall.data.BackendEndpointConfig
import cn.veltanix.nexcall.data.ScriptTemplateItem
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.DomesticNumberValidator
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.domain.SubscriptionUsage
import cn.veltanix.nexcall.domain.telephony.AiScriptSelection

/**
 * Defaults describe a logged-in user on the AI call screen with nothing loaded, no contact
 * selected, no active session and the custom script mode.
 */
data class NexCallUiState(
    val screen: NexCallScreen = NexCallScreen.AiCall,
    val navBackStack: List<NexCallScreen> = emptyList(),
    val navigationDirection: NavigationDirection = NavigationDirection.Replace,
    val selectedDestination: MainDestination = MainDestination.AiCall,
    val contacts: List<Contact> = emptyList(),
    val records: List<CallRecord> = emptyList(),
    val preferences: CallPreferences = CallPreferences(
        selectedVendor = DomesticLicensedVendor.AgoraConversationalAi,
        openingDisclosure = true,
        autoSummary = true,
        privacyGuard = true,
        retentionDays = 30,
    ),
    val usage: SubscriptionUsage = SubscriptionUsage("", 0, 120),
    val selectedContactId: String? = null,
    val selectedContactIds: Set<String> = emptySet(),
    val groupContactIds: List<String> = emptyList(),
    val aiCallImportedContacts: List<Contact> = emptyList(),
    val isPickingAiCallContact: Boolean = false,
    val showImportDialog: Boolean = false,
    val importText: String = "",
    val isContactsSelecting: Boolean = false,
    val isRefreshingContacts: Boolean = false,
    val searchQuery: String = "",
    val aiCommand: String = "",
    val dialNumber: String = "",
    val selectedPlanIndex: Int = 1,
    val planAutoRenew: Boolean = true,
    val activeSession: AiCallSession? = null,
    val isStartingCall: Boolean = false,
    val pushToTalkAvailable: Boolean = false,
    val isListening: Boolean = false,
    val message: String? = null,
    val isSpeakerOn: Boolean = false,
    val isMuted: Boolean = false,
    val isTakeover: Boolean = false,
    val commandText: String = "",
    val threadComposer: String = "",
    val threadCallPreview: String? = null,
    val backendHttpBaseUrl: String = BackendEndpointConfig.Default.httpBaseUrl,
    val backendWsBaseUrl: String = BackendEndpointConfig.Default.wsBaseUrl,
    val savedBackendHttpBaseUrl: String = BackendEndpointConfig.Default.httpBaseUrl,
    val savedBackendWsBaseUrl: String = BackendEndpointConfig.Default.wsBaseUrl,
    val showBackendEndpointSettings: Boolean = false,
    val accountName: String = "",
    val accountLoginName: String = "",
    val accountContactPhone: String = "",
    val accountCompanyName: String = "",
    val accountAvatarPath: String? = null,
    val isLoggedIn: Boolean = true,
    val authMode: AuthMode? = null,
    val authStatus: String? = null,
    val showEnterpriseLogin: Boolean = false,
    val loginTenantCode: String = "",
    val loginUsername: String = "",
    val loginPassword: String = "",
    val templates: List<Template> = emptyList(),
    val scriptTemplates: List<ScriptTemplateItem> = emptyList(),
    val scriptTemplatesLoading: Boolean = false,
    val scriptTemplatesRefreshing: Boolean = false,
    val selectedScriptMode: AiScriptMode = AiScriptMode.Custom,
    val selectedCustomScriptTitle: String = "",
    val selectedEnterpriseScriptScenarioId: String? = null,
    val selectedEnterpriseScriptName: String = "",
    val selectedEnterpriseScriptVersionId: String = "",
    val templateEditorName: String = "",
    val templateEditorContent: String = "",
    val preferenceSections: List<PreferenceSection> = defaultPreferenceSections,
    val editorName: String = "",
    val editorPhone: String = "",
    val editorRole: String = "",
    val editorNote: String = "",
    val editingContactId: String? = null,
    val isSavingContact: Boolean = false,
    val wecomCorpId: String = "",
    val wecomContactSecret: String = "",
    val wecomAgentId: String = "",
    val wecomMemberUserId: String = "",
    val wecomAccountPhone: String = "",
    val isWecomAuthorized: Boolean = false,
) {
    // Stored contacts come first and imported ones after, with no de-duplication, so an id present
    // in both lists appears twice.
    val callContacts: List<Contact>
        get() = contacts + aiCallImportedContacts

    // Because of that order, an id found in both lists resolves to the stored contact; a null or
    // unknown id gives null.
    val selectedContact: Contact?
        get() = callContacts.firstOrNull { it.id == selectedContactId }

    // Falls back to the fixed hint both when no contact is selected and when the validator's
    // result has a null reason.
    val selectedContactNumberHint: String
        get() = selectedContact?.phone
            ?.let(DomesticNumberValidator::validate)
            ?.reason
            ?: "请选择联系人"

    val backendEndpointDirty: Boolean
        get() = backendHttpBaseUrl.trim() != savedBackendHttpBaseUrl ||
            backendWsBaseUrl.trim() != savedBackendWsBaseUrl

    // A logged-out state shows an empty summary even if accountLoginName still holds a value.
    val accountSummary: String
        get() = if (isLoggedIn) accountLoginName else ""

    val isCustomScriptSelected: Boolean
        get() = selectedScriptMode == AiScriptMode.Custom

    // Enterprise mode counts as selected even with a blank scenario id; custom mode needs a
    // non-blank title.
    val hasSelectedScriptTemplate: Boolean
        get() = selectedScriptMode == AiScriptMode.Enterprise || selectedCustomScriptTitle.isNotBlank()

    val selectedScriptLabel: String
        get() = if (selectedScriptMode == AiScriptMode.Enterprise) {
            // Example: name "A" and blank version give "A"; name "A" and version "v2" give "A v2";
            // both blank fall back to the scenario id, or "" if it is null.
            listOf(selectedEnterpriseScriptName, selectedEnterpriseScriptVersionId)
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { selectedEnterpriseScriptScenarioId.orEmpty() }
        } else {
            // Same default title as the one sent in the custom selection below, so the label
            // matches what is sent.
            selectedCustomScriptTitle.ifBlank { "自定义话术模板" }
        }

    val selectedScriptPreview: String
        get() = if (selectedScriptMode == AiScriptMode.Enterprise) {
            // Looks up the loaded template for the selected scenario only to read its updatedAt.
            val item = scriptTemplates.find { it.scenarioId == selectedEnterpriseScriptScenarioId }
            // Parts are joined with no separator: version "v2" and updatedAt "x" give "v2x"; if
            // both are blank or missing, the scenario id is shown.
            listOfNotNull(
                selectedEnterpriseScriptVersionId.takeIf { it.isNotBlank() },
                item?.updatedAt?.takeIf { it.isNotBlank() },
            ).joinToString("").ifBlank { selectedEnterpriseScriptScenarioId.orEmpty() }
        } else {
            // In custom mode the preview is the raw command text, which may be empty.
            aiCommand
        }

    val effectiveAiCallTask: String
        get() = if (selectedScriptMode == AiScriptMode.Enterprise) {
            // Enterprise calls send the display label as the task, not a prompt text.
            selectedScriptLabel
        } else {
            aiCommand
        }

    // Builds the script choice for the telephony layer from the same fields as the label.
    val effectiveScriptSelection: AiScriptSelection
        get() = if (selectedScriptMode == AiScriptMode.Enterprise) {
            // A null scenario id becomes "", and the version id is passed even when blank.
            AiScriptSelection.Enterprise(
                scenarioId = selectedEnterpriseScriptScenarioId.orEmpty(),
                scriptVersionId = selectedEnterpriseScriptVersionId,
                name = selectedEnterpriseScriptName.ifBlank {
                    // The name falls back to the scenario id, matching the label's fallback.
                    selectedEnterpriseScriptScenarioId.orEmpty()
                },
            )
        } else {
            // The prompt is aiCommand as typed, untrimmed, and can be blank.
            AiScriptSelection.Custom(
                title = selectedCustomScriptTitle.ifBlank { "自定义话术模板" },
                prompt = aiCommand,
            )
        }
}
