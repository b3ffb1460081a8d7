/*
 * Renders a contact detail page: a header bar, then either a centered not-found message or the
 * contact's avatar, name, phone and optional role, two action tiles, a call-records row and an
 * optional note card. The screen keeps no state of its own; each tap is handed to one of the
 * caller's callbacks, and the caller supplies the record count. DetailAction is the private tile
 * builder that both action tiles share.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexBorder
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexHeaderBg
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexMuted2
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexSettingsBg
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexContactAvatar

/**
 * A null contact selects the not-found layout. recordCount is printed as given, with no check, so
 * 0 shows "0 通". onEdit is bound to the three-dot menu icon.
 */
@Composable
fun ContactDetailScreen(
    contact: Contact?,
    recordCount: Int,
    onBack: () -> Unit,
    onAiCall: () -> Unit,
    onDial: () -> Unit,
    onEdit: () -> Unit,
    onViewRecords: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies only to this outer column, so size or padding changes from
    // outside affect the whole page.
    Column(modifier.fillMaxSize().background(nexSettingsBg)) {
        Surface(Modifier.fillMaxWidth(), color = nexHeaderBg) {
            Row(
                Modifier.height(56.dp).padding(horizontal = NexSpace.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", tint = nexText)
                }
                // weight(1f) lets the title take all leftover width, which pushes the optional
                // menu button to the right edge.
                Text(
                    "联系人详情",
                    Modifier.weight(1f),
                    color = nexText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
                // With no contact the menu button is not composed, so onEdit can only fire while a
                // contact is shown.
                if (contact != null) {
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Filled.MoreVert, "菜单", tint = nexText)
                    }
                }
            }
        }

        if (contact == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("联系人不存在", color = nexMuted, fontSize = 15.sp)
            }
            // return@Column leaves the column's lambda early and skips everything below. After
            // this check, Kotlin smart-casts contact to non-null, so later reads need no null
            // handling.
            return@Column
        }

        Column(
            Modifier.fillMaxWidth().padding(vertical = NexSpace.s24),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NexContactAvatar(contact.name, size = 72)
            Spacer(Modifier.height(NexSpace.s12))
            Text(contact.name, color = nexText, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(NexSpace.s4))
            Text(contact.phone, color = nexMuted, fontSize = 15.sp)
            // A role that is empty or only whitespace drops both the text and its spacer, so no
            // extra gap is left under the phone number.
            if (contact.role.isNotBlank()) {
                Spacer(Modifier.height(NexSpace.s4))
                Text(contact.role, color = nexMuted2, fontSize = 13.sp)
            }
        }

        // Both tiles use weight(1f) inside spacedBy(NexSpace.s12), so they split the width left
        // after one NexSpace.s12 gap equally, whatever their label lengths.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = NexSpace.s24),
            horizontalArrangement = Arrangement.spacedBy(NexSpace.s12),
            verticalAlignment = Alignment.Top,
        ) {
            DetailAction(
                label = "AI 通话",
                icon = Icons.Filled.Phone,
                tint = nexGreen,
                modifier = Modifier.weight(1f),
                onClick = onAiCall,
            )
            DetailAction(
                label = "拨打",
                icon = Icons.Filled.Dialpad,
                tint = nexText,
                modifier = Modifier.weight(1f),
                onClick = onDial,
            )
        }

        Spacer(Modifier.height(NexSpace.s24))
        // clickable comes after padding in the chain, so the horizontal NexSpace.s16 margins are
        // not part of the tap target. Only the panel itself responds.
        Surface(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = NexSpace.s16)
                .clickable(onClick = onViewRecords),
            shape = RoundedCornerShape(NexRadius.md),
            color = nexPanel,
        ) {
            Row(Modifier.padding(NexSpace.s16), verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the icon as decorative. The "通话记录" text beside
                // it carries the meaning.
                Icon(Icons.Filled.History, null, tint = nexGreen, modifier = Modifier.size(22.dp))
                Spacer(Modifier.size(NexSpace.s12))
                Text("通话记录", Modifier.weight(1f), color = nexText, fontSize = 16.sp)
                // The count is interpolated directly. For example, recordCount = 12 renders "12
                // 通", and no plural or empty-state wording is applied.
                Text("$recordCount 通", color = nexMuted, fontSize = 14.sp)
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = nexMuted)
            }
        }

        // The note card follows the same rule as the role: a blank note removes both the card and
        // its spacer.
        if (contact.note.isNotBlank()) {
            Spacer(Modifier.height(NexSpace.s12))
            Surface(
                Modifier.fillMaxWidth().padding(horizontal = NexSpace.s16),
                shape = RoundedCornerShape(NexRadius.md),
                color = nexPanel,
            ) {
                Column(Modifier.padding(NexSpace.s16)) {
                    Text("备注", color = nexMuted, fontSize = 12.sp)
                    Spacer(Modifier.height(NexSpace.s4))
                    Text(contact.note, color = nexText, fontSize = 15.sp)
                }
            }
        }
    }
}

/**
 * The icon's content description and the visible text both use label. The caller's modifier, which
 * carries the Row weight, is extended with the click handler, so sizing from the parent and the
 * tap area stay on the same chain.
 */
@Composable
private fun DetailAction(
    label: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The border and rounded shape are drawn by the Surface. The click target covers the whole
    // weighted tile, not just the icon and text.
    Surface(
        modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(NexRadius.md),
        color = nexPanel,
        border = BorderStroke(1.dp, nexBorder),
    ) {
        Column(
            Modifier.padding(vertical = NexSpace.s16),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, label, tint = tint, modifier = Modifier.size(26.dp))
            Spacer(Modifier.height(NexSpace.s8))
            Text(label, color = nexText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}
