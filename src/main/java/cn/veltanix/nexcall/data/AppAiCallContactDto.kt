/*
 * Serializable contact with id, name and phone, visible only within the module.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
internal data class AppAiCallContactDto(
    val id: String,
    val name: String,
    val phone: String,
)
