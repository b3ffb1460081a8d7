/*
 * Call-start response wrapper; data is required, while ok defaults to false when absent.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class AppAiCallStartResponseDto(
    val ok: Boolean = false,
    val data: AppAiCallResponseDataDto,
)
