/*
 * Tests the repository's mapping between wire DTOs and domain types, and how it turns HTTP
 * failures into exceptions, against a MockWebServer. The repository points both its direct base
 * URL and its stored endpoint at that server. Its tokenProvider lambda reads the mutable token
 * field on each request, so a test can change the token between calls. Queued responses are served
 * one per request, in order, and the server is shut down after each test.
 */
package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.DomesticLicensedVendor
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.telephony.OutboundCallRequest
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BackendNexCallRepositoryTest {
    private val server = MockWebServer()
    /**
     * This is read through tokenProvider on every request; while it is null no Authorization
     * header is sent, as the bearer test checks.
     */
    private var token: String? = null
    private val base = server.url("/").toString()
    private val repository = BackendNexCallRepository(
        veltanixHttpBaseUrl = base,
        endpointStore = InMemoryBackendEndpointStore(BackendEndpointConfig(base, "ws://localhost:${server.port}")),
        tokenProvider = { token },
    )
    private val contact = Contact("c1", "李总", "138 0013 8000", "客户", "n")

    @After
    fun stop() = server.shutdown()

    /**
     * The transcripts arrive in reverse seq order (seq 1 before seq 0), so seeing 一 before 二 after
     * mapping shows sorting by seq. Status, vendor and speaker can be swapped in to test each wire
     * value.
     */
    private fun sessionJson(status: String = "in_progress", vendor: String = "ronglian_sip", speaker: String = "other") =
        """{"id":"s1","status":"$status","contact":{"id":"c1","name":"李总","phone":"138 0013 8000"},"task":"改期",
        "vendor":"$vendor","normalized_number":"13800138000","elapsed_seconds":65,"summary":"好",
        "transcripts":[{"id":"t2","seq":1,"speaker":"$speaker","text":"二","elapsed_seconds":65},
        {"id":"t1","seq":0,"speaker":"ai","text":"一","elapsed_seconds":5}]}"""

    /**
     * Decodes with the repository's own json instance, so the same decoding settings apply as in
     * the repository.
     */
    private fun session(status: String = "in_progress", vendor: String = "ronglian_sip", speaker: String = "other") =
        repository.json.decodeFromString<BackendSessionDto>(sessionJson(status, vendor, speaker)).toDomain()

    @Test
    fun sessionMapsContactTranscriptAndEachWireValue() {
        val mapped = session()
        // The mapped contact takes normalized_number, 13800138000, not the spaced phone. Role and
        // note come back empty because the session's contact carries neither.
        assertEquals(Contact("c1", "李总", "13800138000", "", ""), mapped.contact)
        // Seconds become minutes:seconds: 5 gives 00:05 and 65 gives 01:05.
        assertEquals(listOf("一" to "00:05", "二" to "01:05"), mapped.transcript.map { it.text to it.timeLabel })
        assertEquals("01:05", mapped.elapsedSeconds.toClock())
        val statuses = listOf("created", "dialing", "ringing", "answered", "in_progress", "human_takeover", "ended", "summarized", "failed")
        assertEquals(
            listOf(CallStatus.Created, CallStatus.Dialing, CallStatus.Ringing, CallStatus.Answered, CallStatus.InProgress,
                CallStatus.HumanTakeover, CallStatus.Ended, CallStatus.Summarized, CallStatus.Failed, CallStatus.Failed),
            (statuses + "unknown").map { session(status = it).status },
        )
        // Every enum entry is round-tripped through its wire string, so an entry added without a
        // mapping fails here.
        DomesticLicensedVendor.entries.forEach { assertEquals(it, session(vendor = it.toWireValue()).vendor) }
        // An unknown vendor string falls back to one fixed entry, and an unknown speaker falls
        // back to Speaker.System.
        assertEquals(DomesticLicensedVendor.AgoraConversationalAi, session(vendor = "unknown").vendor)
        Speaker.entries.forEach { assertEquals(it, session(speaker = it.toBackendString()).transcript[1].speaker) }
        assertEquals(Speaker.System, session(speaker = "unknown").transcript[1].speaker)
    }

    @Test
    fun recordAndContactMapBothWaysWithParticipantTags() {
        // A duration of 205 s must read 03:25. Tags starting with participant: become contacts,
        // and the one with too few fields is dropped.
        val record = BackendRecordDto(
            "r1", "群组", "p", "s", 205, listOf("vip", "participant:c2|王|138|0013", "participant:bad"),
            listOf(BackendTranscriptDto("b", 1, "other", "二", 9), BackendTranscriptDto("a", 0, "owner", "一", 3)),
        ).toDomain()
        assertEquals(listOf("vip"), record.tags)
        // Only the first two separators split off the id and the name, so the phone keeps its
        // inner "|" as 138|0013.
        assertEquals(listOf(Contact("c2", "王", "138|0013", "", "")), record.participants)
        assertEquals("03:25", record.durationLabel)
        // The transcript is sorted by seq: owner at seq 0 comes before other at seq 1, though they
        // were listed the other way round.
        assertEquals(listOf(Speaker.Owner, Speaker.Other), record.transcript.map { it.speaker })
        // Existing participant tags, here c9, are removed. One tag per given contact is appended
        // as id|name|phone, with the phone left unnormalized.
        assertEquals(
            listOf("vip", "participant:c1|李总|138 0013 8000"),
            listOf("vip", "participant:c9|A|1").withParticipantTags(listOf(contact)),
        )
        assertEquals(
            """{"id":"c1","name":"李总","phone":"138 0013 8000","role":"客户","note":"n"}""",
            repository.json.encodeToString(contact.toBackendDto()),
        )
        // Both DTO types serialize to identical JSON, with all five fields in the same order.
        assertEquals("""{"id":"c1","name":"李总","phone":"138 0013 8000","role":"客户","note":"n"}""", repository.json.encodeToString(contact.toVeltanixDto()))
    }

    @Test
    fun failuresCarryTheServersDetail() = runBlocking {
        // Each enqueue answers only the next request, so the four calls below use up these four
        // responses in order.
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"detail":"通话任务不能为空"}"""))
        // The blank task still reaches the server, so the repository does not refuse it before
        // sending.
        val request = OutboundCallRequest(contact, " ", DomesticLicensedVendor.AliyunVoice, true, true)
        // A JSON body with a detail field becomes "HTTP <code>: <detail>".
        assertEquals("HTTP 422: 通话任务不能为空", assertThrows(IOException::class.java) { runBlocking { repository.startAiCall(request) } }.message)
        server.enqueue(MockResponse().setResponseCode(404).setBody("<html>"))
        // A body that is not JSON falls back to the status's reason phrase; MockWebServer gives
        // 4xx codes the phrase Client Error.
        assertEquals("HTTP 404: Client Error", assertThrows(IOException::class.java) { runBlocking { repository.syncTemplates() } }.message)
        server.enqueue(MockResponse().setBody("""{"ok":false,"error":"未认证"}"""))
        // A 200 response with ok false still fails, and the message is the error field alone, with
        // no HTTP prefix.
        assertEquals("未认证", assertThrows(IOException::class.java) { runBlocking { repository.syncContacts() } }.message)
        server.enqueue(MockResponse().setResponseCode(500))
        // upsertTemplate answers a server error with null instead of throwing, unlike the calls
        // above.
        assertNull(repository.upsertTemplate(null, "T", "C"))
    }

    @Test
    fun bearerHeaderIsSentOnceATokenIsStored() = runBlocking {
        // Two empty arrays answer the two syncTemplates calls. takeRequest returns requests in
        // arrival order, so the first request lacks the header and the second carries the token
        // set between the calls.
        server.enqueue(MockResponse().setBody("[]"))
        server.enqueue(MockResponse().setBody("[]"))
        repository.syncTemplates()
        token = "tok-1"
        repository.syncTemplates()
        assertNull(server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer tok-1", server.takeRequest().getHeader("Authorization"))
    }
}
