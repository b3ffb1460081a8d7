/*
 * A dialer screen that shows a phone keypad with the current number above it, plus a list of
 * matching contacts when the caller supplies any. The screen keeps no state of its own: the number
 * and contacts come in as parameters, and each key press, backspace, dial tap or contact tap is
 * passed back through a callback so the caller can update the number and recompose. DialerScreen
 * stacks the contacts section above DialPadCard, which holds the number display, the DialPad key
 * grid and the dial and backspace buttons.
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.theme.NexAppBg
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText

@Composable
fun DialerScreen(
    dialNumber: String,
    dialContacts: List<Contact>,
    onAppendDigit: (String) -> Unit,
    onBackspaceDigit: () -> Unit,
    onDialNumberChange: (String) -> Unit,
    onPickContact: (String) -> Unit,
    onManualDial: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(NexAppBg)
            .padding(NexSpace.s16),
    ) {
        // This Box takes all the height left over after the keypad card, so the card stays pinned
        // to the bottom whether or not contacts are shown. When the list is empty the Box stays in
        // place as blank space.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            if (dialContacts.isNotEmpty()) {
                // Aligned to the bottom so the list sits just above the keypad. The 220.dp cap
                // gives the LazyColumn a bounded height, and longer lists scroll inside it instead
                // of pushing the keypad down.
                DialContactsSection(
                    contacts = dialContacts,
                    onPickContact = onPickContact,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .align(Alignment.BottomCenter),
                )
            }
        }

        Spacer(modifier = Modifier.height(NexSpace.s12))

        DialPadCard(
            dialNumber = dialNumber,
            onAppendDigit = onAppendDigit,
            onBackspaceDigit = onBackspaceDigit,
            onDial = onManualDial,
        )
    }
}

@Composable
private fun DialContactsSection(
    contacts: List<Contact>,
    onPickContact: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(NexRadius.card),
        color = NexPanel,
        shadowElevation = 2.dp,
    ) {
        LazyColumn(
            contentPadding = PaddingValues(horizontal = NexSpace.s16, vertical = NexSpace.s12),
        ) {
            // The header is the first lazy item rather than a separate composable above the list,
            // so it scrolls away with the contacts.
            item {
                DialContactSearchHeader()
            }
            items(contacts) { contact ->
                DialContactItem(contact, onPickContact)
            }
        }
    }
}

@Composable
private fun DialPadCard(
    dialNumber: String,
    onAppendDigit: (String) -> Unit,
    onBackspaceDigit: () -> Unit,
    onDial: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(NexRadius.card),
        color = NexPanel,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(NexSpace.s16),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed 48.dp height keeps the keypad from shifting when the text switches between
            // the 16.sp placeholder and the 26.sp number.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                // isBlank means a number made only of spaces also shows the muted placeholder, not
                // green digits.
                Text(
                    text = if (dialNumber.isBlank()) "输入号码" else dialNumber,
                    color = if (dialNumber.isBlank()) NexMuted else NexGreen,
                    fontSize = if (dialNumber.isBlank()) 16.sp else 26.sp,
                    fontWeight = FontWeight.Normal,
                )
            }
            DialPad(onAppendDigit = onAppendDigit)
            // The dial button and backspace share one Box. Center alignment keeps the dial button
            // in the middle, and the backspace button is pinned to the right edge below, so it
            // does not push the dial button off centre.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = NexSpace.s16, bottom = NexSpace.s4),
                contentAlignment = Alignment.Center,
            ) {
                // The click handler is on the Surface itself, so the whole 64.dp circle is
                // tappable.
                Surface(
                    modifier = Modifier
                        .size(64.dp)
                        .clickable(onClick = onDial),
                    shape = CircleShape,
                    color = NexGreen,
                ) {
                    // The 18.dp padding on each side leaves a 28.dp glyph inside the 64.dp circle
                    // (64 − 2 × 18 = 28).
                    Icon(
                        imageVector = Icons.Default.Phone,
                        contentDescription = "拨号",
                        modifier = Modifier.padding(18.dp).fillMaxSize(),
                        tint = Color.White,
                    )
                }
                IconButton(
                    onClick = onBackspaceDigit,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    Icon(
                        imageVector = Icons.Default.Backspace,
                        contentDescription = "删除",
                        tint = NexMuted,
                    )
                }
            }
        }
    }
}

@Composable
private fun DialPad(
    onAppendDigit: (String) -> Unit,
) {
    // Each pair is the key's digit and an optional letter caption. Only the digit is passed to
    // onAppendDigit, so the 0 key shows "+" but a tap still appends "0".
    val rows = listOf(
        listOf("1" to null, "2" to "ABC", "3" to "DEF"),
        listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
        listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
        listOf("*" to null, "0" to "+", "#" to null),
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(NexSpace.s12),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(NexSpace.s12),
                verticalAlignment = Alignment.Top,
            ) {
                // Each row has three keys of equal weight, separated by two 12.dp gaps (assuming
                // NexSpace.s12 is 12.dp). On a 300.dp row each key is (300 − 24) / 3 = 92.dp wide,
                // and the 1.6 aspect ratio makes it 57.5.dp tall. Keys with no caption keep the
                // same size.
                row.forEach { (digit, sub) ->
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1.6f)
                            .clickable { onAppendDigit(digit) },
                        shape = RoundedCornerShape(NexRadius.md),
                        color = NexPanel,
                        shadowElevation = 2.dp,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = digit,
                                    color = NexText,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                // Keys 1, *, and # have no caption, so they show a single centred
                                // line.
                                if (sub != null) {
                                    Text(
                                        text = sub,
                                        color = NexMuted,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DialContactSearchHeader() {
    Text(
        text = "匹配联系人",
        modifier = Modifier.padding(bottom = NexSpace.s8),
        color = NexMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
    )
}

/**
 * A tap hands the contact's phone number to the caller.
 */
@Composable
private fun DialContactItem(contact: Contact, onPickContact: (String) -> Unit) {
    // clickable comes before padding in the modifier chain, so the vertical padding is part of the
    // tap target too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPickContact(contact.phone) }
            .padding(vertical = NexSpace.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the name take all the width the phone number does not use. This pushes
        // the number to the right edge, and a long name is given less room before the number is.
        Text(
            text = contact.name,
            modifier = Modifier.weight(1f),
            color = NexText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(text = contact.phone, color = NexMuted, fontSize = 14.sp)
    }
}
