/*
 * Serializable pair of speaker and text for one conversation turn.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationTurnDto(
    val speaker: String,
    val text: String,
)
