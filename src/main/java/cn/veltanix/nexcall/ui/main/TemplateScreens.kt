package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.veltanix.nexcall.data.ScriptTemplateItem

/**
 * Each description is a full calling instruction that names who to call and what to say.
 */
private val systemPresetTemplates = listOf(
    Template(
        id = "preset-traffic",
        title = "迟到说明",
        description = "打给李总，告诉他我堵车会晚到 10 分钟，让他先过一下昨天的方案。"
    ),
    Template(
        id = "preset-delivery",
        title = "快递放置",
        description = "打给快递员，请他把包裹放到前台，并短信发送取件码。"
    ),
    Template(
        id = "preset-meeting",
        title = "会议改期",
        description = "打给王五，告诉他今天会议需要改到明天下午三点，稍后我会发新的会议邀请。"
    ),
    Template(
        id = "preset-appointment",
        title = "预约确认",
        description = "打给陈医生，帮我确认下周三上午的复诊时间，并询问是否需要提前带检查报告。"
    )
)

@Composable
fun ScriptTemplatesScreen(
    userTemplateCount: Int,
    commonTemplateCount: Int,
    scriptTemplates: List<ScriptTemplateItem>,
    loading: Boolean,
    isRefreshing: Boolean,
    onBack: () -> Unit,
    onOpenCustomTemplates: () -> Unit,
    onOpenCommonTemplates: () -> Unit,
    onRefresh: () -> Unit
) {
    // Only isRefreshing drives the pull indicator, while loading goes to the list content, so a
    // first load can show its own state without the refresh spinner. The box holds no state and
    // leaves refreshing to the caller through onRefresh.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize()
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(0.dp)
        ) {
            // This is called inside the LazyColumn builder, so it adds its rows as items of this
            // one scrolling list.
            ScriptTemplatesListContent(
                loading = loading,
                scriptTemplates = scriptTemplates,
                onBack = onBack,
                onOpenCustomTemplates = onOpenCustomTemplates,
                userTemplateCount = userTemplateCount,
                onOpenCommonTemplates = onOpenCommonTemplates,
                commonTemplateCount = commonTemplateCount
            )
        }
    }
}
