/*
 * Defines the closed set of user and lifecycle actions the main screen can emit, as one sealed
 * interface. Each member is either a singleton data object, for an action that needs no input, or
 * a data class holding the values the action needs. Because the hierarchy is sealed, an exhaustive
 * when over NexCallIntent must cover every member listed here, so adding a member forces each such
 * when to handle it or gain an else branch. Data classes compare by their payloads, so two intents
 * built from the same values are equal.
 */
package cn.veltanix.nexcall.ui.main

import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.MainDestination

sealed interface NexCallIntent {
    data class SelectDestination(val destination: MainDestination) : NexCallIntent
    data object OpenLogin : NexCallIntent
    data object ShowEnterpriseLogin : NexCallIntent
    data object CloseAuth : NexCallIntent
    data object SubmitLogin : NexCallIntent
    data object LogoutAccount : NexCallIntent
    /**
     * Each Update* member holds the full current text of one field as a raw String, not a change
     * to it, and nothing in these types trims or validates that text.
     */
    data class UpdateLoginTenantCode(val value: String) : NexCallIntent
    data class UpdateLoginUsername(val value: String) : NexCallIntent
    data class UpdateLoginPassword(val value: String) : NexCallIntent
    data object OpenProfile : NexCallIntent
    /**
     * sourceUri is the image location as a string, while SaveAvatar below carries a path instead,
     * so the two steps take differently named values.
     */
    data class OpenAvatarCrop(val sourceUri: String) : NexCallIntent
    data class SaveAvatar(val path: String) : NexCallIntent
    data object OpenPreferenceEntry : NexCallIntent
    data class OpenPreferenceDetail(val section: String) : NexCallIntent
    /**
     * optionIndex is a plain Int paired with a section name, so the type allows negative or
     * out-of-range values.
     */
    data class SelectPreferenceOption(val section: String, val optionIndex: Int) : NexCallIntent
    data object ToggleContactsSelecting : NexCallIntent
    data object ClearSelectedContact : NexCallIntent
    data object ClearSelectedScript : NexCallIntent
    data class UpdateSearchQuery(val value: String) : NexCallIntent
    data object RefreshContacts : NexCallIntent
    data object RefreshScriptTemplates : NexCallIntent
    data class SelectEnterpriseScript(val scenarioId: String) : NexCallIntent
    data object OpenCommonTemplateManager : NexCallIntent
    data object OpenTemplateManager : NexCallIntent
    data object OpenTemplatePicker : NexCallIntent
    data object SaveTemplate : NexCallIntent
    data object GoBack : NexCallIntent
    data object OpenScriptTemplates : NexCallIntent
    data class SelectContact(val contactId: String) : NexCallIntent
    data class AiCallContact(val contactId: String) : NexCallIntent
    data object OpenAiCallContactPicker : NexCallIntent
    data object OpenCallDetail : NexCallIntent
    data object OpenActiveCall : NexCallIntent
    /**
     * Thread intents are addressed by a threadKey string, while the thread call intents below name
     * the other party by contactName.
     */
    data class OpenThreadDetail(val threadKey: String) : NexCallIntent
    data class OpenThreadMembers(val threadKey: String) : NexCallIntent
    data class RequestThreadCall(val contactName: String) : NexCallIntent
    /**
     * RequestThreadCall and ConfirmThreadCall have the same contactName payload, so a
     * request-then-confirm pair can pass the name along unchanged; CancelThreadCall carries
     * nothing.
     */
    data class ConfirmThreadCall(val contactName: String) : NexCallIntent
    data object CancelThreadCall : NexCallIntent
    data object BuildGroupCall : NexCallIntent
    data class UpdateThreadComposer(val value: String) : NexCallIntent
    data class UpdateThreadCallPreview(val value: String) : NexCallIntent
    data class UpdateCommandText(val value: String) : NexCallIntent
    data object SendCommand : NexCallIntent
    data object OpenVoicePicker : NexCallIntent
    data object OpenVoice : NexCallIntent
    data object OpenPlan : NexCallIntent
    data class OpenContactDetail(val contactId: String) : NexCallIntent
    data object OpenAboutAiCall : NexCallIntent
    data object OpenNumberImport : NexCallIntent
    data object OpenAiTakeoverNumbers : NexCallIntent
    data object OpenHelpFeedback : NexCallIntent
    data object AppResumed : NexCallIntent
    data object OpenWecomAuth : NexCallIntent
    data object SaveWecomAuth : NexCallIntent
    data object UnbindWecomAuth : NexCallIntent
    data class UpdateWecomCorpId(val value: String) : NexCallIntent
    data class UpdateWecomContactSecret(val value: String) : NexCallIntent
    data class UpdateWecomAgentId(val value: String) : NexCallIntent
    data class UpdateWecomMemberUserId(val value: String) : NexCallIntent
    data class UpdateWecomAccountPhone(val value: String) : NexCallIntent
    /**
     * CompletePcLoginScan holds the scanned text, while ConfirmPcLogin and CancelPcLogin are
     * addressed by a qrId.
     */
    data class CompletePcLoginScan(val value: String) : NexCallIntent
    data class ConfirmPcLogin(val qrId: String) : NexCallIntent
    data class CancelPcLogin(val qrId: String) : NexCallIntent
    data object OpenPcLoginScanner : NexCallIntent
    data object EditImportedNumberGroup : NexCallIntent
    data class UpdateImportText(val value: String) : NexCallIntent
    data object ConfirmImportNumbers : NexCallIntent
    data object DismissImportDialog : NexCallIntent
    /**
     * contactId defaults to null, so OpenContactEditor() equals OpenContactEditor(null) and
     * differs from an intent naming an existing contact.
     */
    data class OpenContactEditor(val contactId: String? = null) : NexCallIntent
    data class UpdateEditorName(val value: String) : NexCallIntent
    data class UpdateEditorPhone(val value: String) : NexCallIntent
    data class UpdateEditorRole(val value: String) : NexCallIntent
    data class UpdateEditorNote(val value: String) : NexCallIntent
    /**
     * Unlike the UpdateEditor* members, which carry one field each, SaveContact bundles all four
     * field values in one immutable snapshot.
     */
    data class SaveContact(
        val name: String,
        val phone: String,
        val role: String,
        val note: String
    ) : NexCallIntent
    data class UpdateTemplateName(val value: String) : NexCallIntent
    data class UpdateTemplateContent(val value: String) : NexCallIntent
    /**
     * title defaults to a fixed literal, so ApplyTemplate(content) equals an ApplyTemplate given
     * the same content and that same literal.
     */
    data class ApplyTemplate(val content: String, val title: String = "自定义话术模板") : NexCallIntent
    data class DeleteTemplate(val templateId: String) : NexCallIntent
    /**
     * Every parameter has a default, so OpenTemplateEditor() gives null templateId, title and
     * content and false returnToPicker, letting one type describe both an empty editor and a
     * prefilled one.
     */
    data class OpenTemplateEditor(
        val templateId: String? = null,
        val title: String? = null,
        val content: String? = null,
        val returnToPicker: Boolean = false
    ) : NexCallIntent
    data object ToggleMute : NexCallIntent
    /**
     * target defaults to PushToTalkTarget.AiCommand, so StartPushToTalk() equals
     * StartPushToTalk(PushToTalkTarget.AiCommand); StopPushToTalk carries no target.
     */
    data class StartPushToTalk(val target: PushToTalkTarget = PushToTalkTarget.AiCommand) : NexCallIntent
    data object StopPushToTalk : NexCallIntent
    data object OpenPayment : NexCallIntent
    data class SetPlanAutoRenew(val value: Boolean) : NexCallIntent
    data class UpdateAiCommand(val value: String) : NexCallIntent
    data object StartManualCall : NexCallIntent
    data object StartAiCall : NexCallIntent
    data object TakeOver : NexCallIntent
    data object EndCall : NexCallIntent
    data class SelectPlan(val index: Int) : NexCallIntent
    data object ToggleSilentDial : NexCallIntent
    data object ToggleAutoSummary : NexCallIntent
    data object ToggleOpeningDisclosure : NexCallIntent
    data object TogglePrivacyGuard : NexCallIntent
    data object ToggleSpeaker : NexCallIntent
    data class SetClonedVoice(val useCloned: Boolean) : NexCallIntent
    /**
     * UpdateDialNumber replaces the whole number text, AppendDialDigit takes a String rather than
     * a Char, and BackspaceDialDigit has no payload.
     */
    data class UpdateDialNumber(val value: String) : NexCallIntent
    data class AppendDialDigit(val value: String) : NexCallIntent
    data object BackspaceDialDigit : NexCallIntent
    data class StartManualCallNumber(val number: String) : NexCallIntent
    data class SelectVendor(val vendor: DomesticLicensedVendor) : NexCallIntent
    /**
     * The HTTP and WebSocket base URLs are edited as separate raw strings, and saving or resetting
     * them are separate payload-free intents.
     */
    data class UpdateBackendHttpBaseUrl(val value: String) : NexCallIntent
    data class UpdateBackendWsBaseUrl(val value: String) : NexCallIntent
    data object SaveBackendEndpoint : NexCallIntent
    data object ResetBackendEndpoint : NexCallIntent
    data class ShowMessage(val value: String) : NexCallIntent
    data object DismissMessage : NexCallIntent
}
