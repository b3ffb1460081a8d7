/*
 * Renders a searchable, pull-to-refresh contact list with an optional multi-select mode and a
 * floating bar for acting on the chosen contacts, plus a dialog for pasting text that contains
 * phone numbers. ContactsScreen keeps no state of its own. The query, selected ids, selecting flag
 * and refresh flag all come from the caller, and every tap or edit goes back through a callback.
 * The list is filtered again on each recomposition. NumberImportDialog only counts the numbers
 * found by NumberExtractor, and uses that count to enable its confirm button.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.GroupWork
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.NumberExtractor
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexHeaderBg
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexContactAvatar
import cn.veltanix.nexcall.ui.components.NexDialog
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * Selection is never toggled here: onContactClick receives the id in both modes, so the caller
 * decides whether a tap opens the contact or flips its membership in selectedContactIds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(
    contacts: List<Contact>,
    selectedContactIds: Set<String>,
    isSelecting: Boolean,
    isRefreshing: Boolean,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    onContactClick: (String) -> Unit,
    onRefresh: () -> Unit,
    onToggleSelecting: () -> Unit,
    onAddContact: () -> Unit,
    onGoAiCall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A blank query (empty or only whitespace) shows every contact. Otherwise a contact is kept if
    // the query is a case-insensitive substring of its name or its phone. The query is not
    // trimmed, so " li" with a leading space only matches text that contains that space. A query
    // of "138" keeps a contact whose phone contains "138", even when its name does not.
    val filteredContacts =
        if (searchQuery.isBlank()) contacts else contacts.filter { contact ->
            contact.name.contains(searchQuery, ignoreCase = true) ||
                contact.phone.contains(searchQuery, ignoreCase = true)
        }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = if (isSelecting && selectedContactIds.isNotEmpty()) 96.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // The header and the search box are ordinary list items, so they scroll away with the
            // contacts rather than staying pinned at the top.
            item { ContactsHeader(onAddContact = onAddContact, onToggleSelecting = onToggleSelecting, isSelecting = isSelecting) }
            item { SearchBox(value = searchQuery, onValueChange = onSearchChange) }

            items(filteredContacts) { contact ->
                ContactRow(
                    contact = contact,
                    selected = selectedContactIds.contains(contact.id),
                    isSelecting = isSelecting,
                    onContactClick = onContactClick,
                )
            }
        }

        // Composed after the LazyColumn inside the same box, so it is drawn over the list and
        // pinned to the bottom edge by align.
        if (isSelecting && selectedContactIds.isNotEmpty()) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = NexSpace.s16, vertical = NexSpace.s12),
                shape = RoundedCornerShape(NexRadius.card),
                color = nexPanel,
                shadowElevation = 2.dp,
            ) {
                Row(
                    modifier = Modifier.padding(NexSpace.s12),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "已选择 ${selectedContactIds.size} 人",
                            color = nexText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                        )
                        Text(
                            text = contacts.filter { selectedContactIds.contains(it.id) }.joinToString("、") { it.name },
                            color = nexMuted,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The whole green chip is the tap target. onGoAiCall takes no arguments, so
                    // the caller must read its own selection state.
                    Surface(
                        modifier = Modifier.clickable { onGoAiCall() },
                        shape = RoundedCornerShape(NexRadius.sm),
                        color = nexGreen,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = NexSpace.s12, vertical = NexSpace.s8),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Default.GroupWork, contentDescription = null, modifier = Modifier.size(16.dp), tint = nexPanel)
                            Spacer(modifier = Modifier.size(NexSpace.s8))
                            Text(text = "批量AI", color = nexPanel, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ContactsHeader(
    onAddContact: () -> Unit,
    onToggleSelecting: () -> Unit,
    isSelecting: Boolean,
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp), color = nexHeaderBg) {
        Row(
            modifier = Modifier
                .height(56.dp)
                .padding(horizontal = NexSpace.s8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onAddContact) {
                Icon(Icons.Default.PersonAdd, contentDescription = "添加联系人", tint = nexMuted)
            }
            Spacer(modifier = Modifier.weight(1f))
            // One button enters and leaves selecting mode. Only the icon tint shows which mode is
            // active.
            IconButton(onClick = onToggleSelecting) {
                Icon(
                    Icons.Default.Group,
                    contentDescription = "多选建群组",
                    tint = if (isSelecting) nexGreen else nexMuted,
                )
            }
        }
    }
}

@Composable
fun NumberImportDialog(
    show: Boolean,
    text: String,
    onText: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The early return comes before remember, so while hidden nothing is composed and the
    // remembered count is dropped. It is computed again when the dialog reopens.
    if (!show) return
    // Extraction runs again only when text changes. Just the size is kept here, and onConfirm
    // receives nothing, so the caller has to extract the numbers from its own copy of the text.
    val detected = remember(text) { NumberExtractor.extractDomesticMobiles(text).size }
    NexDialog(
        onDismiss = onDismiss,
        title = "批量导入号码",
        confirmText = "导入",
        onConfirm = onConfirm,
        confirmEnabled = detected > 0,
    ) {
        Spacer(modifier = Modifier.height(NexSpace.s8))
        Text(
            text = "粘贴含手机号的文本，自动识别大陆手机号（1 开头 11 位）：",
            color = nexMuted,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(NexSpace.s12))
        // singleLine is not set and the height is fixed at 150dp, so pasted multi-line text wraps
        // and scrolls inside the field.
        OutlinedTextField(
            value = text,
            onValueChange = onText,
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
            placeholder = { Text(text = "在此粘贴号码", color = nexMuted, fontSize = 14.sp) },
            shape = RoundedCornerShape(NexRadius.md),
            colors = nexFilledFieldColors(),
        )
        Spacer(modifier = Modifier.height(NexSpace.s8))
        Text(
            text = "已识别 $detected 个号码",
            color = nexGreen,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun SearchBox(value: String, onValueChange: (String) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = NexSpace.s12, vertical = NexSpace.s8),
        contentAlignment = Alignment.TopStart,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(text = "搜索", color = nexMuted, fontSize = 14.sp) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = nexMuted) },
            singleLine = true,
            shape = RoundedCornerShape(NexRadius.sm),
            colors = nexFilledFieldColors(),
        )
    }
}

@Composable
private fun SelectionIndicator(isSelected: Boolean, modifier: Modifier = Modifier) {
    // The unselected state is a panel-colored circle with a fixed-color 2dp border. The selected
    // state is filled green with no border and has a check mark inside.
    Surface(
        modifier = modifier.size(24.dp),
        shape = CircleShape,
        color = if (isSelected) nexGreen else nexPanel,
        border = if (isSelected) null else BorderStroke(2.dp, Color(0xFFB6EAC8)),
    ) {
        if (isSelected) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = nexPanel,
                )
            }
        }
    }
}

/**
 * One contact: avatar, name and phone. While selecting, the selection circle leads the row; a tap
 * always reports the contact's id.
 */
@Composable
private fun ContactRow(
    contact: Contact,
    selected: Boolean,
    isSelecting: Boolean,
    onContactClick: (String) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxWidth().clickable { onContactClick(contact.id) }, color = nexPanel) {
        Row(
            modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The indicator and its spacer exist only in selecting mode, so entering that mode
            // shifts the avatar and text to the right.
            if (isSelecting) {
                SelectionIndicator(isSelected = selected)
                Spacer(modifier = Modifier.size(NexSpace.s12))
            }
            NexContactAvatar(name = contact.name)
            Spacer(modifier = Modifier.size(NexSpace.s12))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = contact.name, color = nexText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(
                    text = contact.role.ifBlank { contact.phone },
                    color = nexMuted,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
