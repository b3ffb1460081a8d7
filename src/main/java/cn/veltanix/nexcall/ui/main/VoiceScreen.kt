/*
 * Shows the cloned-voice switch, a preview button with a status line, and an entry row to the
 * voice picker. The switch and the picker only report through callbacks. The preview runs on the
 * screen's coroutine scope through the remembered controller, and its outcome is the only state
 * kept here. The controller lives as long as this composition and is handed to
 * VoiceControllerDisposable for cleanup.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.data.VoiceCloneController
import cn.veltanix.nexcall.data.VoiceMode
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexSettingsBg
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import kotlinx.coroutines.launch

/** 声音克隆页：是否用机主克隆音色通话，并可从后端试听克隆音色。 */
@Composable
fun VoiceScreen(
    backendHttpBaseUrl: String,
    useClonedVoice: Boolean,
    onClonedVoice: (Boolean) -> Unit,
    onOpenVoicePicker: () -> Unit,
    onBack: () -> Unit,
) {
    // Created once per composition, so repeated previews reuse one controller and its track.
    val controller = remember { VoiceCloneController() }
    // The controller's player is released when the screen leaves composition.
    DisposableEffect(controller) { VoiceControllerDisposable(controller) }
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A stored voice id means a cloned voice exists; without one the backend's default is previewed.
    var cloneState by remember {
        // Computed only on first composition; later changes to the stored id show up only after
        // the next preview.
        mutableStateOf(if (VoiceMode.clonedVoiceId() != null) CloneState.Trained else CloneState.Idle)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NexSettingsBg),
    ) {
        NexHeaderBar(title = "声音克隆", onBack = onBack)
        // Spacers separate the panels so the settings background shows as a gap.
        Spacer(Modifier.height(NexSpace.s12))
        Surface(modifier = Modifier.fillMaxWidth(), color = NexPanel) {
            Column(modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s12)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("通话使用克隆音色", modifier = Modifier.weight(1f), color = NexText, fontSize = 16.sp)
                    // The switch reflects useClonedVoice only; the caller must update it for the
                    // toggle to move.
                    Switch(
                        checked = useClonedVoice,
                        onCheckedChange = onClonedVoice,
                        colors = SwitchDefaults.colors(checkedTrackColor = NexGreen),
                    )
                }
                Row(
                    modifier = Modifier.padding(top = NexSpace.s8),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Error tells the user to check the backend address, whatever the failure was.
                    Text(
                        when (cloneState) {
                            CloneState.Idle -> "尚未克隆音色，试听为默认音色"
                            CloneState.Recording -> "录音中…"
                            CloneState.Training -> "训练中…"
                            CloneState.Trained -> "克隆音色已就绪"
                            CloneState.Error -> "试听失败，请检查后端地址"
                        },
                        modifier = Modifier.weight(1f),
                        color = NexMuted,
                        fontSize = 13.sp,
                    )
                    Text(
                        "▶ 试听",
                        modifier = Modifier
                            .clickable {
                                // Each tap launches its own coroutine and sets the state when it
                                // finishes.
                                scope.launch {
                                    // A missing cloned id is sent as an empty string. Any
                                    // exception becomes Error; on success the id is read again, so
                                    // Trained means an id exists at that moment and Idle means the
                                    // default voice was previewed.
                                    cloneState = runCatching {
                                        prefetchVoicePreview(controller, backendHttpBaseUrl, VoiceMode.clonedVoiceId().orEmpty())
                                    }.fold(
                                        onSuccess = { if (VoiceMode.clonedVoiceId() != null) CloneState.Trained else CloneState.Idle },
                                        onFailure = { CloneState.Error },
                                    )
                                }
                            }
                            .padding(horizontal = NexSpace.s8, vertical = NexSpace.s8),
                        color = NexGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        Spacer(Modifier.height(NexSpace.s12))
        // 音色子页：默认（vivo 内置嗓，可调发音人并试听）或 Gnod 克隆声。
        Row(
            modifier = Modifier.fillMaxWidth().background(NexPanel).clickable(onClick = onOpenVoicePicker)
                .padding(horizontal = NexSpace.s16, vertical = NexSpace.s16),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("音色", modifier = Modifier.weight(1f), color = NexText, fontSize = 16.sp)
            // The summary follows useClonedVoice, not cloneState.
            Text(if (useClonedVoice) "Gnod ›" else "默认 ›", color = NexMuted, fontSize = 14.sp)
        }
        // Static hint describing what the switch changes.
        Text(
            "开启后 AI 通话用机主克隆声（后端 TTS）；关闭则用 vivo 内置音色。",
            modifier = Modifier.padding(NexSpace.s16),
            color = NexMuted,
            fontSize = 13.sp,
        )
    }
}
