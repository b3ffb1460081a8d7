/*
 * Declares the contract the app uses for data and calls: plain getters for preferences, contacts,
 * records and usage, suspend sync and edit operations, and an AI call lifecycle. Most members have
 * defaults, so an implementation needs to supply only the four getters, startAiCall, observeCall,
 * endCall, takeOver and recordFromSession. The defaults either echo local data, report success,
 * return empty or null results, fail, or do nothing. A session returned by startAiCall is the
 * value later passed to observeCall, endCall, the takeover methods and the overlay methods.
 */
package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.SubscriptionUsage
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import java.io.IOException
import kotlinx.coroutines.flow.Flow

/**
 * 数据源抽象。
 */
interface NexCallRepository {
    fun preferences(): CallPreferences
    fun contacts(): List<Contact>
    fun records(): List<CallRecord>
    fun usage(): SubscriptionUsage

    /** 默认直接返回 [contacts]。 */
    @Throws(IOException::class)
    suspend fun syncContacts(): List<Contact> = contacts()
    /**
     * By default the contact is returned unchanged, so callers get back exactly what they passed
     * in.
     */
    @Throws(IOException::class)
    suspend fun upsertContact(contact: Contact): Contact = contact
    /**
     * Reports success by default even though nothing is removed; removeTemplate does the same.
     */
    suspend fun removeContact(id: String): Boolean = true
    suspend fun syncRecords(): List<CallRecord> = records()
    /** 持久化通话记录；默认空操作。 */
    suspend fun persistRecord(record: CallRecord) {}
    /** 按住识别用的本地 ASR；未接入时返回 null。 */
    fun speechRecognizer(): PushToTalkRecognizer? = null

    /** 话术模板列表；默认返回空列表。 */
    suspend fun syncTemplates(): List<TemplateItem> = emptyList()
    /**
     * A null id is accepted, but the default returns null whatever the arguments, so callers must
     * handle receiving no item.
     */
    suspend fun upsertTemplate(id: String?, title: String, content: String): TemplateItem? = null
    suspend fun removeTemplate(id: String): Boolean = true

    suspend fun syncScriptTemplates(): List<ScriptTemplateItem> = emptyList()

    /** AI 设置页开关。 */
    suspend fun syncPreferenceFlags(): Map<String, Boolean> = emptyMap()
    /**
     * Writes nothing by default, so a later syncPreferenceFlags call still returns an empty map.
     */
    suspend fun savePreferenceFlags(flags: Map<String, Boolean>) {}
    /** 整段偏好设置（JSON 文本）；默认返回空对象。 */
    suspend fun syncPreferences(): String = "{}"
    suspend fun savePreferences(body: String) {}

    /** PC 扫码登录；默认因未连接后端而失败。 */
    suspend fun pcQrScan(qrId: String): Result<Unit> = Result.failure(IllegalStateException("未连接后端"))
    /**
     * Confirm fails with the same not-connected error as scan, while cancel simply returns.
     */
    suspend fun pcQrConfirm(qrId: String): Result<Unit> = Result.failure(IllegalStateException("未连接后端"))
    suspend fun pcQrCancel(qrId: String) {}

    /**
     * 发起 AI 外呼。
     */
    suspend fun startAiCall(request: OutboundCallRequest): AiCallSession
    /**
     * Abstract: each implementation decides how it emits updated sessions for the given one.
     */
    fun observeCall(session: AiCallSession): Flow<AiCallSession>
    suspend fun endCall(session: AiCallSession): AiCallSession
    suspend fun takeOver(session: AiCallSession): AiCallSession
    /** 默认将状态置为 InProgress，并将 isManual 置为 false，其余保持不变。 */
    suspend fun takeOverWithAi(session: AiCallSession): AiCallSession =
        session.copy(status = CallStatus.InProgress, isManual = false)
    /**
     * Abstract: each implementation decides how a session maps to a CallRecord.
     */
    fun recordFromSession(session: AiCallSession): CallRecord

    /** 真机拨号、指令注入与通话浮层；默认均为空操作。 */
    suspend fun placeManualDial(e164: String) {}
    suspend fun injectOwnerInstruction(session: AiCallSession, text: String) {}
    fun showCallOverlay(
        session: AiCallSession,
        isSpeakerOn: Boolean,
        isMuted: Boolean,
        isTakeover: Boolean,
        actions: CallOverlayActions,
    ) {}
    fun updateCallOverlay(
        session: AiCallSession,
        isSpeakerOn: Boolean,
        isMuted: Boolean,
        isTakeover: Boolean,
    ) {}
    fun hideCallOverlay() {}
    suspend fun endManualDial() {}
}
