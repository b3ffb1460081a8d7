package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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

// List content of the template manager: header, empty hint and one row per template.
private fun LazyListScope.templateManagerListContent(
    templates: List<Template>,
    title: String,
    onBack: () -> Unit,
    readOnly: Boolean,
    onCreate: () -> Unit,
    onEdit: (Template) -> Unit,
) {
    item {
        NexHeaderBar(
            title = title,
            onBack = onBack,
            trailing = {
                if (!readOnly) {
                    OutlinedButton(onClick = onCreate) { Text("新增", color = Color.White) }
                }
            },
        )
    }
    // The empty hint is an extra item after the header, not a replacement for it, and its text
    // ends with the title.
    if (templates.isEmpty()) {
        item { Text(text = "暂无$title", color = NexMuted, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp)) }
    }
    // Rows are built by index so the divider check can compare against lastIndex.
    items(templates.size) { index ->
        val template = templates[index]
        // In read-only mode rows get no click handler, so onEdit never fires; the header also
        // hides the create button.
        val modifier = if (!readOnly) {
            Modifier.fillMaxWidth().clickable { onEdit(template) }
        } else {
            Modifier.fillMaxWidth()
        }
        Surface(modifier = modifier, color = NexPanel) {
            Column(modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = 18.dp), verticalArrangement = Arrangement.Top) {
                Text(text = template.title, color = NexGreen, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.height(NexSpace.s12))
                // Content is cut to two lines with an ellipsis, so long templates keep a fixed row
                // height.
                Text(text = template.content, color = Color(0xFF707070), fontSize = 16.sp, fontWeight = FontWeight.Normal, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The divider is drawn only between rows, so the last row has none and an empty list draws
        // no divider at all.
        if (index < templates.lastIndex) Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(NexBorder))
    }
}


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
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        contentPadding = PaddingValues(0.dp),
    ) {
        // These arguments are positional, so their order must match the helper's parameters, with
        // the script templates first.
        templatePickerListContent(scriptTemplates, userTemplates, onBack, onCreate, onPickEnterprise, onPick, onEdit, onDelete)
    }
}
