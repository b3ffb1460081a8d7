/*
 * Serializable envelope for a contact list; absent fields decode as ok true, no rows and empty
 * error.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class VeltanixContactsResponseDto(
    val ok: Boolean? = true,
    val rows: List<BackendContactDto> = emptyList(),
    val error: String = ""
)
