/*
 * Simulates starting an outbound AI call offline. It rejects enterprise scripts, runs the domestic
 * policy check, waits briefly, then returns a dialing session with one system transcript line. No
 * telephony channel is reached, and the session id comes from the current time.
 */
package cn.veltanix.nexcall.domain.telephony

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import cn.veltanix.nexcall.domain.Speaker
import cn.veltanix.nexcall.domain.TranscriptLine
import kotlinx.coroutines.delay

/**
 * 离线演示网关：返回模拟会话，不触达任何电话通道。
 */
class DemoLicensedTelephonyGateway : LicensedTelephonyGateway {
    override suspend fun startOutboundCall(request: OutboundCallRequest): AiCallSession {
        // Enterprise scripts are refused with IllegalStateException before the number is
        // validated, so they fail even when the request is otherwise valid.
        check(request.scriptSelection !is AiScriptSelection.Enterprise) {
            ENTERPRISE_SCRIPT_REQUIRES_REAL_IVR_MESSAGE
        }
        val decision = DomesticTelephonyPolicy.evaluate(request)
        // A policy rejection throws IllegalArgumentException carrying the policy's reason text.
        require(decision.allowed) { decision.reason }
        delay(350)
        val now = System.currentTimeMillis()

        return AiCallSession(
            id = "call-$now",
            contact = request.contact.copy(phone = decision.normalizedNumber),
            task = request.task.trim(),
            vendor = request.vendor,
            status = CallStatus.Dialing,
            elapsedSeconds = 0,
            canTakeOver = request.ownerTakeoverEnabled && request.vendor.supportsHumanTakeover,
            transcript = listOf(
                TranscriptLine(
                    id = "system-0",
                    speaker = Speaker.System,
                    text = "${request.vendor.displayName} 已创建云端会议房间，PSTN 落地由国内持牌通道承载。",
                    timeLabel = "00:00",
                ),
            ),
        )
    }
}
