/*
 * Draws the live call as a fixed header, a scrolling transcript and a bottom control bar stacked
 * in one column. All data arrives in session and the three toggle flags; the screen only reads
 * them and reports taps through its callbacks, so the caller must flip speakerOn, muted and
 * takeover itself. The list state is remembered across recompositions and is driven by an effect
 * keyed on the transcript length.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexChatBg
import cn.veltanix.nexcall.theme.nexDanger
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexHeaderBg
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexContactAvatar
import cn.veltanix.nexcall.ui.components.NexStatusPill

/**
 * The live call: status and time, the transcript as it arrives, and the call controls. The screen
 * keeps no state; every control goes to its callback.
 */
@Composable
fun ActiveCallScreen(
    session: AiCallSession,
    onBack: () -> Unit,
    onSpeaker: () -> Unit,
    onMute: () -> Unit,
    onTakeOver: () -> Unit,
    onEnd: () -> Unit,
    onOpenDetail: () -> Unit,
    speakerOn: Boolean,
    muted: Boolean,
    takeover: Boolean,
    modifier: Modifier = Modifier,
) {
    // Shared by the LazyColumn and the scroll effect below.
    val listState = rememberLazyListState()
    // Keep the newest transcript line in view as lines arrive.
    LaunchedEffect(session.transcript.size) {
        // Keyed on size, so a new line triggers a scroll but an edited line does not; with five
        // lines it animates to index 4, and an empty transcript skips the scroll.
        if (session.transcript.isNotEmpty()) listState.animateScrollToItem(session.transcript.lastIndex)
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(nexChatBg),
    ) {
        // A zero-radius shape keeps the header's corners square.
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp), color = nexHeaderBg) {
            Row(
                modifier = Modifier
                    .height(56.dp)
                    .padding(horizontal = NexSpace.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back is a text glyph inside an IconButton, which supplies the touch target.
                IconButton(onClick = onBack) {
                    Text("‹", color = nexText, fontSize = 28.sp)
                }
                NexContactAvatar(name = session.contact.name, size = 36)
                Spacer(modifier = Modifier.width(NexSpace.s8))
                // weight(1f) takes the leftover width, pushing the status pill and the chat button
                // to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(session.contact.name, color = nexText, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    // Elapsed time is formatted with toClock; the screen does not tick it, so it
                    // changes only when a new session arrives.
                    Text(
                        session.elapsedSeconds.toClock(),
                        color = nexMuted,
                        fontSize = 12.sp,
                    )
                }
                NexStatusPill(session.status.label)
                // The call detail screen holds the field for instructions to the AI.
                IconButton(onClick = onOpenDetail) {
                    Icon(Icons.Default.Chat, contentDescription = "发送指令", tint = nexGreen)
                }
            }
        }
        // weight(1f) lets the transcript fill the height between header and control bar, so the
        // bar stays at the bottom.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = NexSpace.s16, vertical = NexSpace.s8),
            verticalArrangement = Arrangement.spacedBy(NexSpace.s8),
        ) {
            // Items have no key, so they are tracked by position.
            items(session.transcript) { line ->
                Column {
                    // The first line reads the speaker label, a middle dot, then the time label.
                    Text("${line.speaker.label} · ${line.timeLabel}", color = nexMuted, fontSize = 12.sp)
                    Text(line.text, color = nexText, fontSize = 15.sp)
                }
            }
        }
        // The control bar uses the panel colour with square corners, like the header.
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp), color = nexPanel) {
            Row(
                modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s12),
                horizontalArrangement = Arrangement.spacedBy(NexSpace.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tint shows each toggle's state.
                IconButton(onClick = onSpeaker) {
                    Icon(Icons.Default.VolumeUp, contentDescription = "免提", tint = if (speakerOn) nexGreen else nexText)
                }
                IconButton(onClick = onMute) {
                    // The mute button swaps its icon as well as its tint.
                    Icon(
                        if (muted) Icons.Default.MicOff else Icons.Default.Mic,
                        contentDescription = "静音",
                        tint = if (muted) nexGreen else nexText,
                    )
                }
                // One button takes the call over and, once taken over (or manual), hands it back to the AI.
                Button(
                    onClick = onTakeOver,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(NexRadius.sm),
                    colors = ButtonDefaults.buttonColors(containerColor = nexPanel, contentColor = nexGreen),
                ) {
                    // Shows the hand-back label when takeover is set or the session is manual,
                    // otherwise the take-over label. Both cases call onTakeOver, so the caller
                    // decides which way to switch.
                    Text(if (takeover || session.isManual) "交还 AI" else "接管")
                }
                // Each action button takes weight(1f), so the two split the width left after the
                // icon buttons.
                Button(
                    onClick = onEnd,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(NexRadius.sm),
                    colors = ButtonDefaults.buttonColors(containerColor = nexDanger),
                ) {
                    // No content description, since the text beside it names the action.
                    Icon(Icons.Default.CallEnd, contentDescription = null, modifier = Modifier.padding(end = NexSpace.s4))
                    Text("挂断")
                }
            }
        }
    }
}
