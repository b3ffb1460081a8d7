/*
 * Runs the voice, plan and payment, 企微 authorisation, QR PC login, incoming-answer and recording
 * switch screens of MainActivity, plus VivoIvrDebugActivity, under Robolectric on a 400dp by
 * 1200dp screen. The endpoint rule saves the local server addresses before the compose rule
 * launches the activity. The helpers find nodes by text, or by position among text fields or
 * toggles, so those tests depend on the order of fields and switches on each screen. Server
 * effects are checked through the UI, except the QR test, which also calls the server over HTTP
 * directly.
 */
package cn.veltanix.nexcall.jobs

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.MainActivity
import cn.veltanix.nexcall.data.CallRecordMode
import cn.veltanix.nexcall.data.IncomingAiAnswerLauncher
import cn.veltanix.nexcall.vivo.IncomingCallService
import cn.veltanix.nexcall.vivo.VivoIvrDebugActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** Jobs 12-15, 17, 18: voice, plan and payment, WeCom, PC login by QR, Settings switches, vivo. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
class SettingsServicesJobsTest {
    /**
     * Order 0 so the endpoint is stored before the activity at order 1 starts.
     */
    @get:Rule(order = 0)
    val endpoint = StubEndpointRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The Robolectric application, used to inspect started and stopped services and to grant
     * permissions.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls up to 10 s for at least one node with the text. A timeout throws.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Counts editable nodes in composition order. On the 企微 screen, index 4 is the fifth field.
     */
    private fun type(text: String, index: Int = 0) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    /**
     * Back runs on the UI thread, as the dispatcher expects.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** The switches on screen in order (Settings: 0 AI answers incoming calls, 1 call recording). */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    /**
     * Checks that the preview plays audio, that the first switch on the voice screen makes
     * settings show 机主克隆, and that choosing the preset 默认 in the picker shows 发音人 and clears 机主克隆.
     */
    @Test
    fun voiceScreenPreviewsAndPickerChoosesPresetOrClonedVoice() {
        val played = AtomicInteger()
        // Sums the bytes every AudioTrack writes during the test; anything above zero means the
        // preview played.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        click("设置")
        click("音色")
        // The preview plays the PCM that the backend's TTS returns.
        click("▶ 试听")
        compose.waitUntil(timeoutMillis = 10_000) { played.get() > 0 }
        switch(0).performClick()
        pressBack()
        waitFor("机主克隆")
        // The picker, from the voice screen: the preset voice brings the vivo speaker tuning.
        click("音色")
        click("Gnod ›")
        // 发音人 is absent until a preset is chosen.
        compose.onNodeWithText("发音人").assertDoesNotExist()
        click("默认")
        waitFor("发音人")
        // Two Backs leave the picker and the voice screen and return to settings.
        pressBack()
        pressBack()
        waitFor("关于AI通话")
        compose.onNodeWithText("机主克隆").assertDoesNotExist()
    }

    /**
     * Picks the 50元 plan, toggles the auto-renew option and pays by 支付宝. The final message is
     * matched exactly, so it must agree with the renew state that toggle leaves.
     */
    @Test
    fun planChoiceAndAutoRenewReachThePaymentScreen() {
        click("设置")
        click("套餐")
        click("50元/月")
        waitFor("50元/月 · 150分钟 AI 通话")
        // The checkbox has no text of its own, so it is found as the clickable sibling of its
        // hint.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("可选项，勾选后套餐到期自动续费"))).performClick()
        click("前往支付")
        waitFor("50元")
        click("支付宝支付")
        click("确认支付")
        waitFor("正在跳转支付宝支付，本次不自动续费...")
    }

    /**
     * Fills the five 企微 fields by position, saves, and unbinds.
     */
    @Test
    fun wecomAuthorisationSavesAndUnbinds() {
        click("设置")
        click("授权企微")
        type("13800000000", 0)
        type("ww-corp", 1)
        type("secret", 2)
        type("1000002", 3)
        // A required field left empty: the save stays disabled.
        compose.onNodeWithText("校验并保存").assertIsNotEnabled()
        // A random member id keeps runs from colliding on the shared server.
        type("member-${UUID.randomUUID().toString().take(6)}", 4)
        compose.onNodeWithText("校验并保存").assertIsEnabled().performClick()
        waitFor("企微授权信息已保存")
        waitFor("已授权企业微信")
        click("解绑当前员工")
        waitFor("企微已解绑")
        waitFor("企业微信 API 授权")
    }

