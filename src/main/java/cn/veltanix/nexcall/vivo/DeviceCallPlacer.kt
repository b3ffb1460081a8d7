/*
 * Contract for device dialling, hang-up and the ongoing-call notification; only placeCall and
 * endCall suspend.
 */
package cn.veltanix.nexcall.vivo

/**
 * 本机拨号与挂断，以及“亲自拨打中”通知。
 */
interface DeviceCallPlacer {
    suspend fun placeCall(e164: String)

    fun showOngoingCallNotification(number: String)

    fun dismissOngoingCallNotification()

    fun endCallNow()

    suspend fun endCall()
}
