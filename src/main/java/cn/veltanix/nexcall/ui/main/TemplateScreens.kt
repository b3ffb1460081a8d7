/*
 * Builds the Compose screens for script templates: a hub that lists enterprise script templates
 * and links to the custom and common template lists, a manager list, a picker that merges
 * enterprise scripts, user templates and system presets, and an editor. Each list screen is a
 * LazyColumn whose items come from a private LazyListScope extension. Data arrives as parameters
 * and every user action leaves through a callback. The only local state is each Template row's
 * swipe-reveal flag and the editor's content field value. systemPresetTemplates feeds the picker's
 * preset section and tells the manager which rows may not be deleted.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.data.ScriptTemplateItem
import cn.veltanix.nexcall.theme.NexBorder
import cn.veltanix.nexcall.theme.NexDanger
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.theme.nexBorder
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each content is a full calling instruction that names who to call and what to say.
 */
internal val systemPresetTemplates = listOf(
    Template(
        id = "preset-traffic",
        title = "迟到说明",
        content = "打给李总，告诉他我堵车会晚到 10 分钟，让他先过一下昨天的方案。"
    ),
    Template(
        id = "preset-delivery",
        title = "快递放置",
        content = "打给快递员，请他把包裹放到前台，并短信发送取件码。"
    ),
    Template(
        id = "preset-meeting",
        title = "会议改期",
        content = "打给王五，告诉他今天会议需要改到明天下午三点，稍后我会发新的会议邀请。"
    ),
    Template(
        id = "preset-appointment",
        title = "预约确认",
        content = "打给陈医生，帮我确认下周三上午的复诊时间，并询问是否需要提前带检查报告。"
    )
)

/**
 * isRefreshing drives only the pull indicator, while loading drives the spinner inside the list,
 * so the two can differ, for example when a refresh runs over an already loaded list.
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // PullToRefreshBox only calls onRefresh when pulled. The caller must switch isRefreshing on
    // and back off, or the indicator stays in whatever state it was given.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize()
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Arguments are passed by name, so their order here need not match the declaration.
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

// Script template screen: the header, the custom and common template entries, and the list of
// script templates (shown while loading or when there is at least one template).
private fun LazyListScope.ScriptTemplatesListContent(
    scriptTemplates: List<ScriptTemplateItem>,
    loading: Boolean,
    onBack: () -> Unit,
    onOpenCustomTemplates: () -> Unit,
    userTemplateCount: Int,
    onOpenCommonTemplates: () -> Unit,
    commonTemplateCount: Int,
) {
        item { NexHeaderBar(title = "话术模板", onBack = onBack) }
        item {
            // The whole panel is the click target, not just the chevron.
            Surface(modifier = Modifier.fillMaxWidth().clickable { onOpenCustomTemplates() }, color = NexPanel) {
                Row(
                    modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("自定义话术模板", color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(NexSpace.s8))
                        // Any count of zero or below shows the empty hint, so 3 renders as "3 个模板"
                        // and 0 renders as the hint.
                        Text(
                            if (userTemplateCount > 0) "$userTemplateCount 个模板" else "暂无自定义话术模板",
                            color = NexMuted,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Icon(Icons.Default.ChevronRight, contentDescription = null, tint = NexMuted)
                }
            }
        }
        item { Spacer(Modifier.height(NexSpace.s12)) }
        item {
            Surface(modifier = Modifier.fillMaxWidth().clickable { onOpenCommonTemplates() }, color = NexPanel) {
                Row(
                    modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("常用话术模板", color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(NexSpace.s8))
                        // Unlike the custom entry, this line has no empty hint and shows "0 个模板"
                        // when the count is zero.
                        Text("$commonTemplateCount 个模板", color = NexMuted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Icon(Icons.Default.ChevronRight, contentDescription = null, tint = NexMuted)
                }
            }
        }
        item { Spacer(Modifier.height(NexSpace.s12)) }
        // When loading is false and the list is empty, nothing follows the second spacer, not even
        // the section label.
        if (loading || scriptTemplates.isNotEmpty()) {
            item {
                Text(
                    "全部话术模板",
                    color = NexMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = NexSpace.s12),
                )
            }
            // Loading wins over data: a non-empty list is hidden while loading is true.
            if (loading) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else {
                // Each row is keyed by scenarioId. LazyColumn rejects duplicate keys, so
                // scenarioIds must be unique within the list.
                scriptTemplates.forEachIndexed { index, script ->
                    item(key = script.scenarioId) {
                        // The index and full list are passed only so the row can decide whether to
                        // draw a divider below itself.
                        scriptTemplateItem(script, index, scriptTemplates)
                    }
                }
            }
        }
}

/**
 * Draws one enterprise script row followed by an optional divider. Any LazyItemScope can call it,
 * but it reads nothing from that scope.
 */
