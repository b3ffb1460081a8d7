/*
 * Shows a full-screen page that asks the user to confirm logging in on a computer, with a header
 * bar above a vertically centred block of icon, text and buttons. The composable holds no state.
 * It only wires two caller-supplied callbacks: onConfirm runs from the green button, and onCancel
 * runs from both the header's close icon and the bottom text button. Whatever confirming or
 * cancelling does, such as navigating away, is left entirely to the caller.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexHeaderBg
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexSettingsBg
import cn.veltanix.nexcall.theme.nexText

/**
 * The passed modifier reaches only the outer Column, so a caller can size or pad the whole screen
 * without touching the inner header or content modifiers, which start from a fresh Modifier.
 */
@Composable
fun PcLoginConfirmScreen(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stacks the header above the content column, and Arrangement.Top keeps the header pinned to
    // the top edge.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(nexSettingsBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Surface spans the full width so the header colour fills the bar edge to edge, even
        // though the Row inside only wraps its content.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = nexHeaderBg,
        ) {
            // The bar is fixed at 56dp tall. Only horizontal padding of NexSpace.s8 is applied, so
            // the icon and title are centred vertically by verticalAlignment rather than by
            // padding.
            Row(
                modifier = Modifier
                    .height(56.dp)
                    .padding(horizontal = NexSpace.s8, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The close icon calls the same onCancel as the bottom TextButton, so both exits
                // behave identically for the caller.
                IconButton(onClick = onCancel) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = nexText,
                    )
                }
                Text(
                    text = "登录电脑版",
                    color = nexText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // A Column measures each child against the height left after earlier children, so
        // fillMaxSize here takes the space below the 56dp header, and Arrangement.Center centres
        // the block within that area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = NexSpace.s24, vertical = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // An 88dp circle filled with nexGreen at 14% alpha forms a light backdrop. The 44dp
            // icon inside is exactly half the circle's diameter and sits centred.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(nexGreen.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Computer,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = nexGreen,
                )
            }
            // The spacers (s24, s8, s32, then s8) keep the title and description close together
            // and set the buttons further apart.
            Spacer(Modifier.height(NexSpace.s24))
            Text(
                text = "登录电脑版 VeltaNix",
                color = nexText,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(NexSpace.s8))
            Text(
                text = "确认在这台电脑上登录你的账号。请确保这台电脑是你本人操作。",
                color = nexMuted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(NexSpace.s32))
            // A full-width, 50dp-tall button with NexRadius.md corners and white content on
            // nexGreen makes confirming the most prominent action.
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(NexRadius.md),
                colors = ButtonDefaults.buttonColors(
                    containerColor = nexGreen,
                    contentColor = Color.White,
                ),
            ) {
                Text(
                    text = "登录",
                    fontSize = 16.sp,
                )
            }
            Spacer(Modifier.height(NexSpace.s8))
            // A second path to onCancel, styled muted so it reads as secondary to the confirm
            // button.
            TextButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = "取消",
                    color = nexMuted,
                )
            }
        }
    }
}
