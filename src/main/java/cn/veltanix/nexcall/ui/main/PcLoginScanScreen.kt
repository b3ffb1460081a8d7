/*
 * Lets the user paste the text of the computer's login QR code and submit it. The typed text lives
 * only in this composable's state; the button trims it and passes it to onScanned, and nothing
 * else is done with it here.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexSettingsBg
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * Scanning the computer's login QR code. With no camera, the QR code's text is pasted into the
 * field, and the button hands it on through onScanned as a scan would.
 */
@Composable
fun PcLoginScanScreen(
    onBack: () -> Unit,
    onScanned: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so it survives recomposition but resets when the composition is rebuilt,
    // such as on leaving and reopening the screen.
    var qrText by remember { mutableStateOf("") }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(nexSettingsBg),
    ) {
        NexHeaderBar(title = "扫码登录电脑版", onBack = onBack)
        Column(modifier = Modifier.padding(NexSpace.s16)) {
            Text(text = "粘贴电脑端登录二维码的内容：", color = nexMuted, fontSize = 14.sp)
            Spacer(Modifier.height(NexSpace.s12))
            // singleLine keeps the field one row tall, scrolling sideways for long codes.
            OutlinedTextField(
                value = qrText,
                onValueChange = { qrText = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("二维码内容") },
                singleLine = true,
                colors = nexFilledFieldColors(),
            )
            Spacer(Modifier.height(NexSpace.s16))
            // Enabled only for non-blank text, and trim then leaves at least one character, so
            // onScanned never gets an empty string; "  abc\n" is sent as "abc". The field keeps
            // its text after the tap.
            Button(
                onClick = { onScanned(qrText.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = qrText.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = nexGreen),
            ) {
                Text("识别")
            }
        }
    }
}