@Composable
fun LazyItemScope.scriptTemplateItem(
    script: ScriptTemplateItem,
    index: Int,
    scriptTemplates: List<ScriptTemplateItem>,
) {
    EnterpriseScriptTemplateRow(script)
    // Thin divider between rows, left out after the last one.
    if (index < scriptTemplates.size - 1) {
        // With three scripts, dividers follow indices 0 and 1 only, because the check is index <
        // size - 1.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(nexBorder)
        )
    }
}

/**
 * Display-only row with no click handler, unlike EnterpriseScriptPickerRow, which reports a pick.
 */
@Composable
private fun EnterpriseScriptTemplateRow(script: ScriptTemplateItem) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = nexPanel,
    ) {
        enterpriseRowContent(script)
    }
}

@Composable
private fun enterpriseRowContent(script: ScriptTemplateItem) {
    Column(
        modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = script.name,
            color = nexGreen,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(NexSpace.s8))
        // listOfNotNull drops any part whose source is blank. Version "v2" with no time gives "版本
        // v2". If both are blank, the joined text is empty but the Text still takes its line.
        val parts = listOfNotNull(
            script.scriptVersionId.takeIf { it.isNotBlank() }?.let { "版本 $it" },
            script.displayUpdatedAt().takeIf { it.isNotBlank() }?.let { "更新 $it" },
        )
        // The parts are joined with " · " and cut to one line with an ellipsis.
        Text(
            text = parts.joinToString(" · "),
            color = Color(0xFF707070),
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * A positive updatedAtMillis wins and is formatted with the default locale and the default time
 * zone of SimpleDateFormat. Zero or negative millis falls back to the raw updatedAt string.
 */
private fun ScriptTemplateItem.displayUpdatedAt(): String =
    if (updatedAtMillis > 0L) {
        // A new formatter is built on every call, so no formatter instance is shared between rows.
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(updatedAtMillis))
    } else {
        // takeIf plus orEmpty turns a whitespace-only updatedAt into "", which the callers then
        // leave out.
        updatedAt.takeIf { it.isNotBlank() }.orEmpty()
    }

/**
 * Also serves as a read-only viewer. The title feeds both the header and the empty hint, so a
 * custom title changes both.
 */
@Composable
fun TemplateManagerScreen(
    title: String = "自定义话术模板",
    templates: List<Template>,
    readOnly: Boolean = false,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (Template) -> Unit,
    onDelete: (Template) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(0.dp),
    ) {
        templateManagerListContent(
            templates = templates,
            title = title,
            onBack = onBack,
            readOnly = readOnly,
            onCreate = onCreate,
            onEdit = onEdit,
            onDelete = onDelete,
        )
    }
}

