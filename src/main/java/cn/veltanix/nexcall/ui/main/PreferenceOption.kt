/*
 * One choice: its label, whether it is selected, and a callback run on selection.
 */
package cn.veltanix.nexcall.ui.main

data class PreferenceOption(
    val label: String,
    val isSelected: Boolean,
    val onSelect: () -> Unit,
)
