/*
 * Kotlinx-serializable script selection where only type is required; missing fields decode as
 * empty strings.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BackendAiScriptSelectionDto(
    val type: String,
    val title: String = "",
    val prompt: String = "",
    val scenarioId: String = "",
    val scriptVersionId: String = "",
    val name: String = "",
)
