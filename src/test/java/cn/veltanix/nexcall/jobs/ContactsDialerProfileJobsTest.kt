/*
 * Exercises the contacts, dialer, profile and settings info screens through MainActivity on a
 * fixed 411x891 dp screen, against the stub server. One contact with a random name and phone is
 * posted to the CRM once per class, before any app starts, so every test can search for startName.
 * Contacts a test creates itself reuse the same class-wide suffix. Small helpers handle waiting,
 * absence checks, tapping clickable rows rather than fields, scrolling to a settings entry, and
 * going back through the activity.
 */
package cn.veltanix.nexcall.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.MainActivity
import cn.veltanix.nexcall.data.SharedPreferencesAuthTokenStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 4, 9, 16: contacts, dialer, profile and the settings info screens; from MainActivity against stubs/. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ContactsDialerProfileJobsTest {
    @get:Rule(order = 0)
    val endpoint = StubEndpointRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks once without waiting; callers wrap it in waitUntil to wait for a toast or row to
     * disappear.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun type(text: String, index: Int = 0) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    /**
     * Text fields are excluded because the search field can hold the same text as the row to tap;
     * a click action is required so the tappable node is the one hit.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction() and !hasSetTextAction()).performClick()

    private fun open(text: String) {
        // Scrolls the first scrollable node until the target is composed, since the settings list
        // runs past the screen.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun back() {
        // Going through the dispatcher lets the app's own back handlers run, and the wait lets the
        // resulting recomposition finish.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun contactsComeFromTheCrmOnStartAndOnPullToRefreshAndAreSearchedAndOpened() {
        compose.onNodeWithText("通讯录").performClick()
        // Typing the suffix filters the list to this class's contacts.
        type(suffix)
        waitFor(startName)
        val later = "乙$suffix"
        // The tail is 10000000 to 99999998, derived from the suffix, so the phone is an 11-digit
        // 137 mobile. mod keeps a negative hash in range.
        crmContact(later, "137${suffix.hashCode().mod(89_999_999) + 10_000_000}")
        // This contact was added after startup, so it appears only once the swipe-down refresh
        // reloads from the CRM.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor(later)
        waitFor("通讯录已刷新")
        // Waits for the toast to clear so it does not cover the rows.
        compose.waitUntil(5_000) { gone("通讯录已刷新") }
        // Replacing the search text with startName filters out the later contact.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(startName)
        compose.waitUntil(5_000) { gone(later) }
        tap(startName)
        waitFor("联系人详情")
        compose.onNodeWithText(startPhone).assertExists()
    }

    @Test
    fun editorAddsAContactToTheCrmAndEditsIt() {
        compose.onNodeWithText("通讯录").performClick()
        compose.onNodeWithContentDescription("添加联系人").performClick()
        waitFor("新建联系人")
        val name = "丙$suffix"
        type(name, 0)
        type("13612345678", 1)
        compose.onNodeWithText("保存").performClick()
        waitFor("联系人已保存")
        compose.waitUntil(5_000) { gone("联系人已保存") }
        // The raw CRM list contains the new name, so the save reached the server.
        assertTrue(crmRows().contains(name))
        tap(name)
        compose.onNodeWithContentDescription("菜单").performClick()
        waitFor("编辑联系人")
        // The name cleared by mistake: the editor's code names the contact for it.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        // Field 2 is the role; its new value is the text waited for below.
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("采购$suffix")
        compose.onNodeWithText("保存").performClick()
        waitFor("采购$suffix")
        waitFor("新联系人")
        // The id stays editor- plus the name the contact was created with, through the rename,
        // next to the phone and the new role.
        assertTrue(crmRows().contains("\"id\":\"editor-$name\",\"name\":\"新联系人\",\"phone\":\"13612345678\",\"role\":\"采购$suffix\""))
    }

    @Test
    fun dialerTypesSuggestsCallsAndHangsUp() {
        compose.onNodeWithText("拨号").performClick()
        // Dialing with an empty number is refused with a toast first.
        compose.onNodeWithContentDescription("拨号").performClick()
        waitFor("请先输入号码")
        compose.waitUntil(5_000) { gone("请先输入号码") }
        (startPhone.take(10) + "9").forEach { digit ->
            compose.onAllNodes(hasText(digit.toString()) and hasClickAction()).onFirst().performClick()
        }
        // Deleting removes the trailing 9, so the first ten digits remain.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText(startPhone.take(10)).assertExists()
        // Ten digits already match startPhone as a prefix, so suggestions appear.
        waitFor("匹配联系人")
        // Tapping the suggestion selects startName, whose name then shows on the call screen.
        tap(startName)
        compose.onNodeWithContentDescription("拨号").performClick()
        waitFor("挂断")
        compose.onNodeWithText(startName).assertExists()
        // 75 s on the call's own clock: the detail header rolls over into minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75))
        compose.onNodeWithContentDescription("发送指令").performClick()
        // After 75 s the header reads 01:15, matched by the 01:1 prefix in the same node as the
        // dialing status.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("01:1", substring = true) and hasText("AI 拨打中", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        back()
        compose.onNodeWithText("挂断").performClick()
        waitFor("通话已结束")
        // After hanging up, the dialer's empty number field shows its placeholder again.
        compose.onNodeWithText("输入号码").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileAvatarIsPickedCroppedAndSavedAndTheInfoScreensOpen() {
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("点击登录").performClick()
        type(StubEndpointRule.USER, 0)
        type(StubEndpointRule.PASSWORD, 1)
        compose.onNodeWithText("登录").performClick()
        waitFor("演示用户")
        compose.onNodeWithText("演示用户").performClick()
        waitFor("个人资料")
        // A file that is no image: the crop screen says so.
        pickAvatar(File(compose.activity.cacheDir, "not-an-image.txt").apply { writeText("text") })
        waitFor("无法读取图片")
        back()
        // A file gone before it is read: the same empty state.
        pickAvatar(File(compose.activity.cacheDir, "deleted.png"))
        waitFor("无法读取图片")
        back()
        // A 600x400 blue PNG, wider than tall, which the crop still has to bring to the 512 width
        // checked below.
        val image = File(compose.activity.cacheDir, "avatar-source.png")
        image.outputStream().use { out ->
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        pickAvatar(image)
        waitFor("裁剪头像")
        compose.onNodeWithText("确认").performClick()
        waitFor("个人资料")
        // The cropped avatar lands at this fixed path under filesDir, and the auth store records
        // that path.
        val saved = File(compose.activity.filesDir, "avatars/account_avatar.jpg")
        assertEquals(saved.absolutePath, SharedPreferencesAuthTokenStore(compose.activity).avatarPath())
        // The crop screen's code saves every avatar as 512x512.
        assertEquals(512, saved.inputStream().use { BitmapFactory.decodeStream(it) }.width)
        back()
        // The info screens sit lower in the settings list, so open scrolls to each one first.
        open("AI 接管号码")
        waitFor("SIM_1")
        back()
        open("帮助与反馈")
        // The suffix makes the feedback text unique on the shared server.
        type("希望支持批量删除$suffix")
        compose.onNodeWithText("提交反馈").performClick()
        waitFor("反馈已提交，感谢你的意见。")
        back()
        open("关于AI通话")
        waitFor("https://aicall.example")
    }

    /** The platform picker is answered through the activity's shadow, as the system would. */
    private fun pickAvatar(file: File) {
        compose.onNodeWithText("头像").performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // The avatar tap must have started an activity for a result; checking its action fails
        // early if some other intent was sent.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Answers with RESULT_OK and a file Uri, which the app reads as the picked image.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    private fun crmRows() = URL("${StubEndpointRule.HTTP}/api/crm/contacts").readText()

    companion object {
        // Class-wide, so seedCrm and every test share one suffix and one starting contact.
        private val suffix = UUID.randomUUID().toString().take(6)
        private val startName = "甲$suffix"
        // floorMod keeps the hash between 0 and 99999999, and %08d pads it to eight digits, so 42
        // gives 13900000042.
        private val startPhone = "139" + "%08d".format(Math.floorMod(UUID.randomUUID().hashCode(), 100_000_000))

        /** Shared server state: a unique contact put on the CRM before the app starts. */
        @BeforeClass
        @JvmStatic
        fun seedCrm() = crmContact(startName, startPhone)

        // This lives in the companion because seedCrm, as a @BeforeClass method, runs statically
        // before any test instance exists.
        private fun crmContact(name: String, phone: String) {
            val connection = URL("${StubEndpointRule.HTTP}/api/crm/contacts").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write("""{"name":"$name","phone":"$phone"}""".toByteArray()) }
            check(connection.responseCode == 200)
        }
    }
}
