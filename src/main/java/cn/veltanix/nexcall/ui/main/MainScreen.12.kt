package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexCallTheme
import cn.veltanix.nexcall.theme.nexMuted2
import cn.veltanix.nexcall.theme.nexText

// A labelled profile row; a blank value is shown as a muted placeholder.
@Composable
private fun ProfileInfoField(label: String, value: String) {
    // Trimming first makes a whitespace-only value count as blank, so it gets the muted
    // placeholder rather than an empty-looking row.
    val normalized = value.trim()
    val displayValue = if (normalized.isBlank()) "无" else normalized
    val displayColor = if (normalized.isBlank()) nexMuted2 else nexText
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = NexSpace.s12),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed label width keeps values lined up in one column across stacked rows.
        Text(
            label,
            color = nexText,
            fontSize = 17.sp,
            modifier = Modifier.width(86.dp)
        )
        // Weight gives the value whatever width the 86dp label leaves, so a long value is cut to
        // one ellipsised line instead of making the row taller.
        Text(
            displayValue,
            color = displayColor,
            fontSize = 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
    }
}

@Preview
@Composable
private fun NexCallPreview() {
    NexCallTheme {
        MainScreen(onItemClick = {})
    }
}
