/*
 * Drives MainActivity through the records thread, the group thread, the template manager, the
 * template picker and the preferences screen, and checks both what the UI shows and what the
 * server holds afterwards. The rules run in a fixed order: the endpoint rule points the app at the
 * local server, the seeding watcher runs the current test's entry in seeds, and only then does the
 * compose rule launch the activity, so seeded data already exists when the first screen loads. The
 * same backend repository seeds data and, through waitServer, polls the server until a UI action
 * has landed. The random suffix and phone keep each run's rows apart on the shared server.
 */
package cn.veltanix.nexcall.jobs

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.MainActivity
import cn.veltanix.nexcall.data.BackendEndpointConfig
import cn.veltanix.nexcall.data.BackendNexCallRepository
import cn.veltanix.nexcall.data.InMemoryBackendEndpointStore
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import kotlin.random.Random

/**
 * Jobs 8 (records), 10 (templates) and 11 (preferences) from MainActivity against the stubs/ server.
 * The server is shared, so every name carries a random suffix; [seeds] run before the activity starts.
 */
@RunWith(AndroidJUnit4::class)
class RecordsTemplatesPreferencesJobsTest {
    /**
     * Order 0: the endpoint setting is saved before the seeding watcher or the activity reads it.
     */
    @get:Rule(order = 0)
    val endpoint = StubEndpointRule()

    // The app's own repository, pointed at the stub, seeds and reads back what the server holds.
    private val backend = BackendNexCallRepository(
        endpointStore = InMemoryBackendEndpointStore(BackendEndpointConfig(StubEndpointRule.HTTP, StubEndpointRule.WS)),
    )
    /**
     * A six-digit string from 100000 up to 999998 (the upper bound of nextInt is exclusive). It
     * goes into ids, names, summaries and transcripts, so every lookup by text matches only this
     * instance's data.
     */
    private val suffix = Random.nextInt(100_000, 999_999).toString()
    /**
     * "139" plus eight digits gives an eleven-digit number such as 13912345678. The seeded
     * contact, the seeded record and the first group member all share it.
     */
    private val phone = "139${Random.nextInt(10_000_000, 99_999_999)}"
    /**
     * Seeding work keyed by test method name and filled in init. A test without an entry seeds
     * nothing.
     */
    private val seeds = mutableMapOf<String, suspend () -> Unit>()

