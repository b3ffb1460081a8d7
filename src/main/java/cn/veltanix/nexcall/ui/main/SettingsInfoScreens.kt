/*
 * Builds the settings sub-pages for help and feedback, the about page and Wecom authorization,
 * each wrapped by SettingsInfoPage. That wrapper puts a header bar, a spacer and one panel Surface
 * into a LazyColumn, and lays the page content out as a single Column inside the panel. Pages are
 * built from SettingsInfoRow text blocks separated by SettingsInfoDivider hairlines, plus the form
 * pieces FeedbackForm, WecomField and WecomActionRow. HelpFeedbackScreen keeps its draft and
 * submitted flag in remembered local state. WecomAuthScreen holds no state of its own: every field
 * value and the authorized flag come from the caller, and each edit or press goes back through a
 * callback, so the caller must pass the new values back in for the fields to change.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexBorder
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexSettingsBg
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * Help page with a fixed summary of the main features, then a feedback form. The form's text and
 * submitted flag are remembered only in this composition, so they reset when the screen leaves
 * composition.
 */
@Composable
fun HelpFeedbackScreen(onBack: () -> Unit) {
    // Draft text, which is cleared on submit.
    var feedback by remember { mutableStateOf("") }
    // Set by submit and cleared again by the next edit, so the confirmation line shows only until
    // the user types again.
    var submitted by remember { mutableStateOf(false) }

    SettingsInfoPage(title = "帮助与反馈", onBack = onBack) {
        SettingsInfoRow(
            title = "核心功能操作与说明",
            body = """
                AI 通话：选择联系人，填写任务，点击拨打后由 AI 在真实通话内沟通。
                对话记录：查看通话转写、摘要和联系人详情。
                通讯录：管理联系人，也可添加到 AI 通话页。
                设置：配置偏好、AI 接管号码、音色和账号资料。
            """.trimIndent(),
        )
        SettingsInfoDivider()
        // Submitting sets the flag and empties the draft in one step. Because canSubmit in
        // FeedbackForm depends on the draft, the button turns disabled right after a submit.
        FeedbackForm(
            value = feedback,
            submitted = submitted,
            onValueChange = {
                feedback = it
                submitted = false
            },
            onSubmit = {
                submitted = true
                feedback = ""
            },
        )
    }
}

/**
 * Shows a single centered line of text inside the standard page shell.
 */
@Composable
fun AboutAiCallScreen(onBack: () -> Unit) {
    SettingsInfoPage(title = "关于AI通话", onBack = onBack) {
        // Suppresses the IDE spell-check warning for the literal below.
        @Suppress("SpellCheckingInspection")
        Text(
            text = "https://aicall.example",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(NexSpace.s24),
            color = nexText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Fields appear in a fixed order: account, corp id, secret, agent id and member user id. Two fixed
 * information rows and the action row follow them.
 */
@Composable
fun WecomAuthScreen(
    corpId: String,
    contactSecret: String,
    agentId: String,
    memberUserId: String,
    accountPhone: String,
    isAuthorized: Boolean,
    onCorpIdChange: (String) -> Unit,
    onContactSecretChange: (String) -> Unit,
    onAgentIdChange: (String) -> Unit,
    onMemberUserIdChange: (String) -> Unit,
    onAccountPhoneChange: (String) -> Unit,
    onSave: () -> Unit,
    onUnbind: () -> Unit,
    onBack: () -> Unit,
) {
    SettingsInfoPage(title = "授权企微", onBack = onBack) {
        // Both the status title and the detail text switch on isAuthorized. In the authorized
        // text, ifBlank shows a fixed placeholder for a memberUserId that is empty or only
        // whitespace.
        val statusText = if (isAuthorized) "已授权企业微信" else "企业微信 API 授权"
        val detailText = if (isAuthorized) {
            "已绑定成员 ${memberUserId.ifBlank { "未填写" }}。AI 通话结束后，" +
                "如话术触发加企微，会优先在企业微信内通过 JSAPI 拉起添加客户界面；" +
                "无法拉起时使用「联系我」链接或短信闭环。"
        } else {
            "请填写企业微信自建应用与客户联系 API 信息。企微 JSAPI 可在企业微信内进入" +
                "添加客户界面；该能力要求应用有客户联系权限，且当前成员已配置客户联系功能。"
        }
        SettingsInfoRow(
            title = statusText,
            body = detailText,
        )
        SettingsInfoDivider()
        // accountPhone is shown here but is not part of canSave, so saving is allowed while it is
        // empty.
        WecomField(
            label = "企微账号",
            value = accountPhone,
            placeholder = "13800000000",
            onValueChange = onAccountPhoneChange,
        )
        SettingsInfoDivider()
        WecomField(
            label = "CorpID",
            value = corpId,
            placeholder = "企业 ID",
            onValueChange = onCorpIdChange,
        )
        SettingsInfoDivider()
        // With secure set, the field draws password dots on screen only; onContactSecretChange
        // still receives the real text.
        WecomField(
            label = "客户联系 Secret",
            value = contactSecret,
            placeholder = "只会保存到后端加密存储",
            onValueChange = onContactSecretChange,
            secure = true,
        )
        SettingsInfoDivider()
        WecomField(
            label = "AgentID",
            value = agentId,
            placeholder = "自建应用 AgentID",
            onValueChange = onAgentIdChange,
        )
        SettingsInfoDivider()
        WecomField(
            label = "成员 UserID",
            value = memberUserId,
            placeholder = "一个 App 账号绑定一个企微成员",
            onValueChange = onMemberUserIdChange,
        )
        SettingsInfoDivider()
        SettingsInfoRow(
            title = "已拍板配置",
            body =
                """
                成员模型：一个员工手机账号绑定一个企业微信账号。
                短信署名：优先 AI通话，审核不过则用示例品牌。
                获客助手：不采购；企业微信内优先走 JSAPI，备用链路走免费的「联系我」链接。
                """.trimIndent(),
        )
        SettingsInfoDivider()
        SettingsInfoRow(
            title = "通话后加企微流程",
            body =
                "通话摘要阶段由 AI 判断是否触发加企微；触发后优先拉起企业微信添加客户界面，" +
                    "由员工确认发送申请；不在企业微信环境时生成客户专属「联系我」链接并通过短信发送，" +
                    "客户同意后回调闭环。",
        )
        SettingsInfoDivider()
        // Save is enabled only when corpId, contactSecret, agentId and memberUserId are all
        // non-blank. For example, an agentId of three spaces keeps the button disabled.
        WecomActionRow(
            isAuthorized = isAuthorized,
            canSave =
                corpId.isNotBlank() &&
                    contactSecret.isNotBlank() &&
                    agentId.isNotBlank() &&
                    memberUserId.isNotBlank(),
            onSave = onSave,
            onUnbind = onUnbind,
        )
    }
}

/**
 * Shared page shell; the back action is passed straight to NexHeaderBar.
 */
@Composable
private fun SettingsInfoPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .background(nexSettingsBg),
        contentPadding = PaddingValues(0.dp),
    ) {
        item { NexHeaderBar(title, onBack) }
        item { Spacer(Modifier.height(NexSpace.s10)) }
        // The whole content lambda sits in one LazyColumn item, so it is not split up lazily. All
        // rows of a page compose together and scroll as one block.
        item {
            Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
                // The Column stacks the content's children vertically. Without it, they would be
                // laid on top of each other inside the Surface.
                Column(modifier = Modifier.fillMaxWidth()) { content() }
            }
        }
    }
}

