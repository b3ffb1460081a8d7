/*
 * Renders a live call screen: a header with the contact, elapsed time and speaker and hang-up
 * buttons, a fixed status strip, a scrolling transcript of chat bubbles, and a command input bar
 * at the bottom. The session, the command text and the speaker flag all come in as parameters, and
 * every user action goes back out through a callback, so the only state the screen keeps is the
 * transcript list's scroll position. CallDetailScreen stacks the private pieces in a Column. The
 * transcript gets whatever height is left between the header and status strip above and the
 * command bar below. ChatBubble picks each line's look and side from its speaker.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexBorder
import cn.veltanix.nexcall.theme.nexBubbleIn
import cn.veltanix.nexcall.theme.nexBubbleOut
import cn.veltanix.nexcall.theme.nexChatBg
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexHeaderBg
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexContactAvatar
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * The caller must write the value from onCommandChange back into commandText, or the field will
 * not show what is typed. Clearing the text after onSendCommand is also the caller's job, since
 * nothing here resets it.
 */
@Composable
fun CallDetailScreen(
    session: AiCallSession,
    commandText: String,
    onCommandChange: (String) -> Unit,
    onSendCommand: () -> Unit,
    onBack: () -> Unit,
    onHangup: () -> Unit,
    isSpeakerOn: Boolean,
    onToggleSpeaker: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remembered state lasts across recompositions but is lost when this screen leaves the
    // composition, so reopening the screen starts at the top until the effect below scrolls it.
    val listState: LazyListState = rememberLazyListState()

    // Keep the newest transcript line in view as lines arrive.
    LaunchedEffect(session.transcript.size) {
        // The effect is keyed only on the line count. It reruns when lines are added or removed,
        // not when a line's text changes in place, and a rerun cancels any scroll animation still
        // running. The guard stops it from targeting index -1 on an empty transcript. For example,
        // when the count goes from 3 to 4, it animates to index 3.
        if (session.transcript.isNotEmpty()) {
            listState.animateScrollToItem(session.transcript.lastIndex)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(nexChatBg),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CallDetailHeader(
                session = session,
                onBack = onBack,
                onHangup = onHangup,
                isSpeakerOn = isSpeakerOn,
                onToggleSpeaker = onToggleSpeaker,
            )
            CallStatusBar(session = session)
            // weight(1f) is measured after the header, status bar and command bar, so the list
            // takes the remaining height and the command bar stays pinned at the bottom.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = NexSpace.s16, vertical = NexSpace.s8),
                verticalArrangement = Arrangement.spacedBy(NexSpace.s12),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // No key is given, so items are tracked by their position in the list.
                items(session.transcript) { line ->
                    ChatBubble(line = line)
                }
            }
            CommandBar(
                value = commandText,
                onValueChange = onCommandChange,
                onSend = onSendCommand,
            )
        }
    }
}

@Composable
private fun CallDetailHeader(
    session: AiCallSession,
    onBack: () -> Unit,
    onHangup: () -> Unit,
    isSpeakerOn: Boolean,
    onToggleSpeaker: () -> Unit,
) {
    // A zero-radius shape gives square corners, so the header sits flush with the screen edges.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        color = nexHeaderBg,
    ) {
        Row(
            modifier = Modifier
                .height(56.dp)
                .padding(horizontal = NexSpace.s8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Text("‹", color = nexText, fontSize = 28.sp)
            }
            NexContactAvatar(name = session.contact.name, size = 36)
            Spacer(modifier = Modifier.width(NexSpace.s8))
            // The weighted column takes the free width, which pushes the speaker and hang-up
            // buttons to the right end of the header.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    session.contact.name,
                    color = nexText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Minutes and seconds, both padded. For example, elapsedSeconds = 75 renders as
                // "01:15".
                Text(
                    "${session.elapsedSeconds.toClock()} · AI 拨打中",
                    color = nexMuted,
                    fontSize = 12.sp,
                )
            }
            // The tint only reflects isSpeakerOn. The button just reports the tap, and the caller
            // has to flip the flag for the color to change.
            IconButton(onClick = onToggleSpeaker) {
                Icon(
                    imageVector = Icons.Default.VolumeUp,
                    contentDescription = "免提",
                    tint = if (isSpeakerOn) nexGreen else nexText,
                )
            }
            // onHangup is called at once, with no confirmation step in this screen.
            IconButton(onClick = onHangup) {
                Text("🔴", fontSize = 18.sp)
            }
        }
    }
}

