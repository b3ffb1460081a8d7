package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.veltanix.nexcall.domain.CallRecord
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.ui.components.NexContactAvatar
import cn.veltanix.nexcall.ui.components.NexHeaderBar

@Composable
private fun ContactThreadScreen(
    title: String,
    members: List<Contact>,
    records: List<CallRecord>,
    composer: String,
    previewText: String?,
    onComposerChange: (String) -> Unit,
    onRequestCall: () -> Unit,
    onPreviewChange: (String) -> Unit,
    onConfirmCall: () -> Unit,
    onCancelCall: () -> Unit,
    onBack: () -> Unit,
    onOpenContactEntry: () -> Unit,
    pushToTalkAvailable: Boolean,
    isListening: Boolean,
    onStartVoice: () -> Unit,
    onStopVoice: () -> Unit,
) {
    // Open/closed state per record id, kept across recompositions. A missing id counts as closed,
    // so new records start collapsed.
    val expandedRecords = remember { mutableStateMapOf<String, Boolean>() }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NexHeaderBar(
            title = title,
            onBack = onBack,
            trailing = {
                Surface(
                    modifier = Modifier.size(42.dp).clickable(onClick = onOpenContactEntry),
                    shape = RoundedCornerShape(NexRadius.card),
                    color = Color.Transparent,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // More than one member shows "群". Otherwise it shows the first member's
                        // name, or the title when members is empty.
                        NexContactAvatar(
                            if (members.size > 1) "群" else members.firstOrNull()?.name ?: title,
                            size = 34.dp,
                        )
                    }
                }
            },
        )

        // weight(1f) gives the list the height left over, so the bottom bar stays visible below
        // it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = NexSpace.s8),
        ) {
            if (records.isEmpty()) {
                item {
                }
            }
            // Keying by id keeps each card's state attached to its record when the list changes.
            // Ids must be unique, because LazyColumn throws on a duplicate key.
            items(records, key = { it.id }) { record ->
                val isOpen = expandedRecords[record.id] == true
                ThreadCallCard(
                    record = record,
                    isOpen = isOpen,
                    onToggleDetail = { expandedRecords[record.id] = !(expandedRecords[record.id] ?: false) },
                )
            }
        }

        // Any non-null preview, even an empty one, replaces the composer with the confirm card
        // until it is confirmed or cancelled.
        if (previewText != null) {
            ThreadCallConfirmCard(
                preview = previewText,
                onChange = onPreviewChange,
                onConfirm = onConfirmCall,
                onCancel = onCancelCall,
            )
        } else {
            ThreadComposerBar(
                composer = composer,
                onComposerChange = onComposerChange,
                onRequestCall = onRequestCall,
                pushToTalkAvailable = pushToTalkAvailable,
                isListening = isListening,
                onStartVoice = onStartVoice,
                onStopVoice = onStopVoice,
            )
        }
    }
}
