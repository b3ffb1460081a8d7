/*
 * Holds whether a call is allowed, the reason, and the normalized number.
 */
package cn.veltanix.nexcall.domain.telephony

data class PolicyDecision(
  val allowed: Boolean,
  val reason: String,
  val normalizedNumber: String,
)
