package cn.veltanix.nexcall.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import cn.veltanix.nexcall.jobs.StubEndpointRule
import cn.veltanix.nexcall.ui.main.MainScreenViewModel
import cn.veltanix.nexcall.ui.main.NexCallIntent
import cn.veltanix.nexcall.ui.main.NexCallUiState
import java.util.UUID
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app's own classes against the running stubs/server.js (bash stubs/start.sh). */
@RunWith(AndroidJUnit4::class)
class StubServerTest {
    @get:Rule
    val endpoint = StubEndpointRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val endpointStore = SharedPreferencesBackendEndpointStore(context)
    private val authStore = SharedPreferencesAuthTokenStore(context)
    private val repository by lazy { NexCallRepositoryFactory.create(context, endpointStore, { authStore.token() }) }
    private val suffix = UUID.randomUUID().toString().take(8)
    private val contact = Contact("c-$suffix", "测试$suffix", "13800138000", "客户", "")

    @Test
    fun outboundCallRunsOverTheSocketToASummarizedSession() = runBlocking {
        val session = repository.startAiCall(OutboundCallRequest(contact, "确认明天的会议", DomesticLicensedVendor.AgoraConversationalAi, true, true))
        assertEquals(CallStatus.Dialing, session.status)
        repository.injectOwnerInstruction(session, "改到下午三点")
        val last = withTimeout(15_000) { repository.observeCall(session).toList() }.last()
        assertEquals(CallStatus.Summarized, last.status)
        assertTrue(last.summary.orEmpty().startsWith("任务：确认明天的会议。"))
        assertTrue(last.transcript.any { it.speaker == Speaker.Owner && it.text == "改到下午三点" })
        assertTrue(last.transcript.any { it.speaker == Speaker.Other && it.text.contains(contact.name) })
    }

    @Test
    fun recordIsSavedThenListed() = runBlocking {
        val lines = listOf(TranscriptLine("1", Speaker.Ai, "您好", "00:00"), TranscriptLine("2", Speaker.Other, "好的", "00:00"))
        val record = CallRecord("record-$suffix", contact.name, contact.phone, "已约好", "01:05", "刚刚", listOf("vip"), transcript = lines, participants = listOf(contact))
        repository.persistRecord(record)
        val listed = repository.syncRecords().single { it.id == record.id }
        assertEquals(listOf("vip"), listed.tags)
        assertEquals(listOf(contact.copy(role = "")), listed.participants)
        assertEquals("01:05", listed.durationLabel)
        assertEquals(lines.map { it.speaker to it.text }, listed.transcript.map { it.speaker to it.text })
    }

    @Test
    fun contactIsSavedThenListedOnVeltanix() = runBlocking {
        val saved = repository.upsertContact(contact)
        assertEquals(contact, saved)
        assertEquals(listOf(contact), repository.syncContacts().filter { it.id == contact.id })
    }

    @Test
    fun templateIsCreatedEditedAndDeleted() = runBlocking {
        val created = repository.upsertTemplate(null, "标题$suffix", "内容")!!
        assertTrue(created in repository.syncTemplates())
        repository.upsertTemplate(created.id, "改$suffix", "新内容")
        assertEquals(listOf("改$suffix" to "新内容"), repository.syncTemplates().filter { it.id == created.id }.map { it.title to it.content })
        assertTrue(repository.removeTemplate(created.id))
        assertTrue(repository.syncTemplates().none { it.id == created.id })
    }

    @Test
    fun loginIsRefusedWithAWrongPasswordAndAcceptedWithTheRightOne() {
        val viewModel = MainScreenViewModel(repository, endpointStore, authStore)
        viewModel.onIntent(NexCallIntent.UpdateLoginUsername(StubEndpointRule.USER))
        viewModel.onIntent(NexCallIntent.UpdateLoginPassword("wrong"))
        viewModel.onIntent(NexCallIntent.SubmitLogin)
        assertEquals("账号或密码错误", awaitState(viewModel) { it.authStatus != "登录中…" }.authStatus)
        assertNull(authStore.token())
        viewModel.onIntent(NexCallIntent.UpdateLoginPassword(StubEndpointRule.PASSWORD))
        viewModel.onIntent(NexCallIntent.SubmitLogin)
        val state = awaitState(viewModel) { it.isLoggedIn }
        assertEquals("演示用户" to "演示企业", state.accountName to state.accountCompanyName)
        assertTrue(authStore.token().orEmpty().startsWith("nxs-"))
    }

    private fun awaitState(viewModel: MainScreenViewModel, condition: (NexCallUiState) -> Boolean): NexCallUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition(viewModel.uiState.value) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return viewModel.uiState.value
    }
}