/**
 * Label above a single-line outlined field, with the shared radius and filled colors. The 18.dp
 * horizontal padding matches SettingsInfoRow and the divider's start inset.
 */
@Composable
private fun WecomField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    secure: Boolean = false,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = NexSpace.s12)) {
        Text(label, color = nexText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().padding(top = NexSpace.s8),
            placeholder = { Text(placeholder, color = nexMuted, fontSize = 14.sp) },
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true,
            shape = RoundedCornerShape(NexRadius.md),
            colors = nexFilledFieldColors(),
        )
    }
}

/**
 * Save and, when authorized, unbind buttons stacked full width at 44.dp tall.
 */
@Composable
private fun WecomActionRow(
    isAuthorized: Boolean,
    canSave: Boolean,
    onSave: () -> Unit,
    onUnbind: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = NexSpace.s12),
    ) {
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = canSave,
            shape = RoundedCornerShape(NexRadius.sm),
            colors = ButtonDefaults.buttonColors(containerColor = nexGreen),
        ) {
            // The label switches to the re-verify wording once isAuthorized is true; the onSave
            // callback stays the same.
            Text(
                if (isAuthorized) "重新校验并保存" else "校验并保存",
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The unbind button exists only while authorized and has no enabled condition.
        if (isAuthorized) {
            Button(
                onClick = onUnbind,
                modifier = Modifier.fillMaxWidth().padding(top = NexSpace.s8).height(44.dp),
                shape = RoundedCornerShape(NexRadius.sm),
                colors = ButtonDefaults.buttonColors(containerColor = nexMuted),
            ) { Text("解绑当前员工") }
        }
    }
}

/**
 * Title over muted body text. The Column takes weight 1f inside the Row, so long body text wraps
 * within the row width instead of pushing past it.
 */
@Composable
fun SettingsInfoRow(
    title: String,
    body: String,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = NexSpace.s12),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = nexText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = body,
                modifier =
                    Modifier
                        .padding(top = 3.dp),
                color = nexMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Stateless feedback form; the caller owns both the text and the submitted flag.
 */
@Composable
private fun FeedbackForm(
    value: String,
    submitted: Boolean,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = NexSpace.s12),
    ) {
        Text(
            text = "用户反馈意见",
            color = nexText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = NexSpace.s10),
            placeholder = {
                Text(
                    text = "例如：会话列表希望支持批量删除",
                    color = nexMuted,
                    fontSize = 14.sp,
                )
            },
            maxLines = 6,
            minLines = 4,
            shape = RoundedCornerShape(NexRadius.md),
            colors = nexFilledFieldColors(),
        )
        // Trimming means whitespace-only input cannot be submitted. For example, two spaces trim
        // to an empty string, which disables the button.
        val canSubmit = value.trim().isNotEmpty()
        Button(
            onClick = onSubmit,
            enabled = canSubmit,
            shape = RoundedCornerShape(NexRadius.sm),
            colors = ButtonDefaults.buttonColors(containerColor = nexGreen),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = NexSpace.s12)
                    .height(44.dp),
        ) {
            Text(
                text = "提交反馈",
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The confirmation appears only while the parent's submitted flag is true; in
        // HelpFeedbackScreen, the next edit clears that flag.
        if (submitted) {
            Text(
                text = "反馈已提交，感谢你的意见。",
                modifier = Modifier.padding(top = NexSpace.s8),
                color = nexGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}

/**
 * A 0.5.dp hairline drawn as a background-colored Spacer. Padding comes before background in the
 * chain, so the color fills only the inset area. The line starts 18.dp in, in line with the row
 * text, and runs to the right edge.
 */
@Composable
fun SettingsInfoDivider() {
    Spacer(
        Modifier
            .fillMaxWidth()
            .padding(start = 18.dp)
            .height(0.5.dp)
            .background(nexBorder),
    )
}
