/*
 * Serializable record of id, title and content, plus an optional field.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackendTemplateDto(
    val id: String,
    val title: String,
    val content: String,
    @SerialName("updated_at") val updatedAt: String? = null,
)
