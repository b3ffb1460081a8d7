/*
 * Serializable envelope for one contact; absent fields decode as ok true, null data and empty
 * error.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class VeltanixContactResponseDto(
    val ok: Boolean? = true,
    val data: BackendContactDto? = null,
    val error: String = ""
)
