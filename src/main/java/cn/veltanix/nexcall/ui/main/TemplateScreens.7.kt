package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.nexPanel

// Handlers of the template picker row: hiding the revealed actions, offsetting the row
// while they are shown, and the swipe action button.
private fun editAndHide(
    onEdit: (Template) -> Unit,
    template: Template,
    actionsRevealed: MutableState<Boolean>,
) {
    // The row is collapsed before onEdit runs, so it no longer shows its actions once the edit
    // starts.
    actionsRevealed.value = false
    onEdit(template)
}

private fun deleteAndHide(
    onDelete: (Template) -> Unit,
    template: Template,
    actionsRevealed: MutableState<Boolean>,
) {
    // Collapsed first, as in editAndHide.
    actionsRevealed.value = false
    onDelete(template)
}

private fun swipeOffset(
    actionAreaWidthPx: Int,
    actionsRevealed: MutableState<Boolean>,
    density: Density,
): IntOffset {
    // Sliding the row left by the full action area width uncovers the action buttons; with a 144
    // px area the offset is (-144, 0), and hidden actions give (0, 0).
    val widthOffset = if (actionsRevealed.value) -actionAreaWidthPx else 0
    return IntOffset(widthOffset, 0)
}

// A tap on a row with revealed actions only hides them.
private fun pickOrHide(
    onPick: (Template) -> Unit,
    template: Template,
    actionsRevealed: MutableState<Boolean>,
) {
    if (actionsRevealed.value) {
        actionsRevealed.value = false
    } else {
        onPick(template)
    }
}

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
            Text(
                text = text,
                color = nexPanel,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