// List content of the template manager: header, empty hint and one row per template.
private fun LazyListScope.templateManagerListContent(
    templates: List<Template>,
    title: String,
    onBack: () -> Unit,
    readOnly: Boolean,
    onCreate: () -> Unit,
    onEdit: (Template) -> Unit,
    onDelete: (Template) -> Unit,
) {
    item {
        NexHeaderBar(
            title = title,
            onBack = onBack,
            trailing = {
                if (!readOnly) {
                    // The create button exists only when editing is allowed. Its label is forced
                    // to white rather than the button's default content color.
                    OutlinedButton(onClick = onCreate) { Text("新增", color = Color.White) }
                }
            },
        )
    }
    if (templates.isEmpty()) {
        // The hint reads "暂无" followed by the title. The items call below still runs and simply
        // adds zero rows.
        item { Text(text = "暂无$title", color = NexMuted, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp)) }
    }
    // Rows are added by position without keys. The swipe state inside TemplatePickerRow is
    // remembered per template.id, so it resets when a different template lands at the same
    // position.
    items(templates.size) { index ->
        val template = templates[index]
        // In read-only mode rows get no edit or delete, so onEdit never fires; the header also
        // hides the create button. Otherwise a tap edits and a left swipe shows edit and delete
        // (presets cannot be deleted, as in the picker).
        val onEditRow: (Template) -> Unit = if (!readOnly) onEdit else { _ -> }
        // `template !in systemPresetTemplates` relies on Template's equality, so a template is
        // only treated as a preset if it equals one of the listed entries.
        TemplatePickerRow(template = template, canDelete = !readOnly && template !in systemPresetTemplates, onPick = onEditRow, onEdit = onEditRow, onDelete = onDelete)
        // The divider sits below each row except the last, unlike the picker, which draws it above
        // each row.
        if (index < templates.lastIndex) Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(NexBorder))
    }
}


/**
 * All state comes from the caller. This screen only lays out sections and forwards taps to the
 * callbacks.
 */
@Composable
fun TemplatePickerScreen(
    userTemplates: List<Template>,
    scriptTemplates: List<ScriptTemplateItem>,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onPick: (Template) -> Unit,
    onPickEnterprise: (ScriptTemplateItem) -> Unit,
    onEdit: (Template) -> Unit,
    onDelete: (Template) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Arguments are positional. onPick, onEdit and onDelete share the type (Template) -> Unit,
        // so swapping them would still compile and silently change behaviour.
        templatePickerItems(scriptTemplates, userTemplates, onBack, onCreate, onPickEnterprise, onPick, onEdit, onDelete)
    }
}

// Builds the picker list: header, enterprise scripts, user templates, then system presets.
private fun LazyListScope.templatePickerItems(
    scriptTemplates: List<ScriptTemplateItem>,
    userTemplates: List<Template>,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onPickEnterprise: (ScriptTemplateItem) -> Unit,
    onPick: (Template) -> Unit,
    onEdit: (Template) -> Unit,
    onDelete: (Template) -> Unit
) {
    item { templatePickerHeader(onBack = onBack, onCreate = onCreate) }
    // A section with no entries is left out together with its label. The preset section is always
    // shown.
    if (scriptTemplates.isNotEmpty()) {
        item { SectionLabel("企业话术") }
        scriptTemplates.forEach { script ->
            item(key = "enterprise-${script.scenarioId}") {
                // Each row carries a divider above it inside the same item, so the first row of a
                // section also gets one under the label.
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(NexBorder))
                EnterpriseScriptPickerRow(script = script, onPick = onPickEnterprise)
            }
        }
    }
    if (userTemplates.isNotEmpty()) {
        item { SectionLabel("我的模板") }
        userTemplates.forEach { t ->
            item(key = t.id) {
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(NexBorder))
                // User templates can always be deleted here, with no readOnly mode as in the
                // manager.
                TemplatePickerRow(template = t, canDelete = true, onPick = onPick, onEdit = onEdit, onDelete = onDelete)
            }
        }
    }
    item { SectionLabel("系统预设") }
    systemPresetTemplates.forEach { t ->
        item(key = t.id) {
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(NexBorder))
            // Presets keep the edit action but their delete action is shown disabled.
            TemplatePickerRow(template = t, canDelete = false, onPick = onPick, onEdit = onEdit, onDelete = onDelete)
        }
    }
}