    /**
     * POSTs an empty JSON body to the scan endpoint and returns only the status code; reading
     * responseCode is what sends the request.
     */
    private fun qrState(qrId: String): Int = (URL("${StubEndpointRule.HTTP}/api/auth/qr/$qrId/scan").openConnection() as HttpURLConnection)
        .run { requestMethod = "POST"; doOutput = true; outputStream.use { it.write("{}".toByteArray()) }; responseCode }

    /**
     * The scanner accepts typed text in its first field; 识别 submits it.
     */
    private fun scan(text: String) {
        compose.onNodeWithContentDescription("扫码授权").performClick()
        type(text)
        click("识别")
    }

    /**
     * After logging in, checks that a non-login code is rejected, that one code is confirmed, and
     * that a second is cancelled, which the server then records.
     */
    @Test
    fun pcLoginByQrConfirmsOrCancels() {
        click("设置")
        click("点击登录")
        type(StubEndpointRule.USER, 0)
        type(StubEndpointRule.PASSWORD, 1)
        click("登录")
        waitFor("登录成功")
        // Not a VeltaNix login code: the code's message.
        scan("hello")
        waitFor("这不是 VeltaNix 登录二维码")
        // A fresh id per run, so an earlier run's state on the server cannot interfere.
        val qrId = "pc${UUID.randomUUID().toString().take(8)}"
        scan("https://www.vendor.example/ql/$qrId")
        waitFor("登录电脑版 VeltaNix")
        click("登录")
        waitFor("已登录电脑版 VeltaNix")
        val cancelled = "pc${UUID.randomUUID().toString().take(8)}"
        scan("https://www.vendor.example/ql/$cancelled")
        waitFor("登录电脑版 VeltaNix")
        click("取消")
        waitFor("关于AI通话")
        // The server holds the code as cancelled: a further scan is refused with 409.
        compose.waitUntil(timeoutMillis = 10_000) { qrState(cancelled) == 409 }
    }

    /**
     * Checks that the incoming-answer switch stays off while permissions are missing, starts
     * IncomingCallService once they are granted and stops it when turned off, and that the
     * recording switch flips CallRecordMode.
     */
    @Test
    fun incomingAiAnswerSwitchStartsAndStopsTheServiceAndCallRecordingSwitches() {
        val shadowApp = shadowOf(app)
        click("设置")
        // Permissions not granted, the request interrupted (empty answer): the switch stays off and nothing starts.
        switch(0).performClick()
        compose.waitForIdle()
        // Feeds the activity an empty result under the code of its last request, as when the
        // permission dialog is dismissed.
        compose.activity.onRequestPermissionsResult(shadowOf(compose.activity).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
        compose.waitForIdle()
        switch(0).assertIsOff()
        assertNull(shadowApp.peekNextStartedService())
        shadowApp.grantPermissions(*IncomingAiAnswerLauncher.permissions())
        switch(0).performClick()
        compose.waitForIdle()
        // nextStartedService removes the entry it returns, so a later check sees only newer
        // starts.
        assertEquals(IncomingCallService::class.java.name, shadowApp.nextStartedService.component?.className)
        switch(0).performClick()
        compose.waitForIdle()
        assertEquals(IncomingCallService::class.java.name, shadowApp.nextStoppedService.component?.className)
        // Reads the mode before the click, so the test holds whichever value it starts from.
        val recording = CallRecordMode.enabled()
        switch(1).performClick()
        compose.waitForIdle()
        assertEquals(!recording, CallRecordMode.enabled())
    }

    /**
     * Launches the debug activity on its own scenario. Robolectric has no IVR manager, so the
     * status lines report missing support.
     */
    @Test
    fun vivoDebugBenchReportsNoSupportAndTheGatewayRefusesTheCall() {
        ActivityScenario.launch(VivoIvrDebugActivity::class.java).use {
            waitFor("hasExpectedAdmin=false", substring = true)
            waitFor("error=IVRManager unavailable", substring = true)
            // No number: the domestic policy refuses it before the device is asked.
            compose.onNodeWithText("Gateway: AI 外呼 (Mode A)").performScrollTo().performClick()
            waitFor("gateway error: 请输入被叫号码", substring = true)
            // The number field is found by its hint 被叫号码.
            compose.onNode(hasSetTextAction() and hasText("被叫号码")).performTextInput("13800138000")
            click("Gateway: AI 外呼 (Mode A)")
            // With a number present, the error now comes from the device check and lists the flags
            // it reported.
            waitFor("gateway error: vivo IVR unavailable (admin=false aiInject=false", substring = true)
        }
    }
}
