/*
 * Renders preference pages with Jetpack Compose: an entry list of switches and links to detail
 * pages, a detail page of selectable option groups, and a page for picking SIM entries. The entry
 * and detail screens hold no preference state of their own. Values come in as parameters and
 * changes go out through callbacks, so the caller must pass back an updated CallPreferences or
 * PreferenceSection list before anything on screen changes. Both screens read the same
 * PreferenceSection data: the entry screen summarises each section's selected options, and the
 * detail screen lists them with check marks. Each page is a LazyColumn whose first item is a
 * NexHeaderBar wired to the back callback.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.veltanix.nexcall.domain.CallPreferences
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexMuted2
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.ui.components.NexHeaderBar

/**
 * Switch rows take their checked state from preferences and only report taps. Link rows call
 * onOpenDetail with a key string and leave navigation to the caller.
 */
@Composable
fun PreferenceEntryScreen(
    preferences: CallPreferences,
    onBack: () -> Unit,
    onToggleOpeningDisclosure: () -> Unit,
    onToggleAutoSummary: () -> Unit,
    onTogglePrivacyGuard: () -> Unit,
    onToggleSilentDial: () -> Unit,
    sections: List<PreferenceSection>,
    onOpenDetail: (String) -> Unit
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(0.dp)) {
        item { NexHeaderBar("\u504f\u597d", onBack) }
        // All four switches sit in one lazy item, so they compose together as one panel, with a
        // divider between rows but none after the last.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = NexSpace.s16),
                color = nexPanel
            ) {
                Column {
                    PreferenceSwitchRow("\u5f00\u573a\u8bf4\u660e AI \u52a9\u624b\u8eab\u4efd", preferences.openingDisclosure, onToggleOpeningDisclosure)
                    PreferenceDivider()
                    PreferenceSwitchRow("\u901a\u8bdd\u7ed3\u675f\u81ea\u52a8\u6458\u8981", preferences.autoSummary, onToggleAutoSummary)
                    PreferenceDivider()
                    PreferenceSwitchRow("\u9690\u79c1\u62a4\u680f", preferences.privacyGuard, onTogglePrivacyGuard)
                    PreferenceDivider()
                    PreferenceSwitchRow("\u9759\u9ed8\u4ee3\u6253\uff08AI \u4ee3\u6253\u4e0d\u5916\u653e\u5bf9\u8bdd\uff0c\u770b\u8f6c\u5199\u5373\u53ef\uff09", preferences.silentDial, onToggleSilentDial)
                }
            }
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth().padding(top = NexSpace.s16), color = nexPanel) {
                Column {
                    // The keys are those the PreferenceDetail route maps back to these section titles.
                    listOf("call_style" to "\u901a\u8bdd\u98ce\u683c", "handover" to "\u63a5\u7ba1\u89c4\u5219", "dial" to "\u62e8\u6253\u89c4\u5219", "summary" to "\u6458\u8981\u4e0e\u901a\u77e5", "privacy" to "\u9690\u79c1\u5b89\u5168").forEach { (key, title) ->
                        val selected = sections.firstOrNull { it.title == title }?.options.orEmpty().filter { it.isSelected }
                        // Sections are matched by exact title, so a title that differs from the
                        // listed string finds no section, and orEmpty then gives an empty list.
                        // With exactly one selected option, that option's label is shown. With
                        // zero or several, singleOrNull returns null and the count text is shown
                        // instead; for example, three selected options show a count of 3.
                        PreferenceRow(title, selected.singleOrNull()?.label ?: "\u5df2\u9009 ${selected.size} \u9879", onClick = { onOpenDetail(key) })
                    }
                }
            }
        }
    }
}

/**
 * The Switch ignores the new value given to onCheckedChange and only calls onToggle, so it flips
 * only when the caller recomposes with a changed checked value.
 */
@Composable
private fun PreferenceSwitchRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = NexSpace.s24, vertical = NexSpace.s12),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label the remaining width so the switch stays at the right edge,
        // and a long label wraps rather than pushing the switch out.
        Text(label, modifier = Modifier.weight(1f), color = nexText, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Switch(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = SwitchDefaults.colors(
                checkedThumbColor = nexPanel,
                checkedTrackColor = nexGreen
            )
        )
    }
}

@Composable
private fun PreferenceDivider() {
    // A half-dp line inset by s24, the same as the switch rows' horizontal padding, so it lines up
    // with the label text. The detail screen repeats this color and height for its own dividers.
    Box(modifier = Modifier.fillMaxWidth().padding(start = NexSpace.s24).height(0.5.dp).background(Color(0xFFE5E5EA)))
}

@Composable
private fun PreferenceRow(label: String, value: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, is the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = NexSpace.s16),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), color = nexText, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        Text(value, color = nexMuted2, fontSize = 13.sp)
        Text("\u203a", color = Color(0xFFC7C7CC), fontSize = 22.sp)
    }
}

/**
 * Each section adds two lazy items, a caption with its title and a panel holding all its options.
 * An empty option list still produces the caption and an empty panel.
 */
@Composable
fun PreferenceDetailScreen(title: String, sections: List<PreferenceSection>, onBack: () -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(0.dp)) {
        item { NexHeaderBar(title, onBack) }
        sections.forEach { section ->
            item {
                Text(
                    section.title,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s8),
                    color = nexMuted2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            item {
                Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
                    Column {
                        // Tapping a row calls that option's onSelect. The check mark follows
                        // isSelected from the passed data, so the caller must supply new sections
                        // for the mark to move.
                        section.options.forEachIndexed { idx, option ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = option.onSelect)
                                    .padding(horizontal = NexSpace.s20, vertical = NexSpace.s16),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(option.label, modifier = Modifier.weight(1f), color = nexText, fontSize = 17.sp)
                                if (option.isSelected) {
                                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = nexGreen)
                                }
                            }
                            // Divider between options, not after the last one
                            if (idx < section.options.size - 1) {
                                // With three options, idx runs from 0 to 2, and dividers are drawn
                                // only after rows 0 and 1.
                                Box(modifier = Modifier.fillMaxWidth().padding(start = NexSpace.s20).height(0.5.dp).background(Color(0xFFE5E5EA)))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun AiTakeoverNumbersScreen(onBack: () -> Unit) {
    // The SIM selection lives only in remembered composition state and starts with both entries
    // selected. It is not read from CallPreferences or passed to any callback.
    var selectedSims by remember { mutableStateOf(setOf("SIM_1", "SIM_2")) }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(0.dp)) {
        item { NexHeaderBar("AI \u63a5\u7ba1\u53f7\u7801", onBack) }
        // A spacer in its own item gives the gap above the panel that the other screens get from
        // top padding on their Surface.
        item {
            Spacer(modifier = Modifier.height(NexSpace.s16))
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
                Column {
                    // Each tap toggles set membership. Starting from {SIM_1, SIM_2}, tapping SIM_1
                    // gives {SIM_2}, and tapping it again restores both. Deselecting both leaves
                    // the set empty.
                    listOf("SIM_1", "SIM_2").forEach { sim ->
                        val isSelected = selectedSims.contains(sim)
                        SimOption(
                            sim,
                            isSelected,
                            onClick = {
                                selectedSims = if (selectedSims.contains(sim)) selectedSims - sim else selectedSims + sim
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uses the same layout as the detail screen's option rows: the label fills the width, and a green
 * check appears only when selected.
 */
@Composable
private fun SimOption(label: String, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = NexSpace.s20, vertical = NexSpace.s16),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), color = nexText, fontSize = 17.sp)
        if (isSelected) {
            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = nexGreen)
        }
    }
}
