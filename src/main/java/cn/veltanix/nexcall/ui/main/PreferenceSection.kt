/*
 * A titled group of preference options, kept in list order.
 */
package cn.veltanix.nexcall.ui.main

data class PreferenceSection(
    val title: String,
    val options: List<PreferenceOption>,
)
