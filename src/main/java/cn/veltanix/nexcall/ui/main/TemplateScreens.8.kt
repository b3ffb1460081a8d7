package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * Name and content are hoisted. Content is also mirrored locally so that outside changes, such as
 * voice input, can replace it without the field losing track of its cursor.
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
    // Local state keeps the cursor and selection, which the hoisted templateContent String cannot
    // hold. The remember has no key, so only the first templateContent seeds it; for "abc" the
    // cursor starts at 3.
    var contentFieldValue by remember {
        mutableStateOf(TextFieldValue(templateContent, TextRange(templateContent.length)))
    }
    // Re-sync the field when the content is changed from outside, with the cursor at the end
    LaunchedEffect(templateContent) {
        // The parent echoes back each edit made in this field, so the texts match and the user's
        // cursor is kept; without this check, every keystroke would jump the cursor to the end.
        if (templateContent != contentFieldValue.text) {
            contentFieldValue = TextFieldValue(templateContent, TextRange(templateContent.length))
        }
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(0.dp)) {
        item {
            TemplateEditorHeader(title = title, onBack = onBack, onSave = onSave)
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth(), color = NexPanel) {
                Column(modifier = Modifier.padding(horizontal = NexSpace.S16, vertical = NexSpace.S8)) {
                    Row(
                        modifier = Modifier.height(58.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "\u6a21\u677f\u540d\u79f0",
                            modifier = Modifier.width(82.dp),
                            color = NexText,
                            fontSize = 16.sp
                        )
                        // The name is fully controlled by templateName, so typing shows up only if
                        // onNameChange writes the new value back.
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
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {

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
                    .padding(vertical = NexSpace.S20),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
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
