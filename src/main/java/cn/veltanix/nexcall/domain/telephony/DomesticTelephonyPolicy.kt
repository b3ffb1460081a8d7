/*
 * Decides whether an outbound request may proceed. The number is checked first, then the task must
 * be non-blank, and every decision carries the normalized number and a user-facing reason.
 */
package cn.veltanix.nexcall.domain.telephony

import cn.veltanix.nexcall.domain.DomesticNumberValidator

object DomesticTelephonyPolicy {
    fun evaluate(request: OutboundCallRequest): PolicyDecision {
        val validation = DomesticNumberValidator.validate(request.contact.phone)
        // A failed number check returns at once, so a blank task is never reported alongside it.
        if (!validation.isAllowed) {
            return PolicyDecision(
                allowed = false,
                reason = validation.reason,
                normalizedNumber = validation.normalized,
            )
        }

        // A task of only whitespace also counts as blank.
        if (request.task.isBlank()) {
            return PolicyDecision(
                allowed = false,
                reason = "请先写清楚 AI 需要完成的通话任务",
                normalizedNumber = validation.normalized,
            )
        }

        return PolicyDecision(
            allowed = true,
            reason = "允许经 ${request.vendor.displayName} 发起国内持牌通道外呼",
            normalizedNumber = validation.normalized,
        )
    }
}
