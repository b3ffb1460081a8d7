package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexBorder
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText

// Chat bubble: own messages are right-aligned in green, others left-aligned on the panel color.
@Composable
private fun ThreadBubble(text: String, isMe: Boolean) {
    // The Row fills the width so Arrangement.End can push own bubbles right. A content-sized Row
    // would leave both sides in the same place.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            shape = RoundedCornerShape(NexRadius.sm),
            color = if (isMe) Color(0xFF95EC69) else NexPanel,
            border = BorderStroke(1.dp, if (isMe) Color(0xFF8FE66B) else NexBorder)
        ) {
            // widthIn comes after padding, so only the text is capped at 252.dp and the bubble
            // grows by the padding on top of that. Short messages shrink to fit, and long ones
            // wrap at the cap.
            Text(
                text,
                modifier = Modifier
                    .padding(horizontal = NexSpace.s12, vertical = NexSpace.s8)
                    .widthIn(max = 252.dp),
                color = NexText,
                fontSize = 14.sp
            )
        }
    }
}

@Composable
private fun EditorField(label: String, placeholder: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = NexSpace.s12),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed label width lines up the placeholders in one column across rows, whatever the
        // label length.
        Text(label, color = NexText, fontSize = 17.sp, modifier = Modifier.width(86.dp))
        // The placeholder is plain muted text and takes no input.
        Text(placeholder, color = NexMuted2, fontSize = 17.sp)
    }
}
