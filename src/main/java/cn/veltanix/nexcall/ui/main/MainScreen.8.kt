package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * Single row: the growing text field takes the leftover width, with fixed-size voice and call
 * buttons after it.
 */
@Composable
private fun ThreadComposerBar(
    composer: String,
    onChange: (String) -> Unit,
    onCall: () -> Unit,
    pushToTalkAvailable: Boolean,
    isListening: Boolean,
    onStartVoice: () -> Unit,
    onStopVoice: () -> Unit,
) {
    // Held as a TextFieldValue rather than a String so cursor and selection survive recomposition.
    // The cursor starts at the end of the initial text.
    var fieldValue by remember { mutableStateOf(TextFieldValue(composer, TextRange(composer.length))) }
    // Take over text set from outside, with the cursor moved to its end.
    LaunchedEffect(composer) {
        // Typing echoes back through onChange with the same text, so this check stops the cursor
        // jumping to the end while editing mid-text.
        if (composer != fieldValue.text) {
            fieldValue = TextFieldValue(composer, TextRange(composer.length))
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(cn.veltanix.nexcall.theme.nexHeaderBg)
            .padding(horizontal = cn.veltanix.nexcall.theme.NexSpace.s12, vertical = cn.veltanix.nexcall.theme.NexSpace.s8),
        horizontalArrangement = Arrangement.spacedBy(cn.veltanix.nexcall.theme.NexSpace.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The local value is set before onChange so the selection is kept, while the caller only
        // ever sees the text.
        OutlinedTextField(
            value = fieldValue,
            onValueChange = {
                fieldValue = it
                onChange(it.text)
            },
            modifier = Modifier.weight(1f),
            placeholder = { Text("输入内容") },
            maxLines = 3,
            shape = RoundedCornerShape(cn.veltanix.nexcall.theme.NexRadius.card),
            colors = nexFilledFieldColors(),
        )
        PushToTalkIconButton(
            pushToTalkAvailable,
            isListening,
            onStartVoice,
            onStopVoice,
        )
        // onCall fires whatever the composer holds, including empty text.
        Surface(
            modifier = Modifier
                .size(46.dp)
                .clickable(onClick = onCall),
            shape = CircleShape,
            color = cn.veltanix.nexcall.theme.nexGreen,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Call, null, tint = Color.White, modifier = Modifier.size(22.dp))
            }
        }
    }
}

/**
 * Lets the user edit the text before confirming. Cancel is always enabled, whatever preview holds.
 */
@Composable
private fun ThreadCallConfirmCard(
    preview: String,
    onChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(cn.veltanix.nexcall.theme.NexSpace.s12),
        shape = RoundedCornerShape(cn.veltanix.nexcall.theme.NexRadius.card),
        color = cn.veltanix.nexcall.theme.nexPanel,
    ) {
        Column(Modifier.padding(cn.veltanix.nexcall.theme.NexSpace.s16), verticalArrangement = Arrangement.spacedBy(cn.veltanix.nexcall.theme.NexSpace.s10)) {
            Text("确认后开始通话", style = MaterialTheme.typography.titleSmall)
            // Fully controlled by preview: edits show only once the caller feeds onChange's text
            // back in.
            OutlinedTextField(
                value = preview,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                shape = RoundedCornerShape(cn.veltanix.nexcall.theme.NexRadius.card),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(cn.veltanix.nexcall.theme.NexSpace.s8), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("取消") }
                // Enabled only when preview has a non-whitespace character, so a blank or
                // spaces-only text cannot be confirmed.
                Button(onClick = onConfirm, modifier = Modifier.weight(1f), enabled = preview.trim().isNotEmpty()) { Text("确认呼叫") }
            }
        }
    }
}
