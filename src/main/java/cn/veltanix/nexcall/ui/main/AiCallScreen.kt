/*
 * Renders the screen for preparing and watching an AI phone call: picking one contact or a group,
 * writing a call command or showing a selected script, starting the call, and following a live
 * session. AiCallScreen holds no state of its own. All data arrives as parameters and every user
 * action leaves through a callback, so the caller owns the contact, the command, the script and
 * the session. The screen stacks a header, a contact or group card, the compose area and an
 * optional active-call card in a scrolling list. A round start button floats over the bottom of
 * that list. The compose area keeps a local text-field value that follows the incoming text, so
 * the cursor survives recomposition.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.veltanix.nexcall.R
import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexChatBg
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexGreenBg
import cn.veltanix.nexcall.theme.nexHeaderBg
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexMuted2
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexContactAvatar
import cn.veltanix.nexcall.ui.components.NexStatusPill
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

@Composable
fun AiCallScreen(
    contacts: List<Contact>,
    selectedContactId: String?,
    aiCommand: String,
    scriptLabel: String,
    scriptPreview: String,
    hasSelectedScript: Boolean,
    isSelectedScriptEditable: Boolean,
    activeSession: AiCallSession?,
    isStartingCall: Boolean,
    contactNumberHint: String,
    groupNames: List<String> = emptyList(),
    onSelectContact: (String) -> Unit,
    onClearContact: () -> Unit,
    onUpdateCommand: (String) -> Unit,
    onStartAiCall: () -> Unit,
    onTakeOver: () -> Unit,
    onEndCall: () -> Unit,
    onOpenActiveCall: () -> Unit,
    onOpenContacts: () -> Unit,
    onOpenTemplates: () -> Unit,
    onOpenImport: () -> Unit,
    onEditGroup: () -> Unit,
    onClearSelectedScript: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolves the selection by id. The result is null when selectedContactId is null or matches
    // no entry, and the first match wins if ids repeat.
    val selectedContact = contacts.firstOrNull { it.id == selectedContactId }
    // The command can be edited when no script is selected, or when the selected script allows it.
    // For example, hasSelectedScript = true with isSelectedScriptEditable = false gives false, so
    // the compose area shows the script preview read-only.
    val isCommandEditable = !hasSelectedScript || isSelectedScriptEditable
    // Background modifiers draw in chain order, so nexChatBg is painted over the radial gradient.
    // The gradient only shows through wherever nexChatBg is translucent.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(
                        Color(0x09000000),
                        Color(0x06000000),
                        Color(0x00000000),
                    )
                )
            )
            .then(Modifier.background(nexChatBg))
    ) {
        // The 132dp bottom padding lets the last item scroll clear of the floating start button.
        // That button takes 84dp plus 20dp of bottom padding, which is 104dp, and the rest is
        // margin.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 132.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            item {
                AiCallHeader(onOpenImport = onOpenImport, onOpenTemplates = onOpenTemplates)
            }
            item {
                // A non-empty group list takes precedence: the group card is shown even if a
                // single contact is also selected. Both cards clear through the same
                // onClearContact callback.
                if (groupNames.isNotEmpty()) {
                    GroupCallCard(names = groupNames, onClear = onClearContact, onClick = onEditGroup, modifier = Modifier.fillMaxWidth().padding(horizontal = NexSpace.s16).padding(top = NexSpace.s8))
                } else {
                    ContactCard(contact = selectedContact, onClearContact = onClearContact, onClick = onOpenContacts, modifier = Modifier.fillMaxWidth().padding(horizontal = NexSpace.s16).padding(top = NexSpace.s8))
                }
            }
            item {
                AiCallComposeArea(
                    value = aiCommand,
                    onValueChange = onUpdateCommand,
                    scriptLabel = scriptLabel,
                    scriptPreview = scriptPreview,
                    hasSelectedScript = hasSelectedScript,
                    isEditable = isCommandEditable,
                    onClearSelectedScript = onClearSelectedScript,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = NexSpace.s16).padding(top = NexSpace.s20),
                )
            }
            // The card is added only while a session exists. clickable comes before padding in the
            // chain, so the padded margin around the card also opens the active call. The card's
            // own buttons consume their clicks before this handler sees them.
            if (activeSession != null) {
                item {
                    ActiveCallCard(session = activeSession, onTakeOver = onTakeOver, onEndCall = onEndCall, modifier = Modifier.clickable(onClick = onOpenActiveCall).fillMaxWidth().padding(horizontal = NexSpace.s16).padding(top = NexSpace.s12))
                }
            }
        }
        // The button is a sibling of the list inside the Box rather than a list item, so it stays
        // pinned to the bottom while the list scrolls beneath it. A call can start with either a
        // single contact or a non-empty group.
        AiCallActions(
            isStartingCall = isStartingCall,
            hasContact = selectedContact != null || groupNames.isNotEmpty(),
            onStartAiCall = onStartAiCall,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = NexSpace.s20),
        )
    }
}

/**
 * Draws a fixed 56dp bar with the phone-book import action at the left and the script-template
 * action at the right.
 */
