/*
 * Kotlinx-serializable wrapper carrying a single required instruction string.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BackendCommandDto(
    val instruction: String,
)
