package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * Holds no state of its own: each field shows only the value the caller passes back after its
 * change callback.
 */
@Composable
private fun ContactEditorScreen(
    title: String,
    editorName: String,
    editorPhone: String,
    editorRole: String,
    editorNote: String,
    isSaving: Boolean,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onRoleChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit
) {
    LazyColumn(contentPadding = PaddingValues(0.dp)) {
        item {
            NexHeaderBar(
                title = title,
                onBack = onBack,
                trailing = {
                    TextButton(onClick = onSave, enabled = !isSaving) {
                        // The button is disabled while isSaving is true, so onSave cannot fire
                        // again until the caller clears that flag.
                        Text(if (isSaving) "保存中" else "保存", color = NexGreen, fontSize = 16.sp)
                    }
                }
            )
        }
        // The four fields share one lazy item, so they are always composed together rather than
        // one at a time.
        item {
            EditorInputField("姓名", editorName, "请输入姓名", onNameChange)
            EditorInputField("电话", editorPhone, "请输入电话号码", onPhoneChange)
            EditorInputField("职位", editorRole, "例如：客户、经理、医生", onRoleChange)
            EditorInputField("备注", editorNote, "请输入备注信息", onNoteChange)
        }
    }
}

@Composable
private fun EditorInputField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = NexSpace.S8),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 86dp label width lines up every text field's start edge; the field takes the
        // remaining width.
        Text(text = label, color = NexText, fontSize = 17.sp, modifier = Modifier.width(86.dp))
        // singleLine applies to every field, including the note.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text(placeholder, color = NexMuted2, fontSize = 17.sp) },
            colors = nexFilledFieldColors()
        )
    }
}
