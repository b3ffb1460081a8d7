/*
 * Serializable request body carrying the user's text for one AI call message.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class AppAiCallMessageRequestDto(
  val userText: String,
)
