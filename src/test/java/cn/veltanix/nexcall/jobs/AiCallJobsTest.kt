/*
 * Runs whole AI-call flows through MainActivity against the stub server: a single call, a call
 * with owner takeover and hand-back, and a group call. Each test first posts its own CRM contacts
 * over plain HTTP, then signs in and picks them, so the app loads them fresh. A random
 * six-character suffix on names and texts keeps runs that share the server apart. Each test ends
 * by checking the server's raw records as well as the screen.
 */
package cn.veltanix.nexcall.jobs

import android.content.Context
import android.media.AudioManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 5-7: AI call, during a call, group call; from MainActivity against the stubs/ server. */
@RunWith(AndroidJUnit4::class)
class AiCallJobsTest {
    @get:Rule(order = 0)
    val endpoint = StubEndpointRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit makes a new instance for each test, so every test gets its own suffix.
     */
    private val suffix = UUID.randomUUID().toString().take(6)

    /**
     * Setting substring to true matches text inside longer nodes, which transcript and record
     * lines need because they wrap the task.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(text: String, index: Int = 0) {
        // The index counts text fields in the semantics tree, so the same index can mean a
        // different field on another screen.
        compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)
    }

    /** A contact of the CRM (shared server state, so a unique name), loaded by the app on sign-in. */
    private fun crmContact(name: String, phone: String) {
        // Posts straight to the server without going through the app.
        val connection = URL("${StubEndpointRule.HTTP}/api/crm/contacts").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Name and phone go into the JSON without escaping, so they must not contain quotes or
        // backslashes.
        connection.outputStream.use { it.write("""{"name":"$name","phone":"$phone"}""".toByteArray()) }
        // Any status other than 200 fails the test before the UI is touched.
        check(connection.responseCode == 200)
    }

    private fun logIn() {
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("点击登录").performClick()
        // This login form has two fields, user then password, so the index-0 and index-1 fields
        // get them.
        type(StubEndpointRule.USER, 0)
        type(StubEndpointRule.PASSWORD, 1)
        compose.onNodeWithText("登录").performClick()
        waitFor("演示用户")
        // The helper ends on the AI call tab, where pickContact expects to start.
        compose.onNodeWithText("AI 通话").performClick()
    }

    private fun pickContact(name: String) {
        compose.onNodeWithText("添加联系人", substring = true).performClick()
        waitFor("搜索")
        type(name)
        compose.mainClock.advanceTimeBy(2_100) // the toast in the middle takes taps for 2 s
        // onLast picks the last node with the name, because the search field holding the typed
        // name matches it too.
        compose.onAllNodesWithText(name).onLast().performClick()
        waitFor("已添加联系人")
    }

    /**
     * Reads the whole record list as raw text; checks use contains, so any record with the text
     * passes.
     */
    private fun serverRecords() = URL("${StubEndpointRule.HTTP}/api/v1/records").readText()

    @Test
    fun aiCallRunsLiveAndEndsInASavedRecord() {
        val name = "客户$suffix"
        // 139 followed by a random eight-digit tail, such as 13912345678, is an 11-digit mobile
        // that the domestic policy accepts.
        crmContact(name, "139${(10_000_000..99_999_999).random()}")
        logIn()
        pickContact(name)
        // The task is still empty: the policy refuses the call with its message.
        compose.onNodeWithContentDescription("AI 拨打").performClick()
        waitFor("请先写清楚 AI 需要完成的通话任务")
        val task = "确认周五的送货时间$suffix"
        type(task)
        // This second tap, now with a task typed, starts the call.
        compose.onNodeWithContentDescription("AI 拨打").performClick()
        // The active call screen: the status and the transcript pushed over the WebSocket.
        waitFor("AI 通话中")
        waitFor("我打电话是想跟您说：$task", substring = true)
        // The session ends summarized: back on the AI call tab, a record at the top of Records, saved.
        waitFor("通话已结束并生成摘要")
        compose.onNodeWithText("记录").performClick()
        waitFor("任务：$task", substring = true)
        // The record is checked on the server as well, not only on screen.
        assertTrue(serverRecords().contains("任务：$task"))
    }

