/*
 * Routes every live-call operation to the vivo IVR telephony gateway and forwards every data
 * operation unchanged to another NexCallRepository, so this class keeps no state of its own beyond
 * what it is given. Call methods return whatever session the gateway produces. Overlay methods do
 * nothing when no overlay controller was supplied. The speech recognizer is handed out exactly as
 * passed to the constructor. Contacts, records, templates, preferences and PC QR login all come
 * from the delegate, including its exceptions.
 */
package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.SubscriptionUsage
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import cn.veltanix.nexcall.vivo.CallOverlayController
import cn.veltanix.nexcall.vivo.VivoIvrTelephonyGateway
import java.io.IOException
import kotlinx.coroutines.flow.Flow

/**
 * vivo-only [NexCallRepository]: call layer uses [VivoIvrTelephonyGateway]；
 * 数据层仍走 [dataDelegate]。
 */
class VivoNexCallRepository(
    private val gateway: VivoIvrTelephonyGateway,
    private val dataDelegate: NexCallRepository,
    /** 语音输入识别器；可为 null。 */
    private val recognizer: PushToTalkRecognizer? = null,
    /** vivo AI 通话浮窗；null 时跳过。 */
    private val overlay: CallOverlayController? = null,
) : NexCallRepository, RemoteContactRepository {

    /**
     * Returns the constructor argument as is, so callers must handle null when no recognizer was
     * supplied.
     */
    override fun speechRecognizer(): PushToTalkRecognizer? = recognizer

    // ---- call layer → IVR gateway ----

    override suspend fun startAiCall(request: OutboundCallRequest): AiCallSession =
        gateway.startOutboundCall(request)

    /**
     * The gateway's flow is returned directly, with nothing added or filtered, so its emission and
     * completion rules apply unchanged.
     */
    override fun observeCall(session: AiCallSession): Flow<AiCallSession> =
        gateway.observe(session)

    /**
     * Each call-layer method returns the session the gateway produces rather than the one passed
     * in, so callers should keep using the returned value.
     */
    override suspend fun takeOver(session: AiCallSession): AiCallSession =
        gateway.takeOver(session)

    override suspend fun endCall(session: AiCallSession): AiCallSession =
        gateway.endCall(session)

    /**
     * The number is forwarded unchanged; no formatting or validation happens here.
     */
    override suspend fun placeManualDial(e164: String) {
        gateway.placeManualDial(e164)
    }

    override suspend fun endManualDial() {
        gateway.endManualDial()
    }

    /**
     * Only the session's contact and task reach the gateway, so a new session comes back rather
     * than the passed one being continued.
     */
    override suspend fun takeOverWithAi(session: AiCallSession): AiCallSession =
        gateway.takeOverWithAi(session.contact, session.task)

    /**
     * With no overlay controller this is a no-op, and update and hide below behave the same way.
     */
    override fun showCallOverlay(
        session: AiCallSession,
        isSpeakerOn: Boolean,
        isMuted: Boolean,
        isTakeover: Boolean,
        actions: CallOverlayActions,
    ) {
        overlay?.show(session, isSpeakerOn, isMuted, isTakeover, actions)
    }

    override fun updateCallOverlay(
        session: AiCallSession,
        isSpeakerOn: Boolean,
        isMuted: Boolean,
        isTakeover: Boolean,
    ) {
        overlay?.update(session, isSpeakerOn, isMuted, isTakeover)
    }

    override fun hideCallOverlay() {
        overlay?.dismiss()
    }

    /**
     * Only the text is passed on; the session argument does not reach the gateway.
     */
    override suspend fun injectOwnerInstruction(session: AiCallSession, text: String) {
        gateway.injectOwnerInstruction(text)
    }

    // ---- data layer → remote delegation ----

    override fun contacts(): List<Contact> = dataDelegate.contacts()

    /**
     * From here on every method passes straight to the delegate, with no caching, merging or error
     * handling in this class.
     */
    override fun records(): List<CallRecord> = dataDelegate.records()

    override fun preferences(): CallPreferences = dataDelegate.preferences()

    override fun usage(): SubscriptionUsage = dataDelegate.usage()

    override fun recordFromSession(session: AiCallSession): CallRecord =
        dataDelegate.recordFromSession(session)

    override suspend fun persistRecord(record: CallRecord) = dataDelegate.persistRecord(record)

    /**
     * Declaring IOException lets Java callers catch the delegate's I/O failure, which propagates
     * unchanged.
     */
    @Throws(IOException::class)
    override suspend fun syncContacts(): List<Contact> = dataDelegate.syncContacts()

    @Throws(IOException::class)
    override suspend fun upsertContact(contact: Contact): Contact = dataDelegate.upsertContact(contact)

    override suspend fun removeContact(id: String): Boolean = dataDelegate.removeContact(id)

    override suspend fun syncRecords(): List<CallRecord> = dataDelegate.syncRecords()

    override suspend fun syncTemplates(): List<TemplateItem> = dataDelegate.syncTemplates()

    override suspend fun upsertTemplate(id: String?, title: String, content: String): TemplateItem? =
        dataDelegate.upsertTemplate(id, title, content)

    override suspend fun removeTemplate(id: String): Boolean = dataDelegate.removeTemplate(id)

    override suspend fun syncScriptTemplates(): List<ScriptTemplateItem> = dataDelegate.syncScriptTemplates()

    override suspend fun syncPreferenceFlags(): Map<String, Boolean> = dataDelegate.syncPreferenceFlags()

    override suspend fun savePreferenceFlags(flags: Map<String, Boolean>) =
        dataDelegate.savePreferenceFlags(flags)

    override suspend fun syncPreferences(): String = dataDelegate.syncPreferences()

    override suspend fun savePreferences(body: String) = dataDelegate.savePreferences(body)

    override suspend fun pcQrScan(qrId: String): Result<Unit> = dataDelegate.pcQrScan(qrId)

    override suspend fun pcQrConfirm(qrId: String): Result<Unit> = dataDelegate.pcQrConfirm(qrId)

    override suspend fun pcQrCancel(qrId: String) = dataDelegate.pcQrCancel(qrId)
}
