package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

/**
 * Private to this file; property names are the JSON keys when serialized.
 */
@Serializable
private data class RespondRequestDto(
    val task: String,
    val utterance: String,
    val history: List<ConversationTurnDto>,
)
