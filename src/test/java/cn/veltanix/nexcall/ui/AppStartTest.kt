/*
 * Checks that MainActivity opens on the AI call tab, that each bottom tab shows its own screen,
 * and that Back from the plan screen returns to settings. The endpoint rule runs before the
 * compose rule, so the app talks to the local server. A record with a random name is stored on
 * that server once per class, and the Records tab must list it within 10 s.
 */
package cn.veltanix.nexcall.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.MainActivity
import cn.veltanix.nexcall.data.BackendNexCallRepository
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.jobs.StubEndpointRule
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the app opens on the AI call tab with its bottom bar; the five tabs switch; Back goes back. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0)
    val endpoint = StubEndpointRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnAiCallTabEachTabShowsItsScreenAndBackReturns() {
        compose.onNodeWithText("输入通话指令").assertIsDisplayed()
        compose.onNodeWithText("记录").performClick()
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(recordName).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("通讯录").performClick()
        compose.onNodeWithContentDescription("添加联系人").assertIsDisplayed()
        compose.onNodeWithText("拨号").performClick()
        compose.onNodeWithText("输入号码").assertIsDisplayed()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("话术模板").assertIsDisplayed()
        compose.onNodeWithText("套餐").performClick()
        compose.onNodeWithText("前往支付").assertIsDisplayed()
        // Back from 套餐 must return to settings, not leave the app.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("话术模板").assertIsDisplayed()
        compose.onNodeWithText("AI 通话").performClick()
        compose.onNodeWithText("输入通话指令").assertIsDisplayed()
    }

    companion object {
        /**
         * Built once when the class loads and shared by the seed and the test; the random part
         * keeps it unique on the shared server.
         */
        private val recordName = "启动记录${UUID.randomUUID().toString().take(6)}"

        /** A record on the server (shared state, so a unique name), which the Records tab lists. */
        @BeforeClass
        @JvmStatic
        fun seedRecord() = runBlocking {
            // @BeforeClass runs before any rule, so the repository is given the addresses directly
            // instead of reading the endpoint store.
            BackendNexCallRepository(StubEndpointRule.HTTP, StubEndpointRule.WS)
                .persistRecord(CallRecord("record-$recordName", recordName, "+8613800000000", "摘要", "00:10", "今天", emptyList()))
        }
    }
}
