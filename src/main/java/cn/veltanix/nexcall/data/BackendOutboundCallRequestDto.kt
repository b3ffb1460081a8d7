/*
 * Holds the JSON request body for starting an outbound call, combining contact, task, vendor, two
 * flags and a script selection.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties are written under snake_case JSON keys; the others keep their Kotlin names.
 */
@Serializable
internal data class BackendOutboundCallRequestDto(
    val contact: BackendContactDto,
    val task: String,
    val vendor: String,
    @SerialName("opening_disclosure")
    val openingDisclosure: Boolean,
    @SerialName("owner_takeover_enabled")
    val ownerTakeoverEnabled: Boolean,
    @SerialName("script_selection")
    val scriptSelection: BackendAiScriptSelectionDto
)