@Composable
private fun AiCallHeader(
    onOpenImport: () -> Unit,
    onOpenTemplates: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        color = nexHeaderBg,
    ) {
        Row(
            modifier = Modifier
                .height(56.dp)
                .padding(horizontal = NexSpace.s8),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onOpenImport) {
                Icon(Icons.Default.Download, contentDescription = "导入电话本", tint = nexGreen, modifier = Modifier.size(24.dp))
            }
            // The weighted spacer takes all free width, pushing the two icon buttons to opposite
            // edges.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenTemplates) {
                Icon(Icons.Default.Description, contentDescription = "企业话术模板", tint = nexGreen, modifier = Modifier.size(24.dp))
            }
        }
    }
}

/**
 * Shows either the user's command or a locked script preview in one text field. Above the field it
 * adds a title row with a clear button whenever a script is selected.
 */
@Composable
private fun AiCallComposeArea(
    value: String,
    onValueChange: (String) -> Unit,
    scriptLabel: String,
    scriptPreview: String,
    hasSelectedScript: Boolean,
    isEditable: Boolean,
    onClearSelectedScript: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A locked script replaces the command with its preview text, or with a fixed notice when the
    // preview is blank. In every other case, including an editable script, the field shows the
    // caller's command.
    val displayValue = if (hasSelectedScript && !isEditable) {
        scriptPreview.ifBlank { "企业话术模板不可编辑" }
    } else {
        value
    }
    // remember has no key, so this runs only on first composition and puts the cursor at the end
    // of the text. Later changes in displayValue are picked up by the effect below.
    var fieldValue by remember {
        mutableStateOf(TextFieldValue(displayValue, selection = TextRange(displayValue.length)))
    }
    // This reruns whenever displayValue changes, but it replaces the field only when the text
    // actually differs. When the user types, the parent echoes the same text back as aiCommand.
    // The equality check then skips the reset, so the cursor is not thrown to the end in the
    // middle of an edit.
    LaunchedEffect(displayValue) {
        if (displayValue != fieldValue.text) {
            fieldValue = TextFieldValue(displayValue, selection = TextRange(displayValue.length))
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title falls back to a generic label when scriptLabel is blank. The close box calls
        // onClearSelectedScript, which the caller uses to drop the script.
        if (hasSelectedScript) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = NexSpace.s4, end = NexSpace.s4, bottom = NexSpace.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = scriptLabel.ifBlank { "话术模板" },
                    modifier = Modifier.weight(1f),
                    color = nexGreen,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clickable(onClick = onClearSelectedScript),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "清除话术模板",
                        modifier = Modifier.size(28.dp),
                        tint = nexGreen,
                    )
                }
            }
        }
        // The local value is always updated, so selection and cursor moves still work while the
        // field is read-only. Text is forwarded to the caller only when editable, so a locked
        // preview is never written into the command.
        OutlinedTextField(
            value = fieldValue,
            onValueChange = {
                fieldValue = it
                if (isEditable) onValueChange(it.text)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
            readOnly = !isEditable,
            textStyle = TextStyle(
                color = nexText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 23.sp,
            ),
            placeholder = { Text("输入通话指令", color = nexMuted) },
            colors = nexFilledFieldColors(),
        )
    }
}

/**
 * Renders the single-contact slot. Tapping anywhere on the card opens the contact picker. With no
 * contact, the avatar gets an empty name and the text prompts the user to add one.
 */
@Composable
private fun ContactCard(
    contact: cn.veltanix.nexcall.domain.Contact?,
    onClearContact: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(NexRadius.card),
        color = nexPanel,
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(NexSpace.s8),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NexContactAvatar(name = contact?.name.orEmpty(), size = 40)
            Spacer(Modifier.width(NexSpace.s12))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (contact != null) "已添加联系人" else "添加联系人",
                    color = nexGreen,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                )
                Text(
                    text = contact?.name ?: "请添加联系人",
                    color = if (contact == null) nexMuted else nexText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The phone line and the clear button below appear only when a contact is set, so
                // an empty card has nothing to clear.
                if (contact != null) {
                    Text(
                        text = contact.phone,
                        color = nexMuted2,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (contact != null) {
                IconButton(onClick = onClearContact) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = nexGreen)
                }
            }
        }
    }
}

/**
 * Renders a group selection as one card. The header shows the member count, and the names are
 * joined with "、" on a single ellipsized line. For example, three names give a count of 3, and any
 * names that do not fit are cut off with an ellipsis.
 */
