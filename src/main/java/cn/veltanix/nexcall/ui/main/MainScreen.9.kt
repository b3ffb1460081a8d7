package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexGreenSoft
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexPanelElevated
import cn.veltanix.nexcall.theme.nexStroke
import cn.veltanix.nexcall.theme.nexTextMuted
import cn.veltanix.nexcall.theme.nexTextPrimary
import cn.veltanix.nexcall.theme.nexTextSecondary
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * Stateless confirm card: the caller owns the preview text and decides what cancel and confirm do.
 */
@Composable
private fun ThreadCallConfirmCard(
    preview: String,
    onChange: (String) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    Surface(shape = RoundedCornerShape(NexRadius.md), color = nexPanel) {
        // Editable message preview with cancel / confirm actions
        Column(Modifier.padding(NexSpace.s16)) {
            Text("内容预览", color = nexGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(NexSpace.s8))
            // The field is controlled, so typed edits only stick if onChange writes them back into
            // preview. It grows to six lines, then scrolls.
            OutlinedTextField(
                value = preview,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 6,
                shape = RoundedCornerShape(NexRadius.md),
                colors = nexFilledFieldColors()
            )
            Spacer(Modifier.height(NexSpace.s12))
            Row(Modifier.fillMaxWidth()) {
                // Equal weights give cancel and confirm half the row each.
                TextButton(onClick = onCancel, Modifier.weight(1f)) { Text("取消") }
                TextButton(onClick = onConfirm, Modifier.weight(1f)) {
                    Text("确认发送", color = nexGreen, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Card for one call record. The caller owns the open state and flips it through onToggleDetail.
 */
@Composable
private fun ThreadCallCard(
    record: CallRecord,
    isOpen: Boolean,
    onToggleDetail: () -> Unit
) {
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = NexSpace.s16, vertical = 7.dp),
        shape = RoundedCornerShape(NexRadius.md),
        color = nexPanel
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                ThreadTypeIcon(record)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Every status other than PlaceFailed gets the placed label, not only Placed.
                    Text(
                        if (record.status == CallStatus.PlaceFailed) "呼叫失败" else "已呼出",
                        color = nexTextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // When fullMessage is null, no detail line is drawn.
                    val detail = FriendlyError.summarize(record.sessionId, record.errorMessage)
                    detail.fullMessage?.let {
                        // Collapsed, the message is cut to two lines with an ellipsis. Open, it is
                        // unlimited.
                        Text(
                            it,
                            color = nexTextSecondary,
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            maxLines = if (isOpen) Int.MAX_VALUE else 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Text(
                    TimeFmt.time24(record.startedAt),
                    color = nexTextMuted,
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 1.dp)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The view-content button only appears for a Placed call with a non-blank preview.
                // Otherwise the retry button is the only weighted child and fills the row.
                if (record.status == CallStatus.Placed && !record.messagePreview.isNullOrBlank()) {
                    // A 999dp corner radius is clamped to half the 44dp height, giving a fully
                    // rounded pill.
                    OutlinedButton(
                        onClick = onToggleDetail,
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(999.dp),
                        border = BorderStroke(1.dp, nexGreen.copy(alpha = 0.32f)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = nexGreen,
                            containerColor = nexGreenSoft
                        )
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Message, contentDescription = null, Modifier.size(14.dp))
                        Spacer(Modifier.width(5.dp))
                        Text("查看内容", Modifier.padding(start = 5.dp), fontSize = 11.sp)
                    }
                }
                // The handler is read at tap time. If it is null, the tap does nothing.
                OutlinedButton(
                    onClick = { RedialCoordinator.onRedialRequested?.invoke(record) },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(999.dp),
                    border = BorderStroke(1.dp, nexStroke),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = nexTextPrimary,
                        containerColor = nexPanelElevated
                    )
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null, Modifier.size(14.dp))
                    Text("重试", Modifier.padding(start = 5.dp), fontSize = 11.sp)
                }
            }
            // Open state alone is not enough: a null or blank preview shows no bubble. orEmpty
            // only satisfies the non-null type, since the check above already excludes null.
            if (isOpen && !record.messagePreview.isNullOrBlank()) {
                ThreadPeekBubble(
                    record.messagePreview.orEmpty(),
                    modifier = Modifier.fillMaxWidth().padding(start = 24.dp)
                )
            }
        }
    }
}
