package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.data.ScriptTemplateItem
import cn.veltanix.nexcall.theme.NexBorder
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.ui.components.NexHeaderBar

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
    // An empty list drops both its label and its rows.
    if (scriptTemplates.isNotEmpty()) {
        item { SectionLabel("企业话术") }
        scriptTemplates.forEach { script ->
            item(key = "enterprise-${script.scenarioId}") {
                // A divider is drawn above every row, including the first one under a section
                // label.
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
                TemplatePickerRow(template = t, canDelete = true, onPick = onPick, onEdit = onEdit, onDelete = onDelete)
            }
        }
    }
    // This section and its label are always added, unlike the two sections above.
    item { SectionLabel("系统预设") }
    systemPresetTemplates.forEach { t ->
        item(key = t.id) {
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(NexBorder))
            // Presets cannot be deleted, but they still receive the same pick and edit callbacks.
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
    // Keyed on both values, so the click lambda is reused across recompositions and only rebuilt
    // when the script or the callback changes.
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
            // Blank parts are dropped without leaving a stray separator. For example, only a
            // version of "2" gives "版本 2". If both parts are blank, the text is empty but still
            // takes its place below the spacer.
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
