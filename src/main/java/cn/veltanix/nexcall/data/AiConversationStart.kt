package cn.veltanix.nexcall.data

/**
 * 开始对话的返回值。
 *
 * @param callId 本次通话标识
 * @param assistantReply AI 开场时的文案
 */
data class AiConversationStart(
    val callId: String,
    val assistantReply: String,
)
