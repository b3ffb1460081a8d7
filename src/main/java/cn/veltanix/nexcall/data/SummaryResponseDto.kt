/*
 * Response body carrying a single summary string, decoded from serialized data.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SummaryResponseDto(val summary: String)
