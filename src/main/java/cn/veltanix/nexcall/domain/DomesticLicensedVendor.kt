/*
 * Each vendor records its display name, route type, and whether it supports media streaming and
 * human takeover; only the first two entries support both.
 */
package cn.veltanix.nexcall.domain

// 中国国内合规供应商台账。
enum class DomesticLicensedVendor(
    val displayName: String,
    val routeType: String,
    val supportsMediaStream: Boolean,
    val supportsHumanTakeover: Boolean,
) {
    AgoraConversationalAi("声网对话式 AI", "云通信 + 实时媒体", true, true),
    RonglianSip("容联云 / 七陌 SIP", "SIP 中继", true, true),
    AliyunVoice("阿里云通信语音", "智能外呼 API", false, false),
    TencentCloudVoice("腾讯云语音服务", "智能外呼 API", false, false),
    IflytekOutbound("科大讯飞智能外呼", "AI 外呼平台", false, false),
}
