/*
 * Tests the vivo IVR telephony gateway against recording proxies of the vivo SDK interfaces, a
 * fake dialer and a scripted AI engine. Each test builds a gateway whose controller forwards SDK
 * calls into the shared calls list. The call tests then pull the registered status and AI
 * callbacks back out of that list and fire their events in order. The remaining tests check the
 * ASR noise filter and what the controller and repository factory report when no SDK managers
 * exist.
 */
package cn.veltanix.nexcall.vivo

import android.content.ComponentName
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.data.AiConversationEngine
import cn.veltanix.nexcall.data.AiConversationStart
import cn.veltanix.nexcall.data.BackendNexCallRepository
import cn.veltanix.nexcall.data.InMemoryBackendEndpointStore
import cn.veltanix.nexcall.data.NexCallRepositoryFactory
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import com.vivo.enterprise.telecom.IVRAiCallback
import com.vivo.enterprise.telecom.IVRStatusListener
import java.lang.reflect.Proxy
import java.util.Collections
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The vivo IVR path with test doubles of the SDK interfaces, and the unsupported path of the SDK stand-in. */
@RunWith(AndroidJUnit4::class)
class VivoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val admin = ComponentName(context, VivoDeviceAdminReceiver::class.java)
    /**
     * Every proxy invocation appends its method name and arguments here, and the list is
     * synchronized so each append takes one lock whichever thread makes the call. Tests read it
     * afterwards to find registered callbacks and injected text.
     */
    private val calls = Collections.synchronizedList(mutableListOf<Pair<String, List<Any?>>>())
    private val placed = mutableListOf<String>()

    /** Test double of an SDK interface: records each call and answers true, 0 or the app's admin. */
    private inline fun <reified T : Any> fake(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        calls += method.name to args.orEmpty().toList()
        // The answer is chosen by the SDK method's return type. Boolean methods report success and
        // int methods return 0. Methods returning a ComponentName get this app's admin, and every
        // other return type gets null.
        when (method.returnType) {
            java.lang.Boolean.TYPE -> true
            Integer.TYPE -> 0
            ComponentName::class.java -> admin
            else -> null
        }
    } as T

    /**
     * Finds the latest record of the named setter and casts its second argument, index 1, to the
     * listener type, so a later registration replaces an earlier one.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> registered(name: String): T = calls.last { it.first == name }.second[1] as T

    /**
     * Collects the second argument of each injectTextToCall call in call order, so tests can
     * compare the exact sequence of spoken text.
     */
    private fun injected() = calls.filter { it.first == "injectTextToCall" }.map { it.second[1] }

    /**
     * Records each dialed number in placed; the notification and hang-up methods do nothing.
     */
    private val dialer = object : DeviceCallPlacer {
        override suspend fun placeCall(e164: String) { placed += e164 }
        override fun showOngoingCallNotification(number: String) {}
        override fun dismissOngoingCallNotification() {}
        override fun endCallNow() {}
        override suspend fun endCall() {}
    }

    /**
     * The engine's respond returns null, while respondStreaming emits one sentence echoing the
     * utterance, which is the reply the first test expects to be injected. Its summarize takes the
     * last line spoken by the other party, so it needs at least one such line.
     */
    private val engine = object : AiConversationEngine {
        override suspend fun startCall(request: OutboundCallRequest) = AiConversationStart("call-1", "您好，我是机主的助手。")
        override suspend fun respond(task: String, history: List<TranscriptLine>, utterance: String, callId: String): String? = null
        override suspend fun summarize(task: String, history: List<TranscriptLine>) = "对方说：${history.last { it.speaker == Speaker.Other }.text}"
        override suspend fun respondStreaming(task: String, history: List<TranscriptLine>, utterance: String, callId: String, onSentence: suspend (String) -> Unit) =
            onSentence("好的，已记下：$utterance")
    }

    /**
     * Only ivr, tts, telecom and adminManager are fakes; the other managers are null. Passing null
     * as the engine builds a gateway with no engine.
     */
    private fun gateway(engine: AiConversationEngine? = this.engine) = VivoIvrTelephonyGateway(
        VivoIvrController(context, ivr = fake(), tts = fake(), telecom = fake(), adminManager = fake(), infoManager = null, permissionManager = null, recordManager = null),
        dialer,
        engine,
    )

    private fun request(phone: String) =
        OutboundCallRequest(Contact("c1", "张三", phone, "", ""), "确认周五送货", DomesticLicensedVendor.AgoraConversationalAi, true, true)

    @Test
    fun outboundCallInjectsOpeningAndAiReplyAndEndsSummarized() = runTest {
        val gateway = gateway()
        // The spaced number reaches the dialer as "+8613800138000", so the gateway dials a
        // normalized E.164 number.
        val session = gateway.startOutboundCall(request("138 0013 8000"))
        assertEquals(listOf("+8613800138000"), placed)
        val updates = mutableListOf<AiCallSession>()
        val observing = launch { gateway.observe(session).toList(updates) }
        // Runs observe far enough for it to register its SDK listeners, which the two lines below
        // read back.
        runCurrent()
        val status = registered<IVRStatusListener>("setCallIVRStatusListener")
        val ai = registered<IVRAiCallback>("setCallIVRAiCallback")
        status.onCallStart()
        ai.onInitSuccess()
        // After the call start and init success, this step lets the gateway inject the opening
        // line.
        runCurrent()
        ai.onInjectEnd(0, null)
        // Moves the virtual clock forward one second after the opening ends and before the ASR
        // result arrives.
        advanceTimeBy(1_000)
        ai.onAsrResult("周五下午可以送到")
        runCurrent()
        ai.onInjectEnd(0, null)
        runCurrent()
        // Ending the call completes the observe flow, which lets the join return; the final update
        // must be Summarized, with the engine's summary.
        status.onCallEnd()
        observing.join()
        assertEquals(listOf("您好，我是机主的助手。", "好的，已记下：周五下午可以送到"), injected())
        assertEquals(CallStatus.Summarized, updates.last().status)
        assertEquals("对方说：周五下午可以送到", updates.last().summary)
    }

    @Test
    fun withoutAnEngineTheCallEndsWithTheFallbackSummary() = runTest {
        // With no engine, the summary is the fallback text naming the contact.
        val gateway = gateway(engine = null)
        val session = gateway.startOutboundCall(request("13800138000"))
        val last = async { gateway.observe(session).toList().last() }
        runCurrent()
        registered<IVRStatusListener>("setCallIVRStatusListener").onCallEnd()
        assertEquals("已通过 vivo 端侧 IVR 完成与 张三 的 AI 通话。", last.await().summary)
    }

    @Test
    fun outboundCallRefusedByTheDomesticPolicyNeverReachesTheDevice() = runTest {
        // Dialing "110" is refused with this message during startOutboundCall.
        val error = runCatching { gateway().startOutboundCall(request("110")) }.exceptionOrNull()
        assertEquals("禁止对紧急号码发起 AI 外呼", error?.message)
        // Both lists are empty, so the refusal happens before the dialer or any SDK method is
        // touched.
        assertTrue(placed.isEmpty() && calls.isEmpty())
    }

    @Test
    fun minimalAsrNoiseSkipsBlankLatinTailAndFillersButKeepsShortAnswers() {
        // Text that is only a blank and punctuation is skipped as "blank", while the
        // single-character answer "是" is kept. "okay" is skipped as latin_short, but "ok 3" is
        // kept.
        assertEquals("blank", detectMinimalAsrNoise(" 。", null).reason)
        assertFalse(detectMinimalAsrNoise("是", 100).shouldSkip)
        assertEquals("latin_short", detectMinimalAsrNoise("okay", null).reason)
        assertFalse(detectMinimalAsrNoise("ok 3", null).shouldSkip)
        // The second argument decides the tail case: "好吧" is skipped at 500 but kept at 5_000.
        // Four "嗯" are skipped as repeated filler, while three "啊" are kept.
        assertEquals("tail_fragment", detectMinimalAsrNoise("好吧", 500).reason)
        assertFalse(detectMinimalAsrNoise("好吧", 5_000).shouldSkip)
        assertEquals("repeated_filler", detectMinimalAsrNoise("嗯嗯嗯嗯", null).reason)
        assertFalse(detectMinimalAsrNoise("啊啊啊", null).shouldSkip)
    }

    @Test
    fun withoutManagersThereIsNoSupportAndTheFactoryReturnsTheBackendRepository() {
        // A controller built from the context alone has no managers, so every support flag is
        // false and the error names the missing IVRManager. The factory then returns the backend
        // repository.
        val support = VivoIvrController(context).inspectSupport()
        assertFalse(support.hasExpectedAdmin || support.supportsAiInject || support.supportsRealtimeInject)
        assertEquals("IVRManager unavailable", support.error)
        assertTrue(NexCallRepositoryFactory.create(context, InMemoryBackendEndpointStore()) is BackendNexCallRepository)
    }
}
