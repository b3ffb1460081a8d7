/*
 * Draws a scrollable list of call records as chat-style rows, each opening its record through a
 * callback. RecordsScreen walks the supplied list and gives each record a brush from a fixed
 * four-entry palette, chosen by index. It then passes the record, the brush and a closure that
 * forwards the record to WhatsAppRecordRow. Each row shows a tile with an initial, the name and
 * time, and a tag-derived icon, the summary and a chevron. Nothing is remembered between
 * compositions; every row is rebuilt from the record's fields.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText

/**
 * Only the second brush sets explicit start and end offsets, running diagonally from (0,0) to
 * (1000,1000). The other three use linearGradient's default span. With four entries, the record at
 * index 5 gets entry 5 % 4 = 1.
 */
private val avatarGradients = listOf(
    Brush.linearGradient(listOf(Color(0xFF8BD2FF), Color(0xFF22B66F))),
    Brush.linearGradient(
        listOf(Color(0xFFF8DDD4), Color(0xFF8266C7)),
        start = Offset(0f, 0f),
        end = Offset(1000f, 1000f)
    ),
    Brush.linearGradient(listOf(Color(0xFFFFE1A9), Color(0xFF6F8BC9))),
    Brush.linearGradient(listOf(Color(0xFFF5F5F5), Color(0xFF5FAE89)))
)

@Composable
fun RecordsScreen(
    records: List<CallRecord>,
    onRecordClick: (CallRecord) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(NexPanel),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyColumn(
            contentPadding = PaddingValues(0.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // indexOf returns the first element equal to the record, so records that compare equal
            // all take the gradient of the earliest one. It also scans the list once per visible
            // row.
            items(records) { record ->
                // Avatar gradient cycles by the record's position in the list
                WhatsAppRecordRow(record, avatarGradients[records.indexOf(record) % avatarGradients.size], onClick = { onRecordClick(record) })
            }
        }
    }
}

@Composable
private fun WhatsAppRecordRow(
    record: CallRecord,
    avatarGradient: Brush,
    onClick: () -> Unit
) {
    // The clickable modifier spans the full row width, so a tap on the avatar, the text or the
    // chevron all fire onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Padding is applied before size, so the 44dp tile sits inside 12dp of top and bottom
        // padding. That makes the row at least 68dp tall.
        Box(
            modifier = Modifier
                .padding(start = NexSpace.s16, top = NexSpace.s12, bottom = NexSpace.s12)
                .size(44.dp)
                .clip(RoundedCornerShape(NexRadius.card))
                .background(avatarGradient),
            contentAlignment = Alignment.Center
        ) {
            // Group records show a fixed single character. Others show the first character of
            // contactName, and an empty name leaves only the gradient visible.
            Text(
                text = if (record.isGroup) "群" else record.contactName.take(1),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // Weight lets the text column take all width left after the avatar tile and its padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = NexSpace.s8, end = NexSpace.s16, top = NexSpace.s8, bottom = NexSpace.s8)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weighting the name makes long names ellipsize on one line while the time label
                // keeps its natural width at the right edge.
                Text(
                    text = record.contactName,
                    modifier = Modifier.weight(1f),
                    color = NexText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = record.timeLabel,
                    color = NexMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal
                )
            }

            Spacer(modifier = Modifier.height(NexSpace.s4))

            Row(
                horizontalArrangement = Arrangement.spacedBy(NexSpace.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first matching branch wins, so a record tagged both for voice and for
                // appointment shows the microphone. Matching is by substring, so any tag
                // containing one of these words counts. No tags at all falls through to the check
                // mark.
                val statusIcon = when {
                    record.tags.any { it.contains("voice") || it.contains("录音") } -> Icons.Default.Mic
                    record.tags.any { it.contains("appointment") || it.contains("预约") } -> Icons.Default.Event
                    else -> Icons.Default.Check
                }

                // The tint follows the chosen icon: the microphone is tinted NexGreen, while the
                // event and check icons share the fixed blue.
                Icon(
                    imageVector = statusIcon,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = when (statusIcon) {
                        Icons.Default.Mic -> NexGreen
                        else -> Color(0xFF34A4FF)
                    }
                )

                // Weighting the summary keeps the trailing chevron visible however long the
                // summary text is.
                Text(
                    text = record.summary,
                    modifier = Modifier.weight(1f),
                    color = NexMuted2,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFC7C7CC)
                )
            }
        }
    }
}
