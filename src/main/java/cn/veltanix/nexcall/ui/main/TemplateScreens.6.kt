package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexDanger
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexSpace

// The row is a panel that slides horizontally to reveal edit and delete actions.
@Composable
private fun TemplatePickerRow(
    template: Template,
    canDelete: Boolean,
    onPick: (Template) -> Unit,
    onEdit: (Template) -> Unit,
    onDelete: (Template) -> Unit
) {
    // Keyed on template.id so a row reused for another template starts closed.
    val actionsRevealed = remember(template.id) { mutableStateOf(false) }
    val density = LocalDensity.current
    val actionsWidthPx = with(density) { 144.dp.roundToPx() }
    // Keyed on the state object so the gesture handler writes to the current template's state.
    val dragModifier = remember(actionsRevealed) {
        Modifier.pointerInput(template.id) {
            // Reset on start and cancel, so each gesture is judged only by its own net distance.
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
                        // Threshold is 36 raw pixels, not dp. A net left drag beyond it reveals
                        // the actions, a net right drag beyond it hides them, and anything shorter
                        // keeps the current state.
                        total < -36f -> true
                        total > 36f -> false
                        else -> actionsRevealed.value
                    }
                }
            )
        }
    }
    Box(Modifier.fillMaxWidth().clipToBounds().then(dragModifier)) {
        // Drawn first, so the actions sit under the Surface and show only once it is offset left.
        Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End) {
            TemplateSwipeAction("编辑", Color(0xFF3F7DFF), true) { actionsRevealed.value = false; onEdit(template) }
            TemplateSwipeAction("删除", NexDanger, canDelete) { actionsRevealed.value = false; onDelete(template) }
        }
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
                Text(template.content, fontSize = 15.sp, color = Color(0xFF707070), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
