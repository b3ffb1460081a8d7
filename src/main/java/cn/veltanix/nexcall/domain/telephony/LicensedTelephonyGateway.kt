/*
 * Gateway contract in which only starting an outbound call must be implemented; manual dial
 * placement and ending default to no-ops, so implementations override only what they support.
 */
package cn.veltanix.nexcall.domain.telephony

import cn.veltanix.nexcall.domain.AiCallSession

/**
 * 国内持牌通道的统一网关。
 */
interface LicensedTelephonyGateway {
    suspend fun startOutboundCall(request: OutboundCallRequest): AiCallSession

    /**
     * 发起手动拨号。
     *
     * 默认实现不执行任何真实拨号。
     */
    suspend fun placeManualDial(e164: String) = Unit

    /** 结束手动拨号；默认实现不执行任何操作。 */
    suspend fun endManualDial() = Unit
}
