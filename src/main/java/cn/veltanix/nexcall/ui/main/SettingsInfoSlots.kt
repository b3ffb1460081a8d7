/*
 * Holds fixed settings-screen content as composable lambdas in top-level internal vals, so every
 * caller reuses one instance: an About block of three titled rows split by dividers, a spacer, two
 * button labels and a placeholder. Each lambda's receiver type decides which Compose slot accepts
 * it.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.NexSpace

// About section: product features, usage notes and developer philosophy, separated by dividers.
internal val settingsAboutRows: @Composable () -> Unit = {
    SettingsInfoRow(
        "产品功能",
        "NexCall AI 通话可以使用本机号码发起真实电话，在通话中完成 AI 应答、实时转写、重点记录、通话摘要和人工接管，让用户更从容地处理每一次沟通。"
    )
    SettingsInfoDivider()
    SettingsInfoRow(
        "使用说明",
        "选择联系人或号码，输入本次通话目的后发起 AI 通话；通话过程中可以查看转写，必要时由本人接管或交还 AI；通话结束后可在对话记录中查看摘要与详情。"
    )
    SettingsInfoDivider()
    SettingsInfoRow(
        "开发者理念",
        "我们希望帮助用户拥有更完美的 AI 电话体验，减少骚扰电话和诈骗电话带来的困扰，把重复沟通交给 AI，让重要沟通变得更简单、更清楚，也更快乐。"
    )
}

/**
 * The LazyItemScope receiver fits a lazy list item's content parameter, adding a NexSpace.s16 gap.
 */
internal val settingsListTopSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(NexSpace.s16))
}

/**
 * The RowScope receiver fits Material3 Button content; 16sp Medium matches submitButtonLabel.
 */
internal val unbindWeComButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "解绑企微",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * A plain no-receiver lambda, the shape a text field placeholder slot takes, drawn in nexMuted at
 * 14sp.
 */
internal val feedbackPlaceholder: @Composable () -> Unit = {
    Text(text = "请输入你的意见或遇到的问题", color = nexMuted, fontSize = 14.sp)
}

internal val submitButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "提交",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    )
}
