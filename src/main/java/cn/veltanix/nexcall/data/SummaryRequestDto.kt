/*
 * Module-internal serializable request that pairs a task string with a list of ConversationTurnDto
 * items.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SummaryRequestDto(
    val task: String,
    val history: List<ConversationTurnDto>,
)
