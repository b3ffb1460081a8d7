package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.veltanix.nexcall.data.ScriptTemplateItem
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexBorder
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexPanel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * index must be this row's position in scriptTemplates, or the last-row check below misplaces
 * dividers.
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
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(nexBorder)
        )
    }
}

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
        // Blank version or date is dropped here, so " · " only ever sits between two present
        // parts. If both are blank, the line renders empty.
        val parts = listOfNotNull(
            script.scriptVersionId.takeIf { it.isNotBlank() }?.let { "版本 $it" },
            script.displayUpdatedAt().takeIf { it.isNotBlank() }?.let { "更新 $it" },
        )
        // Kept to one line so long versions or dates never grow the row. They are cut with an
        // ellipsis.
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
 * A positive updatedAtMillis wins and is shown as local date and minute in the device's time zone,
 * e.g. "2024-03-05 14:07". Zero or a negative value falls back to the raw updatedAt text, and a
 * blank one yields "".
 */
private fun ScriptTemplateItem.displayUpdatedAt(): String =
    if (updatedAtMillis > 0L) {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(updatedAtMillis))
    } else {
        updatedAt.takeIf { it.isNotBlank() }.orEmpty()
    }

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
        // this is the LazyColumn's list scope, handed over so the helper can add its items to it.
        templateManagerLazyContent(
            templates = templates,
            title = title,
            onBack = onBack,
            readOnly = readOnly,
            onCreate = onCreate,
            onEdit = onEdit,
            scope = this,
        )
    }
}
