package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.ui.components.NexContactAvatar
import cn.veltanix.nexcall.ui.components.NexHeaderBar

// Lists the members of a chat thread: a header, an empty-state entry and one
// clickable row per contact.
@Composable
private fun ThreadMembersScreen(
    title: String,
    members: List<Contact>,
    onBack: () -> Unit,
    onMemberClick: (Contact) -> Unit
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(0.dp)) {
        // With more than one member the passed title is replaced by a fixed group-members label;
        // with zero or one member the caller's title is shown.
        item { NexHeaderBar(title = if (members.size > 1) "群组成员" else title, onBack = onBack) }
        // The header stays visible; this placeholder stands in for the rows when the list is
        // empty.
        if (members.isEmpty()) item { Text("暂无成员信息", color = NexMuted, modifier = Modifier.padding(NexSpace.S16, NexSpace.S24)) }
        // Member ids serve as item keys, so they must be unique within the list; LazyColumn throws
        // on a duplicate key.
        items(members, key = { it.id }) { member ->
            Surface(modifier = Modifier.fillMaxWidth().clickable { onMemberClick(member) }, color = NexPanel) {
                Row(modifier = Modifier.padding(horizontal = NexSpace.S16, vertical = NexSpace.S12), verticalAlignment = Alignment.CenterVertically) {
                    NexContactAvatar(member.name, size = 42)
                    Spacer(Modifier.width(NexSpace.S12))
                    // The weight gives the text column only the width left after the avatar and
                    // spacer, so long names and phones get ellipsized instead of overflowing.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(member.name, color = NexText, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(member.phone, color = NexMuted2, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