@Composable
private fun templatePickerHeader(onBack: () -> Unit, onCreate: () -> Unit) {
    NexHeaderBar(
        title = "选择话术模板",
        onBack = onBack,
        trailing = {
            OutlinedButton(onClick = onCreate) { Text("新建") }
        }
    )
}

/**
 * A full-width grey band that separates the picker's sections.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF6F7F9))
            .padding(horizontal = NexSpace.s24, vertical = NexSpace.s8),
        color = NexMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun EnterpriseScriptPickerRow(script: ScriptTemplateItem, onPick: (ScriptTemplateItem) -> Unit) {
    // The click lambda is kept across recompositions and rebuilt only when the script or onPick
    // changes.
    val onClick = remember(script, onPick) { { onPick(script) } }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        color = NexPanel
    ) {
        Column(
            modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = NexSpace.s16)
        ) {
            Text(
                text = script.name,
                color = NexGreen,
                fontSize = 17.sp
            )
            Spacer(Modifier.height(NexSpace.s8))
            // 版本 + 时间置于一行弱层级文字，截断以控制长度。
            val versionPart = script.scriptVersionId.takeIf { it.isNotBlank() }?.let { "版本 $it" }
            val timePart = script.displayUpdatedAt().takeIf { it.isNotBlank() }?.let { "更新 $it" }
            val line = listOfNotNull(versionPart, timePart).joinToString(" · ")
            Text(
                text = line,
                color = Color(0xFF707070),
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// The row is a panel that slides horizontally to reveal edit and delete actions.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TemplatePickerRow(
    template: Template,
    canDelete: Boolean,
    onPick: (Template) -> Unit,
    onEdit: (Template) -> Unit,
    onDelete: (Template) -> Unit
) {
    // Whether the row is slid open. It is remembered per template.id, so a row shown for a
    // different template starts closed.
    val actionsRevealed = remember(template.id) { mutableStateOf(false) }
    val density = LocalDensity.current
    // 144dp equals the two 72dp buttons from TemplateSwipeAction. It is converted to pixels for
    // the offset, so at density 2.0 it becomes 288px.
    val actionsWidthPx = with(density) { 144.dp.roundToPx() }
    // The MutableState object serves as the key, so the modifier is rebuilt only when a new flag
    // is created, which happens when template.id changes. pointerInput(template.id) likewise
    // restarts the gesture coroutine for a new id.
    val dragModifier = remember(actionsRevealed) {
        Modifier.pointerInput(template.id) {
            // total sums horizontal drag deltas in pixels for one gesture. It is reset at the
            // start and on cancel, so a cancelled drag never toggles the row.
            var total = 0f
            detectHorizontalDragGestures(
                onDragStart = { total = 0f },
                onHorizontalDrag = { change, drag ->
                    total += drag
                    change.consume()
                },
                onDragCancel = { total = 0f },
                onDragEnd = {
                    actionsRevealed.value = when {
                        // The threshold is 36 raw pixels, not dp, and negative means leftward. A
                        // drag of -50 opens the row, +50 closes it, and -20 keeps the current
                        // state. The panel snaps only on drag end and does not follow the finger.
                        total < -36f -> true
                        total > 36f -> false
                        else -> actionsRevealed.value
                    }
                }
            )
        }
    }
    // The Box stacks the action row beneath the panel, which is drawn later and so on top.
    // clipToBounds keeps the shifted panel from painting outside the row.
    Box(Modifier.fillMaxWidth().clipToBounds().then(dragModifier)) {
        // matchParentSize makes the buttons as tall as the panel. Arrangement.End places them at
        // the right edge that the panel uncovers when it slides left.
        Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End) {
            // Each action closes the row before invoking its callback, so the row is already
            // closed if the callback changes the list.
            TemplateSwipeAction("编辑", Color(0xFF3F7DFF), true) { actionsRevealed.value = false; onEdit(template) }
            TemplateSwipeAction("删除", NexDanger, canDelete) { actionsRevealed.value = false; onDelete(template) }
        }
        // The offset lambda reads the flag during placement, so opening or closing moves the panel
        // without recomposing its text. A tap on an open row only closes it. A long press calls
        // onEdit whether or not the row is open.
        Surface(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(if (actionsRevealed.value) -actionsWidthPx else 0, 0) }
                .combinedClickable(
                    onClick = { if (actionsRevealed.value) actionsRevealed.value = false else onPick(template) },
                    onLongClick = { onEdit(template) }
                ),
            color = NexPanel
        ) {
            Column(Modifier.padding(horizontal = NexSpace.s24, vertical = NexSpace.s16), verticalArrangement = Arrangement.Top) {
                Text(template.title, fontSize = 17.sp, color = NexGreen)
                Spacer(Modifier.height(NexSpace.s8))
                // Only the first two lines of the content are shown, ending with an ellipsis.
                Text(template.content, fontSize = 15.sp, color = Color(0xFF707070), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// Handlers of the template picker row: hiding the revealed actions, offsetting the row
// while they are shown, and the swipe action button.
private fun editAndHide(
    onEdit: (Template) -> Unit,
    template: Template,
    actionsRevealed: MutableState<Boolean>,
) {
    // The flag is cleared before the callback, the same order the swipe actions use.
    actionsRevealed.value = false
    onEdit(template)
}

/**
 * Mirrors editAndHide for deletion: the row closes first, then onDelete runs.
 */
