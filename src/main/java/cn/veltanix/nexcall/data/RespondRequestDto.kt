package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys when serialized.
 */
@Serializable
internal data class RespondRequestDto(
    val task: String,
    val utterance: String,
    val history: List<ConversationTurnDto>,
)