@Composable
private fun GroupCallCard(
    names: List<String>,
    onClear: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(NexRadius.card),
        color = nexPanel,
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(NexSpace.s8),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NexContactAvatar(name = "群", size = 40)
            Spacer(Modifier.width(NexSpace.s12))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = "AI 群组 · ${names.size} 人", color = nexGreen, fontSize = 13.sp, fontWeight = FontWeight.Normal)
                Text(text = names.joinToString("、"), color = nexText, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Unlike ContactCard, the clear button is shown unconditionally, because this card is
            // only composed when the group list is non-empty.
            IconButton(onClick = onClear) {
                Icon(Icons.Default.Close, contentDescription = null, tint = nexGreen)
            }
        }
    }
}

/**
 * Draws the round start button. Only the click is disabled while a start is in progress or when
 * nothing is selected. The button's look does not change in that state.
 */
@Composable
private fun AiCallActions(
    isStartingCall: Boolean,
    hasContact: Boolean,
    onStartAiCall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box {
            // The shadow comes before the clip in the chain, so the glow is drawn outside the
            // circle. The gradient and the image are drawn after the clip, so both are cut to the
            // circle.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .shadow(12.dp, CircleShape, ambientColor = nexGreen, spotColor = nexGreen)
                    .clip(CircleShape)
                    .background(Brush.verticalGradient(listOf(Color(0xFF20CD78), nexGreen)))
                    .clickable(enabled = !isStartingCall && hasContact, onClick = onStartAiCall),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = "AI 拨打",
                    modifier = Modifier.size(126.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Summarizes a live session: status pill, contact name, elapsed seconds, task, recent transcript,
 * optional summary, and the take-over and end buttons.
 */
@Composable
private fun ActiveCallCard(
    session: AiCallSession,
    onTakeOver: () -> Unit,
    onEndCall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(NexRadius.card),
        color = nexPanel,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(NexSpace.s16),
            verticalArrangement = Arrangement.spacedBy(NexSpace.s12),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NexStatusPill(session.status.label)
                Spacer(Modifier.width(NexSpace.s12))
                Text(
                    text = session.contact.name,
                    modifier = Modifier.weight(1f),
                    color = nexText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Normal,
                )
                Text(text = "${session.elapsedSeconds}s", color = nexMuted, fontSize = 14.sp)
            }
            Text(text = session.task, color = nexMuted, fontSize = 14.sp)
            // Only the five most recent lines are shown. With 12 lines, entries 8 to 12 appear,
            // and a transcript of five lines or fewer is shown whole.
            session.transcript.takeLast(5).forEach { line ->
                TranscriptLineRow(line)
            }
            // The summary panel appears only once the session carries a non-null summary.
            session.summary?.let { summary ->
                Surface(shape = RoundedCornerShape(NexRadius.sm), color = nexGreenBg) {
                    Text(
                        text = summary,
                        modifier = Modifier.padding(NexSpace.s12),
                        color = nexText,
                        fontSize = 14.sp,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(NexSpace.s8)) {
                // The take-over button is disabled when the session disallows it, and also once
                // the call is Summarized. It is a single toggle: during HumanTakeover its label
                // changes to hand the call back to the AI, and the same onTakeOver callback fires
                // either way.
                Button(
                    onClick = onTakeOver,
                    modifier = Modifier.weight(1f),
                    enabled = session.canTakeOver && session.status != CallStatus.Summarized,
                    shape = RoundedCornerShape(NexRadius.sm),
                    colors = ButtonDefaults.buttonColors(containerColor = nexPanel, contentColor = nexGreen),
                ) {
                    Text(if (session.status == CallStatus.HumanTakeover) "交还 AI" else "接管")
                }
                // The end button has no enabled condition, so it stays clickable in every status,
                // including after the session is summarized.
                Button(
                    onClick = onEndCall,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(NexRadius.sm),
                    colors = ButtonDefaults.buttonColors(containerColor = nexGreen),
                ) {
                    Icon(Icons.Default.CallEnd, contentDescription = null, modifier = Modifier.padding(end = NexSpace.s4))
                    Text("结束并汇总")
                }
            }
        }
    }
}

/**
 * Draws one transcript entry. A colored dot marks the speaker, and beside it the speaker's label
 * and time label sit above the spoken text.
 */
@Composable
private fun TranscriptLineRow(line: TranscriptLine) {
    Row(horizontalArrangement = Arrangement.spacedBy(NexSpace.s8), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .padding(top = NexSpace.s4)
                .size(10.dp)
                .clip(CircleShape)
                .background(
                    when (line.speaker) {
                        Speaker.Ai -> nexGreen
                        Speaker.Other -> Color(0xFF34A4FF)
                        Speaker.Owner -> Color(0xFFFF9500)
                        Speaker.System -> nexMuted
                    }
                )
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "${line.speaker.label} · ${line.timeLabel}", color = nexMuted, fontSize = 12.sp, fontWeight = FontWeight.Normal)
            Text(text = line.text, color = nexText, fontSize = 14.sp, fontWeight = FontWeight.Normal)
        }
    }
}