private fun deleteAndHide(
    onDelete: (Template) -> Unit,
    template: Template,
    actionsRevealed: MutableState<Boolean>,
) {
    actionsRevealed.value = false
    onDelete(template)
}

/**
 * An open row shifts left by the full action width. With 288px this gives IntOffset(-288, 0). A
 * closed row gives (0, 0).
 */
private fun swipeOffset(
    actionAreaWidthPx: Int,
    actionsRevealed: MutableState<Boolean>,
    density: Density,
): IntOffset {
    val widthOffset = if (actionsRevealed.value) -actionAreaWidthPx else 0
    return IntOffset(widthOffset, 0)
}

// A tap on a row with revealed actions only hides them.
private fun pickOrHide(
    onPick: (Template) -> Unit,
    template: Template,
    actionsRevealed: MutableState<Boolean>,
) {
    // The first tap on an open row is spent closing it, so picking takes a second tap.
    if (actionsRevealed.value) {
        actionsRevealed.value = false
    } else {
        onPick(template)
    }
}

/**
 * A fixed 72dp square button as tall as its parent. When disabled, it turns grey and clickable
 * ignores taps, but it still takes up space, so the row opens to the same width.
 */
@Composable
private fun TemplateSwipeAction(
    text: String,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .width(72.dp)
            .fillMaxHeight()
            .clickable(enabled = enabled, onClick = onClick),
        color = if (enabled) color else Color(0xFFD1D5DB),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The label uses the panel color so it contrasts with the filled button.
            Text(
                text = text,
                color = nexPanel,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * The name field is controlled directly by templateName. The content field keeps a local
 * TextFieldValue so that cursor and selection survive recomposition, and it reports only the text
 * through onContentChange.
 */
@Composable
fun TemplateEditorScreen(
    title: String,
    templateName: String,
    templateContent: String,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onNameChange: (String) -> Unit,
    onContentChange: (String) -> Unit,
    pushToTalkAvailable: Boolean,
    isListening: Boolean,
    onStartVoice: () -> Unit,
    onStopVoice: () -> Unit,
) {
    // remember has no key, so the initial value comes from the first templateContent, with the
    // cursor placed after its last character.
    var contentFieldValue by remember {
        mutableStateOf(TextFieldValue(templateContent, TextRange(templateContent.length)))
    }
    // Re-sync the field when the content is changed from outside, with the cursor at the end
    LaunchedEffect(templateContent) {
        // An echo of this field's own edit arrives with the same text, so the cursor is left
        // alone. For example, typing "ab" sends "ab" back and nothing is reset. Text set from
        // outside, such as by voice input, differs, replaces the field and moves the cursor to the
        // end.
        if (templateContent != contentFieldValue.text) {
            contentFieldValue = TextFieldValue(templateContent, TextRange(templateContent.length))
        }
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(0.dp)) {
        item {
            templateEditorHeader(title = title, onBack = onBack, onSave = onSave)
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth(), color = NexPanel) {
                Column(modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s8)) {
                    Row(
                        modifier = Modifier.height(58.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label has a fixed 82dp width so the field beside it starts at a
                        // constant inset.
                        Text(
                            "\u6a21\u677f\u540d\u79f0",
                            modifier = Modifier.width(82.dp),
                            color = NexText,
                            fontSize = 16.sp
                        )
                        // No local copy is kept: the caller must pass the new value back through
                        // templateName, or typed characters disappear on the next recomposition.
                        OutlinedTextField(
                            value = templateName,
                            onValueChange = onNameChange,
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("请输入模板名称") },
                            singleLine = true,
                            colors = nexFilledFieldColors()
                        )
                    }
                }
            }
        }
        item {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 0.dp),
                color = NexPanel
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = NexSpace.s12, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(NexSpace.s10)
                ) {

                    // The local value is updated before the text is reported, so the later
                    // LaunchedEffect sees matching text and keeps the selection.
                    OutlinedTextField(
                        value = contentFieldValue,
                        onValueChange = { next ->
                            contentFieldValue = next
                            onContentChange(next.text)
                        },
                        label = { Text("内容") },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 8,
                        colors = nexFilledFieldColors(),
                        shape = RoundedCornerShape(14.dp)
                    )

                }
            }
        }
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = NexSpace.s20),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Arguments are positional and must stay in the parameter order of PushToTalkMic.
                PushToTalkMic(
                    pushToTalkAvailable,
                    isListening,
                    onStartVoice,
                    onStopVoice
                )
            }
        }
    }
}

