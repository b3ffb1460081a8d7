/*
 * Serializable response pairing a call's identifier with the assistant's reply text.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
data class AppAiCallResponseDataDto(
  val callId: String,
  val assistantReply: String,
)
