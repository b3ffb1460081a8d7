/*
 * Drives MainActivity through Compose test rules against the server whose address StubEndpointRule
 * supplies. Three rules run in order: first the endpoint, then a watcher that plants a stale
 * sign-in for tests whose name starts with staleLogin, then the compose rule that launches the
 * app. That order means the app sees both the endpoint and the stale login on its first start.
 * Each test taps through the UI and then reads shared preferences through the same store classes
 * the app uses.
 */
package cn.veltanix.nexcall.jobs

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.MainActivity
import cn.veltanix.nexcall.data.BackendEndpointConfig
import cn.veltanix.nexcall.data.SharedPreferencesAuthTokenStore
import cn.veltanix.nexcall.data.SharedPreferencesBackendEndpointStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith

/** Jobs 2-3: sign in / out and the backend endpoint, from MainActivity against the stubs/ server. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    @get:Rule(order = 0)
    val endpoint = StubEndpointRule()

    /** The sign-in test starts with a login the server does not know (a stale token). */
    @get:Rule(order = 1)
    val staleLogin = object : TestWatcher() {
        override fun starting(description: Description) {
            // The save runs before the order-2 compose rule launches the app, so the token is
            // already stored at startup.
            if (description.methodName.startsWith("staleLogin")) authStore().save("nxs-stale", "demo", "旧账号", "", "")
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A fresh store on each call reads the same shared preferences the app writes, so checks see
     * its latest state.
     */
    private fun authStore() = SharedPreferencesAuthTokenStore(ApplicationProvider.getApplicationContext())

    /**
     * Polls for up to 10 s until at least one node shows exactly this text. Duplicates do not fail
     * it, unlike onNodeWithText.
     */
    private fun waitFor(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fields are indexed by their position in the semantics tree, so reordering a form shifts
     * these indexes.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    @Test
    fun staleLoginIsLoggedOutOnStartThenSignInShowsTheAccountAndLogOut() {
        compose.onNodeWithText("设置").performClick()
        waitFor("点击登录")
        // Startup has already dropped the stale token, so settings offers sign-in and the store
        // holds nothing.
        assertNull(authStore().token())
        compose.onNodeWithText("点击登录").performClick()
        compose.onNodeWithText("登录").performClick()
        // The placeholder of the empty field and the message share the text.
        compose.onAllNodesWithText("请输入账号").assertCountEquals(2)
        compose.onNodeWithText("企业入驻/新建企业").performClick()
        // After the switch the form has three fields, filled in tree order as tenant, user and
        // password.
        field(0).performTextInput(StubEndpointRule.TENANT)
        field(1).performTextInput(StubEndpointRule.USER)
        field(2).performTextInput("wrong")
        compose.onNodeWithText("登录").performClick()
        // The wrong password leaves the user on the form, so the password field can be replaced in
        // place.
        waitFor("账号或密码错误")
        field(2).performTextReplacement(StubEndpointRule.PASSWORD)
        compose.onNodeWithText("登录").performClick()
        waitFor("演示用户")
        compose.onNodeWithText("演示企业").assertIsDisplayed()
        compose.onNodeWithText("演示用户").performClick()
        // The account screen shows the signed-in account's phone.
        compose.onNodeWithText("13800138000").assertIsDisplayed()
        compose.onNodeWithText("退出登录").performClick()
        waitFor("点击登录")
        // Logging out clears the stored token, not just the screen.
        assertNull(authStore().token())
    }

    @Test
    fun sixQuickSettingsTapsOpenTheEndpointPanelWhichValidatesSavesAndResets() {
        // Five taps leave the panel closed; only the sixth opens it.
        repeat(5) { compose.onNodeWithText("设置").performClick() }
        compose.onAllNodesWithText("后端地址").assertCountEquals(0)
        compose.onNodeWithText("设置").performClick()
        // The panel lies below the visible area, so the list is scrolled to the save button before
        // anything is asserted.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("保存地址"))
        compose.onNodeWithText("后端地址").assertIsDisplayed()
        val store = SharedPreferencesBackendEndpointStore(ApplicationProvider.getApplicationContext())
        compose.onNodeWithText("HTTP Base URL").performTextReplacement("127.0.0.1:8000")
        compose.onNodeWithText("保存地址").performClick()
        waitFor("HTTP 地址必须以 http:// 或 https:// 开头")
        // A rejected value is not saved; the store still holds the rule's HTTP address.
        assertEquals(StubEndpointRule.HTTP, store.current().httpBaseUrl)
        compose.onNodeWithText("HTTP Base URL").performTextReplacement(" http://localhost:8000/ ")
        compose.onNodeWithText("保存地址").performClick()
        waitFor("后端地址已保存")
        // Surrounding spaces and the trailing slash are stripped before saving.
        assertEquals("http://localhost:8000", store.current().httpBaseUrl)
        compose.onNodeWithText("恢复默认").performClick()
        waitFor("已恢复模拟器默认地址")
        // Resetting writes BackendEndpointConfig.Default over the address the endpoint rule
        // stored.
        assertEquals(BackendEndpointConfig.Default, store.current())
    }
}
