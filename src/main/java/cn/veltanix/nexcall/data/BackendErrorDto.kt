/*
 * Serializable error body carrying a single detail message.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class BackendErrorDto(
    val detail: String,
)
