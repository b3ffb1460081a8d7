/*
 * Lets the user choose between the built-in vivo voice and the cloned "Gnod" voice, and tune the
 * built-in voice's speaker. VoicePickerScreen keeps no selection of its own: the caller passes
 * useCloned and gets the choice back through onSelect(false) or onSelect(true). When the built-in
 * voice is chosen and IncomingAiAnswerLauncher.isSupported() returns true, VivoTtsTuningSection is
 * shown. That section reads and writes the speaker index through VivoTtsTuning and plays a sample
 * through TtsPreviewer. VoiceOption draws each selectable row.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.data.IncomingAiAnswerLauncher
import cn.veltanix.nexcall.data.TtsPreviewer
import cn.veltanix.nexcall.data.VivoTtsTuning
import cn.veltanix.nexcall.theme.NexBorder
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexHeaderBg
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexSettingsBg
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText

/**
 * The sample sentence for both preview paths: choosing a new speaker and tapping the preview
 * button.
 */
private const val PREVIEW_TEXT = "您好，我是机主的 AI 电话助手。"

/** 音色子页：vivo 内置默认 vs Gnod 克隆音色。 */
@Composable
fun VoicePickerScreen(
    useCloned: Boolean,
    onSelect: (Boolean) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // From top to bottom: header bar, the two voice options, a hint line, and the speaker tuning
    // section when it applies.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(NexSettingsBg),
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), color = NexHeaderBg) {
            Row(
                modifier = Modifier
                    .height(56.dp)
                    .padding(horizontal = NexSpace.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back is left to the caller; this screen saves nothing itself.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = NexText)
                }
                Text(
                    "音色",
                    color = NexText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Spacer(Modifier.height(NexSpace.s24))
        Surface(modifier = Modifier.fillMaxWidth(), color = NexPanel) {
            Column {
                // The two rows are driven by the one flag, so exactly one is checked. With
                // useCloned = false this row is checked, and tapping it reports false.
                VoiceOption(
                    name = "默认",
                    desc = "vivo 内置音色",
                    selected = !useCloned,
                    onClick = { onSelect(false) },
                )
                // A 0.5 dp divider, inset from the start edge to line up with the row text.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = NexSpace.s16)
                        .height(0.5.dp)
                        .background(NexBorder),
                )
                // Passes desc = null, so VoiceOption shows only the name line for this option.
                VoiceOption(
                    name = "Gnod",
                    desc = null,
                    selected = useCloned,
                    onClick = { onSelect(true) },
                )
            }
        }

        Text(
            "默认走 vivo 内置嗓；选 Gnod 用机主训练好的克隆声。",
            modifier = Modifier.padding(NexSpace.s16),
            color = NexMuted,
            fontSize = 13.sp,
        )

        // vivo 内置嗓（"默认"）微调：发音人。
        if (!useCloned && IncomingAiAnswerLauncher.isSupported()) {
            // The section is dropped as soon as the cloned voice is selected, so speaker tuning is
            // only available for the built-in voice.
            Spacer(Modifier.height(NexSpace.s8))
            VivoTtsTuningSection()
        }
    }
}

/** vivo 内置嗓音色微调：发音人。可点"试听"当场听效果。 */
@Composable
fun VivoTtsTuningSection() {
    val context = LocalContext.current
    // The remembered Boolean is never read. The block exists so that ensure(context) runs once
    // while this section stays in composition, not on every recomposition, and before speaker() is
    // read on the next line.
    remember { VivoTtsTuning.ensure(context); true }
    // Local state is seeded once from the stored speaker. Later picks update both this state and
    // VivoTtsTuning, so the label redraws without reading the value back.
    var speaker by remember { mutableIntStateOf(VivoTtsTuning.speaker()) }
    var speakerMenu by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxWidth(), color = NexPanel) {
        Column(modifier = Modifier.padding(horizontal = NexSpace.s16, vertical = NexSpace.s12)) {
            // 发音人（下拉）
            val speakers = VivoTtsTuning.SPEAKERS
            Row(
                modifier = Modifier.fillMaxWidth().clickable { speakerMenu = true }.padding(vertical = NexSpace.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("发音人", modifier = Modifier.weight(1f), color = NexText, fontSize = 15.sp)
                // An index outside the list falls back to "默认". For example, speaker = 5 with
                // three entries, or -1, shows the fallback label instead of throwing.
                Text(speakers.getOrElse(speaker) { "默认" }, color = NexGreen, fontSize = 15.sp)
                Text(" ›", color = NexMuted, fontSize = 15.sp)
                // Placed inside the clickable Row, so the menu opens anchored to that row when
                // speakerMenu is set to true.
                DropdownMenu(expanded = speakerMenu, onDismissRequest = { speakerMenu = false }) {
                    // A list position is the speaker value that gets stored, and the current one
                    // gets a ✓ suffix. Picking an item sets local state, stores the index with
                    // setSpeaker, closes the menu, and only then starts a preview.
                    speakers.forEachIndexed { idx, name ->
                        DropdownMenuItem(
                            text = { Text(if (idx == speaker) "$name ✓" else name) },
                            onClick = {
                                speaker = idx
                                VivoTtsTuning.setSpeaker(idx)
                                speakerMenu = false
                                TtsPreviewer.preview(context, PREVIEW_TEXT)  // 换发音人即试听
                            },
                        )
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "默认 vivo 内置嗓；换发音人下通话生效。",
                    modifier = Modifier.weight(1f),
                    color = NexMuted,
                    fontSize = 12.sp,
                )
                // Replays the same sample sentence on demand without changing any setting.
                Text(
                    "▶ 试听",
                    modifier = Modifier
                        .clickable { TtsPreviewer.preview(context, PREVIEW_TEXT) }
                        .padding(horizontal = NexSpace.s8, vertical = NexSpace.s8),
                    color = NexGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * A stateless row, clickable across its full width. The description line appears only when desc is
 * neither null nor blank, and the check icon appears only when selected is true.
 */
@Composable
private fun VoiceOption(name: String, desc: String?, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = NexSpace.s16, vertical = NexSpace.s16),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = NexText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // isNullOrBlank lets desc be used as a non-null String inside this branch.
            if (!desc.isNullOrBlank()) Text(desc, color = NexMuted, fontSize = 13.sp)
        }
        if (selected) Icon(Icons.Default.Check, contentDescription = "已选", tint = NexGreen)
    }
}
