package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText

/**
 * Stateless: the caller owns which card is open and flips that state through onToggleDetail.
 */
@Composable
private fun ThreadCallCard(
    record: CallRecord,
    isOpen: Boolean,
    onToggleDetail: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(NexSpace.S16)) {
            Text("通话结果", color = NexMuted2, fontSize = 13.sp)
            // The title falls back from task to summary to a fixed label when each is blank, so it
            // is never empty.
            Text(
                text = record.task.ifBlank { record.summary }.ifBlank { "AI 通话" },
                color = NexText, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Only the last tag is appended, with its own separator, so a record with no tags ends
            // at the duration.
            Text(
                text = "${record.timeLabel} · ${record.durationLabel}${record.tags.lastOrNull()?.let { " · $it" } ?: ""}",
                color = NexMuted, fontSize = 13.sp
            )
            Spacer(Modifier.height(NexSpace.S8))
            Text(record.summary, color = NexMuted, fontSize = 14.sp)
            Spacer(Modifier.height(NexSpace.S12))
            Row(horizontalArrangement = Arrangement.spacedBy(NexSpace.S8), verticalAlignment = Alignment.Top) {
                ThreadPill(if (isOpen) "收起对话记录" else "查看对话记录", onToggleDetail)
            }
            // An open card with an empty transcript adds nothing, though the pill still shows its
            // collapse label.
            if (isOpen && record.transcript.isNotEmpty()) {
                Spacer(Modifier.height(NexSpace.S12))
                // The second argument is true only for AI lines.
                record.transcript.forEach { ThreadBubble(it.text, it.speaker == cn.veltanix.nexcall.domain.Speaker.Ai) }
            }
        }
    }
}

@Composable
private fun ThreadPill(text: String, onClick: () -> Unit) {
    // A 999.dp radius exceeds half the pill's height, so both ends render fully round.
    Surface(modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(999.dp), color = NexGreen.copy(alpha = 0.12f)) {
        Text(text, modifier = Modifier.padding(horizontal = NexSpace.S12, vertical = NexSpace.S4), color = NexGreen, fontSize = 12.sp)
    }
}
