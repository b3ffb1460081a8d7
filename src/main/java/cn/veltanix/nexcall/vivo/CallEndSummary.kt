/*
 * Finishes a call by asking the gateway's conversation engine, when there is one, to summarize the
 * current task and transcript, then emitting the session marked Summarized and closing the
 * callback channel.
 */
package cn.veltanix.nexcall.vivo

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.ProducerScope

/**
 * 通话结束 → 生成并发出摘要（Summarized），关闭回调流。
 * 摘要生成失败或没有引擎时，沿用已有摘要，否则用兜底摘要。
 */
internal suspend fun callEndSummary(
    gateway: VivoIvrTelephonyGateway,
    callbackScope: ProducerScope<AiCallSession>,
    current: AtomicReference<AiCallSession>,
) {
    val engine = gateway.conversationEngine
    val realSummary = engine?.let { runCatching { it.summarize(current.get().task, current.get().transcript) }.getOrNull() }
    emitUpdate(current, callbackScope) { session ->
        session.copy(
            status = CallStatus.Summarized,
            summary = when {
                realSummary != null -> realSummary
                session.summary != null -> session.summary
                else -> session.fallbackSummary()
            },
        )
    }
    // The channel is closed only after emitUpdate returns, so the Summarized session is the last
    // update sent on it.
    callbackScope.close()
}
