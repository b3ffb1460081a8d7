package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

// Helpers behind the template editor: reading and writing its content field,
// drawing its header with the save button, and the content field itself.

private fun MutableState<TextFieldValue>.readContentValue(): TextFieldValue {
    return value
}

private fun MutableState<TextFieldValue>.writeContentValue(value: TextFieldValue) {
    this.value = value
}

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

@Composable
private fun contentField(onContentChange: (String) -> Unit, contentFieldValue: MutableState<TextFieldValue>) {
    // Reading the state during composition makes this field recompose whenever the value is
    // written.
    val value = contentFieldValue.readContentValue()
    // The handler is rebuilt only when onContentChange changes, so recompositions with the same
    // callback reuse one lambda instance.
    val onValueChange = remember(onContentChange) {
        { next: TextFieldValue ->
            contentFieldValue.writeContentValue(next)
            // Callers receive only the text; selection and composition stay inside the state.
            onContentChange(next.text)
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
