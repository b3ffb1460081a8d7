/*
 * Script selection payload; only type is required, and the other fields default to empty strings.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class AppAiScriptSelectionDto(
    val type: String,
    val scenarioId: String = "",
    val scriptVersionId: String = "",
    val name: String = "",
)
