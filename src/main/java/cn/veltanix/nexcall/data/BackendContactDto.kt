/*
 * Serializable backend contact record; role, note and source fall back to defaults when absent
 * from JSON.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackendContactDto(
    @SerialName("id") val id: String,
    val name: String,
    val phone: String,
    val role: String = "",
    val note: String = "",
    val source: String = "local",
)
