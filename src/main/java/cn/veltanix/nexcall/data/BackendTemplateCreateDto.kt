/*
 * Serializable pair of title and content strings, with no id field.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class BackendTemplateCreateDto(
    val title: String,
    val content: String,
)
