package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.MainDestination
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexNavBg
import cn.veltanix.nexcall.theme.nexText

private fun nexCallAppLambda7_0_1_56_0(onIntent: (NexCallIntent) -> Unit, state: NexCallUiState) {
    // This sends the editor fields exactly as they stand in state when the lambda runs.
    onIntent(
        NexCallIntent.SaveContact(
            name = state.editorName,
            phone = state.editorPhone,
            role = state.editorRole,
            note = state.editorNote
        )
    )
}

private fun nexCallAppLambda7_0_1_98_0_0_0(onIntent: (NexCallIntent) -> Unit, section: PreferenceSection, idx: Int) {
    // The section is identified by its title, and idx is the option's position within it.
    onIntent(NexCallIntent.SelectPreferenceOption(section.title, idx))
}

private fun nexCallAppLambda7_0_1_112_0(onIntent: (NexCallIntent) -> Unit, title: String) {
    onIntent(NexCallIntent.RequestThreadCall(title))
}

private fun nexCallAppLambda7_0_1_114_0(onIntent: (NexCallIntent) -> Unit, title: String) {
    onIntent(NexCallIntent.ConfirmThreadCall(title))
}

private fun nexCallAppLambda7_0_1_117_0(
    members: List<Contact>,
    onIntent: (NexCallIntent) -> Unit,
    screen: NexCallScreen,
    state: NexCallUiState
) {
    // A single known member opens that contact directly; otherwise show the member list.
    val matchedId = members.singleOrNull()?.let { state.contacts.matchingContactId(it) }
    // This is null unless there is exactly one member and that member maps to a contact id; zero
    // or two-plus members always fall through to the member list.
    if (matchedId != null) {
        onIntent(NexCallIntent.OpenContactDetail(matchedId))
    } else {
        // This cast throws if the screen is not ThreadDetail, so this handler must only be wired
        // while a thread detail is shown. It runs for an empty member list, for several members,
        // and for a single member with no matching contact.
        onIntent(NexCallIntent.OpenThreadMembers((screen as NexCallScreen.ThreadDetail).threadKey))
    }
}

private fun nexCallAppLambda7_0_1_125_0(onIntent: (NexCallIntent) -> Unit, screen: NexCallScreen) {
    // This cast, and those in the three handlers below, throw unless the current screen is the
    // matching type, so each handler is only valid while that screen is displayed.
    onIntent(NexCallIntent.AiCallContact((screen as NexCallScreen.ContactDetail).contactId))
}

private fun nexCallAppLambda7_0_1_127_0(onIntent: (NexCallIntent) -> Unit, screen: NexCallScreen) {
    onIntent(NexCallIntent.OpenContactEditor((screen as NexCallScreen.ContactDetail).contactId))
}

private fun nexCallAppLambda7_0_1_133_0(onIntent: (NexCallIntent) -> Unit, screen: NexCallScreen) {
    onIntent(NexCallIntent.ConfirmPcLogin((screen as NexCallScreen.PcLoginConfirm).qrId))
}

private fun nexCallAppLambda7_0_1_134_0(onIntent: (NexCallIntent) -> Unit, screen: NexCallScreen) {
    onIntent(NexCallIntent.CancelPcLogin((screen as NexCallScreen.PcLoginConfirm).qrId))
}

/**
 * These are the five screens that match a bottom bar destination.
 */
private fun NexCallScreen.isMainTabScreen(): Boolean =
    this is NexCallScreen.AiCall ||
        this is NexCallScreen.Records ||
        this is NexCallScreen.Contacts ||
        this is NexCallScreen.Dialer ||
        this is NexCallScreen.Settings

@Composable
private fun NexCallBottomBar(
    selected: MainDestination,
    onSelect: (MainDestination) -> Unit
) {
    // Items run AiCall, Records, Dialer, Contacts, Settings. At most one is highlighted because
    // each compares `selected` for equality.
    NavigationBar(containerColor = nexNavBg) {
        // The indicator is transparent, so the selected tab is marked only by the nexGreen icon
        // and label instead of nexText.
        NavigationBarItem(
            selected = selected == MainDestination.AiCall,
            onClick = { onSelect(MainDestination.AiCall) },
            icon = { Text("💬", fontSize = 20.sp) },
            label = { Text("AI 通话", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
        NavigationBarItem(
            selected = selected == MainDestination.Records,
            onClick = { onSelect(MainDestination.Records) },
            icon = { Text("📋", fontSize = 20.sp) },
            label = { Text("记录", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
        // A 40.dp box with a 20.dp corner radius (half its size) is a full circle, which sets the
        // centre dial item apart from the plain icons.
        NavigationBarItem(
            selected = selected == MainDestination.Dialer,
            onClick = { onSelect(MainDestination.Dialer) },
            icon = {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(nexGreen, androidx.compose.foundation.shape.RoundedCornerShape(20.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("📞", fontSize = 18.sp)
                }
            },
            label = { Text("拨号", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
        NavigationBarItem(
            selected = selected == MainDestination.Contacts,
            onClick = { onSelect(MainDestination.Contacts) },
            icon = { Text("👥", fontSize = 20.sp) },
            label = { Text("通讯录", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
        NavigationBarItem(
            selected = selected == MainDestination.Settings,
            onClick = { onSelect(MainDestination.Settings) },
            icon = { Text("⚙️", fontSize = 20.sp) },
            label = { Text("设置", fontSize = 10.sp) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = Color.Transparent,
                selectedIconColor = nexGreen,
                selectedTextColor = nexGreen,
                unselectedIconColor = nexText,
                unselectedTextColor = nexText
            )
        )
    }
}
