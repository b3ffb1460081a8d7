/*
 * Serializable, module-internal data class that carries a single reply string.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RespondResponseDto(
    val reply: String,
)