    @Test
    fun duringACallTakeOverInstructSpeakerMuteHandBackAndEnd() {
        val name = "客户$suffix"
        crmContact(name, "139${(10_000_000..99_999_999).random()}")
        logIn()
        pickContact(name)
        type("提醒明天上午来取合同$suffix")
        compose.onNodeWithContentDescription("AI 拨打").performClick()
        // Waits for the call screen's takeover button to appear before tapping it.
        waitFor("接管")
        compose.onNodeWithText("接管").performClick()
        waitFor("交还 AI")
        waitFor("机主已接管通话，AI 停止发言")
        compose.onNodeWithContentDescription("免提").performClick()
        compose.onNodeWithContentDescription("静音").performClick()
        val audio = ApplicationProvider.getApplicationContext<Context>().getSystemService(AudioManager::class.java)!!
        // The two toggles change the AudioManager's state that Robolectric provides, not only the
        // icons.
        assertTrue(audio.isSpeakerphoneOn && audio.isMicrophoneMute)
        // Back on the AI call tab, the live call's card leads back to the active call screen.
        compose.onNodeWithText("‹").performClick()
        // The same 2.1 s clock step as in pickContact, so the toast no longer takes the scroll and
        // the tap.
        compose.mainClock.advanceTimeBy(2_100)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("本人接管"))
        compose.onNodeWithText("本人接管").performClick()
        // The instruction field is on the call detail screen.
        compose.onNodeWithContentDescription("发送指令").performClick()
        val instruction = "合同在前台$suffix"
        type(instruction)
        // The ➤ button sends the typed instruction.
        compose.onNodeWithText("➤").performClick()
        waitFor("已让 AI 转达：$instruction")
        compose.onNodeWithText("‹").performClick()
        // Handed back, the call is followed again: the owner's line comes over the WebSocket.
        compose.onNodeWithText("交还 AI").performClick()
        // The instruction shows up as a transcript line, which confirms the app follows the call
        // again after hand-back.
        waitFor(instruction)
        waitFor("接管")
        compose.onNodeWithText("挂断").performClick()
        waitFor("通话已结束")
        // The instruction must also be stored in the server's record.
        assertTrue(serverRecords().contains(instruction))
    }

    @Test
    fun groupCallCallsEachInTurnIntoOneGroupRecord() {
        crmContact("组员甲$suffix", "139${(10_000_000..99_999_999).random()}")
        crmContact("组员乙$suffix", "12345") // a number the domestic policy refuses: skipped with its reason
        logIn()
        compose.onNodeWithText("通讯录").performClick()
        compose.onNodeWithContentDescription("多选建群组").performClick()
        // Searching for the suffix lists both seeded members and nothing from other runs.
        type(suffix)
        compose.mainClock.advanceTimeBy(2_100)
        // The lower row first: once one is chosen, the bar of the chosen contacts lies over it.
        compose.onAllNodesWithText("组员乙$suffix").onLast().performClick()
        compose.onAllNodesWithText("组员甲$suffix").onLast().performClick()
        compose.onNodeWithText("批量AI").performClick()
        // Both members join the group, including the one the policy refuses; the refusal only
        // comes when the group is dialed.
        waitFor("AI 群组 · 2 人")
        compose.onNodeWithContentDescription("AI 拨打").performClick()
        waitFor("群组通话已完成并生成一条对话记录")
        compose.onNodeWithText("记录").performClick()
        waitFor("组员乙$suffix：仅支持大陆手机号、固定电话或 400 号码", substring = true)
        // One record for the group: the called member's summary and the skipped one's reason.
        assertTrue(serverRecords().contains("组员甲$suffix：任务：") && serverRecords().contains("组员乙$suffix：仅支持大陆手机号"))
    }
}
