package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.data.ScriptTemplateItem
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.ui.components.NexHeaderBar

// Script template screen: the header, the custom and common template entries, and the list of
// script templates (shown while loading or when there is at least one template).
@Composable
fun ScriptTemplatesScreen(
    scriptTemplates: List<ScriptTemplateItem>,
    loading: Boolean,
    onBack: () -> Unit,
    onOpenCustomTemplates: () -> Unit,
    userTemplateCount: Int,
    onOpenCommonTemplates: () -> Unit,
    commonTemplateCount: Int,
) {
    LazyColumn {
        item { NexHeaderBar(title = "话术模板", onBack = onBack) }
        item {
            Surface(modifier = Modifier.fillMaxWidth().clickable { onOpenCustomTemplates() }, color = NexPanel) {
                Row(
                    modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight makes the text column take the remaining width, which pins the
                    // chevron to the right edge. Long text is ellipsized to one line.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("自定义话术模板", color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(NexSpace.s8))
                        // A count of zero or less shows the empty-state text instead of a number.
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
                        // Unlike the custom entry, this line always shows the number, so zero
                        // reads as "0 个模板".
                        Text("$commonTemplateCount 个模板", color = NexMuted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Icon(Icons.Default.ChevronRight, contentDescription = null, tint = NexMuted)
                }
            }
        }
        item { Spacer(Modifier.height(NexSpace.s12)) }
        // The section header and its rows appear only while loading or when templates exist. An
        // empty list that is done loading shows no section at all.
        if (loading || scriptTemplates.isNotEmpty()) {
            item {
                Text(
                    "全部话术模板",
                    color = NexMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = 12.dp),
                )
            }
            // Loading wins over data: while it is true, only the 120dp spinner is shown, even if
            // an earlier list is still held.
            if (loading) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else {
                // Each row is keyed by scenarioId, so a row keeps its state when the list
                // reorders. LazyColumn rejects a key used twice, so scenarioId must be unique
                // within the list.
                scriptTemplates.forEachIndexed { index, script ->
                    item(key = script.scenarioId) {
                        scriptTemplateRow(script, index, scriptTemplates)
                    }
                }
            }
        }
    }
}