    /**
     * Order 1 sits between the endpoint rule and the compose rule at order 2, so seeding runs
     * after the endpoint is set and before the activity exists.
     */
    @get:Rule(order = 1)
    val seeding = object : TestWatcher() {
        // starting() runs before the test body. runBlocking holds the rule chain until the server
        // has answered, and `?: Unit` turns a missing entry into a no-op.
        override fun starting(description: Description) = runBlocking { seeds[description.methodName]?.invoke() ?: Unit }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 s until at least one node carries the text. Set substring for partial
     * matches. A timeout throws and fails the test.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The reverse of waitFor, with exact matching only.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Goes through the activity's back dispatcher inside the scenario, the same path a system Back
     * takes.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Each poll blocks on a network round trip and is retried until the check holds or 10 s pass.
     * This confirms server state rather than screen state.
     */
    private fun waitServer(check: suspend () -> Boolean) = compose.waitUntil(10_000) { runBlocking { check() } }

    /**
     * Fields are found by their placeholder text. The button needs a click action as well, because
     * plain "登录" text can appear elsewhere on the screen.
     */
    private fun login() {
        compose.onNodeWithText("请输入账号").performTextInput(StubEndpointRule.USER)
        compose.onNodeWithText("请输入密码").performTextInput(StubEndpointRule.PASSWORD)
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
    }

    // The composer bar is the thread screen's last part, and its call button its last clickable.
    private fun requestThreadCall() = compose.onAllNodes(hasClickAction() and !hasSetTextAction()).onLast().performClick()

    /**
     * Every record from one instance shares the id record-jobs-<suffix>. A non-empty participants
     * list makes the record a group thread, and the suffix in the summary and transcript lets the
     * test find them.
     */
    private fun record(name: String, participants: List<Contact> = emptyList()) = CallRecord(
        id = "record-jobs-$suffix", contactName = name, phone = phone, summary = "已确认周五到访 $suffix",
        durationLabel = "01:05", timeLabel = "", tags = emptyList(),
        transcript = listOf(TranscriptLine("1", Speaker.Ai, "您好，我是 AI 助手 $suffix", "")),
        participants = participants,
    )

    /**
     * init runs when the instance is built, before any rule, so the map is filled by the time the
     * watcher starts. Each lambda captures this instance's suffix and phone.
     */
    init {
        seeds["recordThreadShowsTranscriptAndCallsAfterPreview"] = {
            backend.upsertContact(Contact("jobs-$suffix", "记录$suffix", phone, "", ""))
            backend.persistRecord(record("记录$suffix"))
        }
        // Only the first member uses the test phone. The second member has a fixed number.
        val members = listOf(Contact("m1-$suffix", "成员甲$suffix", phone, "", ""), Contact("m2-$suffix", "成员乙$suffix", "13700001111", "", ""))
        // No contact is saved under the group name, which the refused call at the end of the group
        // test depends on.
        seeds["groupThreadListsMembersAndRefusesCallWithoutContact"] = { backend.persistRecord(record("群聊$suffix", members)) }
        // A saved sections body holds strings and arrays beside the flags: the flags still load.
        seeds["preferencesLoadOnStartAndSaveSwitchesAndSections"] = {
            backend.savePreferences("""{"call_style":"亲切自然","dial_rules":["每次拨打前确认"],"privacy_guard":false}""")
        }
    }

    /**
     * A seeded record opens, shows its transcript, previews a call request, cancels it, then
     * confirms a call that first asks for a login.
     */
    @Test
    fun recordThreadShowsTranscriptAndCallsAfterPreview() {
        val name = "记录$suffix"
        // Bottom tab for the records list.
        compose.onNodeWithText("记录").performClick()
        waitFor(name)
        compose.onNodeWithText(name).performClick()
        waitFor("已确认周五到访 $suffix")
        // The transcript is hidden until this toggle is pressed.
        compose.onNodeWithText("查看对话记录").performClick()
        compose.onNodeWithText("您好，我是 AI 助手 $suffix").assertExists()

        // The composer is the only editable node on the thread screen, so an unqualified
        // hasSetTextAction finds it.
        compose.onNode(hasSetTextAction()).performTextInput("确认明天十点的会议")
        requestThreadCall()
        waitFor("确认后开始通话")
        // The preview must echo the typed text, matched as a substring inside a longer sentence.
        compose.onNodeWithText("确认明天十点的会议", substring = true).assertExists()
        compose.onNodeWithText("取消").performClick()
        waitGone("确认后开始通话")

        // A second request is confirmed this time, rather than cancelled.
        requestThreadCall()
        compose.onNodeWithText("确认呼叫").performClick()
        // Logged out, the call asks for the login first and starts once it succeeds.
        waitFor("请先登录", substring = true)
        login()
        // "接管" appears once the call screen is up. The record name must still be on screen.
        waitFor("接管")
        assertTrue(compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * Opens the member list of a seeded group record, then checks that calling the group is
     * refused because no contact carries its name.
     */
    @Test
    fun groupThreadListsMembersAndRefusesCallWithoutContact() {
        val name = "群聊$suffix"
        compose.onNodeWithText("记录").performClick()
        waitFor(name)
        compose.onNodeWithText(name).performClick()
        // Both text and a click action are required, so the button is picked rather than text that
        // merely contains the character.
        compose.onNode(hasText("群") and hasClickAction()).performClick()
        waitFor("群组成员")
        compose.onNodeWithText("成员甲$suffix").assertExists()
        compose.onNodeWithText("成员乙$suffix").assertExists()
        // Back closes the member list so that the composer's call button is again the last
        // clickable node.
        back()

        requestThreadCall()
        compose.onNodeWithText("确认呼叫").performClick()
        waitFor("未找到联系人「$name」，请先在通讯录添加")
    }

    /**
     * Runs a full template lifecycle: the order of the list, a pull-to-refresh, the common
     * templates, then creating, editing and deleting a custom one. Each change is checked against
     * the server through syncTemplates.
     */
    @Test
    fun customTemplatesAreCreatedEditedAndDeletedOnTheBackend() {
        val title = "模板$suffix"
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("话术模板").performClick()
        // Logged out: the manager asks for the login and opens once it succeeds.
        waitFor("请先登录后管理话术模板")
        login()
        // "账款提醒" appearing means the list has loaded after the login.
        waitFor("账款提醒")
        // The server lists the personal 上门预约 first; the enterprise 账款提醒 is shown above it.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("上门预约"))
        assertTrue(top("账款提醒") < top("上门预约"))
        // The list scrolls back to the top so the swipe down starts a refresh rather than a
        // scroll.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("话术模板"))
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("话术模板已刷新")
        waitGone("话术模板已刷新") // the toast takes the taps while it shows
        // Opens the common templates list, which must contain 迟到说明.
        compose.onNodeWithText("常用话术模板").performClick()
        compose.onNodeWithText("迟到说明").assertExists()
        back()

        compose.onNodeWithText("自定义话术模板").performClick()
        compose.onNodeWithText("新增").performClick()
        compose.onNodeWithText("请输入模板名称").performTextInput(title)
        compose.onNodeWithText("内容").performTextInput("打给王五，确认合同 $suffix")
        compose.onNodeWithText("Save").performClick()
        waitFor(title)
        // The UI showing the title does not prove the save; this poll waits until the server lists
        // it.
        waitServer { backend.syncTemplates().any { it.title == title } }

        compose.onNodeWithText(title).performClick()
        // The content field is found by its current text and replaced entirely.
        compose.onNodeWithText("打给王五，确认合同 $suffix").performTextReplacement("打给王五，改到周一 $suffix")
        compose.onNodeWithText("Save").performClick()
        // Only the start is compared; the full value still carries the suffix.
        waitServer { backend.syncTemplates().any { it.title == title && it.content.startsWith("打给王五，改到周一") } }

        // Swiping the row left reveals its delete action.
        compose.onNodeWithText(title).performTouchInput { swipeLeft() }
        // The 删除 node must sit beside the title, so a delete action on another row cannot be
        // pressed.
        compose.onNode(hasText("删除") and hasAnySibling(hasText(title, substring = true))).performClick()
        waitGone(title)
        waitServer { backend.syncTemplates().none { it.title == title } }
    }

    /**
     * From the AI call tab, the picker asks for a login, applies an enterprise script (a clear
     * button appears), clears it, then applies a common template whose text fills the instruction.
     */
    @Test
    fun pickerAppliesEnterpriseScriptAndTemplateToTheAiCall() {
        compose.onNodeWithContentDescription("企业话术模板").performClick()
        waitFor("请先登录后使用话术模板")
        login()
        waitFor("账款提醒")
        compose.onNodeWithText("账款提醒").performClick()
        // The clear button exists only while a template is applied, so its appearance confirms the
        // choice.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("清除话术模板").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("账款提醒", substring = true).assertExists()
        compose.onNodeWithContentDescription("清除话术模板").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("清除话术模板").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithContentDescription("企业话术模板").performClick()
        // 迟到说明 lies below the fold of the picker and must be scrolled into view first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("迟到说明"))
        compose.onNodeWithText("迟到说明").performClick()
        waitFor("打给李总，告诉他我堵车会晚到 10 分钟，让他先过一下昨天的方案。")
    }

    /**
     * Seeded preferences load on start, and switching privacy guard and picking a call style both
     * reach the server.
     */
    @Test
    fun preferencesLoadOnStartAndSaveSwitchesAndSections() {
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("偏好").performClick()
        // The four switches in order: opening disclosure, auto summary, privacy guard, silent dial.
        val privacy = compose.onAllNodes(isToggleable())[2]
        // Off because the seed stored privacy_guard false.
        privacy.assertIsOff()
        // The seeded call_style is shown even though dial_rules, an array, sits in the same body.
        compose.onNodeWithText("亲切自然").assertExists()

        privacy.performClick()
        // The stored value is compared as text, so a JSON true reads "true".
        waitServer { prefs()["privacy_guard"]?.jsonPrimitive?.content == "true" }
        compose.onNodeWithText("通话风格").performClick()
        compose.onNodeWithText("简洁直接").performClick()
        waitServer { prefs()["call_style"]?.jsonPrimitive?.content == "简洁直接" }
    }

    /**
     * Fetches the stored preferences and parses them. This throws if the body is not a JSON
     * object, which fails the poll's test.
     */
    private suspend fun prefs() = Json.parseToJsonElement(backend.syncPreferences()).jsonObject
}
