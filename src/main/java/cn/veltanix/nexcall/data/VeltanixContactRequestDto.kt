/*
 * Serializable contact record where role and note default to empty, source to nexcall and
 * visibility to private.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
internal data class VeltanixContactRequestDto(
    val id: String,
    val name: String,
    val phone: String,
    val role: String = "",
    val note: String = "",
    val source: String = "nexcall",
    val visibility: String = "private",
)