// Helpers behind the template editor: reading and writing its content field,
// drawing its header with the save button, and the content field itself.

private fun MutableState<TextFieldValue>.readContentValue(): TextFieldValue {
    // Returns the current field value. Reading it during composition subscribes the caller to
    // later writes.
    return value
}

private fun MutableState<TextFieldValue>.writeContentValue(value: TextFieldValue) {
    // Writing the snapshot state triggers recomposition of every composable that read it.
    this.value = value
}

/**
 * Same header pattern as the other screens, with the save button in the trailing slot.
 */
@Composable
private fun LazyItemScope.templateEditorHeader(title: String, onBack: () -> Unit, onSave: () -> Unit) {
    NexHeaderBar(
        title = title,
        onBack = onBack,
        trailing = {
            OutlinedButton(onClick = onSave) {
                Text("Save")
            }
        },
    )
}

/**
 * Reads the shared state during composition, so any write, from here or elsewhere, redraws the
 * field. The field has a fixed height of 318dp.
 */
@Composable
private fun contentField(onContentChange: (String) -> Unit, contentFieldValue: MutableState<TextFieldValue>) {
    val value = contentFieldValue.readContentValue()
    // The handler is rebuilt only when onContentChange changes. It captures the MutableState
    // passed on first composition.
    val onValueChange = remember(onContentChange) {
        { next: TextFieldValue ->
            contentFieldValue.writeContentValue(next)
            // The local value is written before the text is reported, the same order as in
            // TemplateEditorScreen.
            onContentChange(next.text)
            // The explicit Unit fixes the lambda's return type to match onValueChange.
            Unit
        }
    }
    Column(
        modifier = Modifier.padding(horizontal = NexSpace.s12, vertical = NexSpace.s8),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(318.dp),
            placeholder = { Text("Content") },
            colors = nexFilledFieldColors(),
        )
    }
}
