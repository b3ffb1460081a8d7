/*
 * Turns a circular mic button into a push-to-talk control and draws it in two sizes.
 * rememberPushToTalkModifier keeps a remembered microphone-permission flag and installs a press
 * handler. Each press first checks `available`, then permission, and only then calls onStart,
 * waits for the finger to lift and calls onStop. PushToTalkMic and PushToTalkIconButton both
 * attach that modifier. They differ only in size, resting colour and whether a caption is shown
 * beneath.
 */
package cn.veltanix.nexcall.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexGreenBg
import cn.veltanix.nexcall.theme.nexMuted
import cn.veltanix.nexcall.theme.nexPanel

/**
 * 按住说话麦克风：
 *  - 按下开始识别、松开 / 移出停止；无识别能力时点按给出"暂不支持"提示；
 *  - 未获 RECORD_AUDIO 权限时点按申请权限。
 */
@Composable
fun rememberPushToTalkModifier(
    available: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
): Modifier {
    val context = LocalContext.current
    // Read once when first composed; after that it changes only through the permission launcher's
    // result callback.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The result updates `granted`, which is a key of pointerInput below, so the press handler
    // restarts with the new value.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted = it }
    // Keyed on `available` and `granted`, so a change to either cancels and relaunches the gesture
    // coroutine and its checks see current values.
    return Modifier.pointerInput(available, granted) {
        // tryAwaitRelease returns whether the press ended in a release or was cancelled, and
        // onStop runs in both cases. Every onStart is therefore followed by exactly one onStop.
        detectTapGestures(
            onPress = {
                if (!available) {
                    // The toast says speech recognition is unsupported on this device and suggests
                    // manual input or a template; the press then ends without calling onStart or
                    // onStop.
                    Toast.makeText(
                        context,
                        "本机暂不支持语音识别，请手动输入或选用模板",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@detectTapGestures
                }
                if (!granted) {
                    // The press that requests permission does not start listening; once permission
                    // is granted, the user has to press again.
                    permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    return@detectTapGestures
                }
                onStart()
                tryAwaitRelease()
                onStop()
            },
        )
    }
}

/**
 * A 76 dp circular mic with a caption below; `isListening` switches the fill to green and the icon
 * to white.
 */
@Composable
fun PushToTalkMic(
    available: Boolean,
    isListening: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The caller's modifier comes first, then the fixed size, then the gesture, so presses are
        // detected over the 76 dp circle.
        Surface(
            modifier = modifier
                .size(76.dp)
                .then(rememberPushToTalkModifier(available, onStart, onStop)),
            shape = CircleShape,
            color = if (isListening) nexGreen else nexPanel,
            shadowElevation = 6.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = "按住说话",
                    tint = if (isListening) Color.White else nexGreen,
                    modifier = Modifier.size(30.dp),
                )
            }
        }
        Text(
            text = if (isListening) "正在聆听…" else "按住说话",
            color = nexMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = NexSpace.s8),
        )
    }
}

/**
 * 圆形麦克风按钮（按住说话）。
 */
@Composable
fun PushToTalkIconButton(
    available: Boolean,
    isListening: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 46,
) {
    // `size` is in dp, and the icon is drawn at 45% of it; with the default 46 that gives 46 ×
    // 0.45 = 20.7 dp.
    Surface(
        modifier = modifier
            .size(size.dp)
            .then(rememberPushToTalkModifier(available, onStart, onStop)),
        shape = CircleShape,
        color = if (isListening) nexGreen else nexGreenBg,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = "按住说话",
                tint = if (isListening) Color.White else nexGreen,
                modifier = Modifier.size((size * 0.45).dp),
            )
        }
    }
}