@Composable
private fun CallStatusBar(session: AiCallSession) {
    // The slight transparency lets the chat background show through, and the shadow separates the
    // strip from the transcript below it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        color = nexPanel.copy(alpha = 0.94f),
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = NexSpace.s12, vertical = NexSpace.s8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot's color and the label next to it are fixed, so this strip looks the same
            // whatever state the session is in.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(nexGreen),
            )
            Spacer(modifier = Modifier.width(NexSpace.s8))
            Text(
                "通话中 · AI托管主会话",
                color = nexGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * A line is drawn in one of three ways: a centered notice for System lines, a right-side outgoing
 * bubble for Owner and Ai lines, or a left-side incoming bubble for any other speaker.
 */
@Composable
private fun ChatBubble(line: TranscriptLine) {
    // System lines are shown as a centered notice instead of a bubble.
    if (line.speaker == Speaker.System) {
        // The notice is 74% of the list's width and is centered by the list's horizontalAlignment,
        // not by anything here.
        Surface(
            modifier = Modifier.fillMaxWidth(0.74f),
            color = Color(0xFFD7D5E6),
            shape = RoundedCornerShape(NexRadius.sm),
        ) {
            Text(
                text = line.text,
                modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s4),
                color = Color(0xFF6F6F78),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
        // The early return keeps system lines from also drawing a bubble below.
        return
    }
    // Owner and Ai lines share the same side and colors, so the label added below is the only
    // thing that tells them apart.
    val isOwnerSide = line.speaker == Speaker.Owner || line.speaker == Speaker.Ai
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isOwnerSide) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Background and border are applied before padding, so they cover the padded area. widthIn
        // comes after padding, so it caps only the text, and the whole bubble can reach 252dp plus
        // its horizontal padding.
        Box(
            modifier = Modifier
                .background(
                    if (isOwnerSide) nexBubbleOut else nexBubbleIn,
                    RoundedCornerShape(NexRadius.sm),
                )
                .border(
                    1.dp,
                    if (isOwnerSide) Color(0xFF8FE66B) else nexBorder,
                    RoundedCornerShape(NexRadius.sm),
                )
                .padding(horizontal = NexSpace.s12, vertical = NexSpace.s8)
                .widthIn(max = 252.dp),
        ) {
            // For an Ai line with text "Hello", the bubble shows "AI：Hello". Owner and other
            // speakers get no prefix.
            val label = if (line.speaker == Speaker.Ai) "AI：" else ""
            Text(
                text = "$label${line.text}",
                color = nexText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 22.sp,
            )
        }
    }
}

@Composable
private fun CommandBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        color = nexHeaderBg,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = NexSpace.s16, vertical = NexSpace.s12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // singleLine keeps the bar's height fixed. No keyboard action is set, so sending
            // happens only through the button.
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("你说 · 告诉 AI 辅助指令…") },
                singleLine = true,
                shape = RoundedCornerShape(NexRadius.card),
                colors = nexFilledFieldColors(),
            )
            Spacer(modifier = Modifier.width(NexSpace.s12))
            // The Surface draws the green circle and the IconButton inside it handles the tap.
            // onSend fires even when the field is empty, because this bar does no check.
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = nexGreen,
            ) {
                IconButton(onClick = onSend) {
                    Text("➤", color = Color.White, fontSize = 20.sp)
                }
            }
        }
    }
}
