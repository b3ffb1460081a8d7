/*
 * Turns events on a call's WebSocket into session updates sent to the ProducerScope. On open it
 * sends the starting session; each message is then decoded as an envelope. The flow closes on an
 * error envelope, a decode failure, a socket failure, a server close or a terminal status.
 */
package cn.veltanix.nexcall.data

import cn.veltanix.nexcall.domain.AiCallSession
import cn.veltanix.nexcall.domain.CallStatus
import kotlinx.coroutines.channels.ProducerScope
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Relays backend WebSocket events into a cold domain-session Flow. */
class ObserveCallListener(
    private val scope: ProducerScope<AiCallSession>,
    private val session: AiCallSession,
    private val repository: BackendNexCallRepository,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) { scope.trySend(session) }
    override fun onMessage(webSocket: WebSocket, text: String) {
        runCatching { repository.json.decodeFromString(BackendWebSocketEnvelopeDto.serializer(), text) }
            .onSuccess { envelope ->
                if (envelope.type == "error") { scope.close(IllegalStateException(envelope.detail ?: "后端实时通道返回错误")); return }
                val next = envelope.payload?.toDomain() ?: return
                scope.trySend(next)
                // Summarized, Ended, Failed and HumanTakeover are terminal here, and the final
                // state is sent before the flow closes.
                if (next.status in setOf(CallStatus.Summarized, CallStatus.Ended, CallStatus.Failed, CallStatus.HumanTakeover)) scope.close()
            }.onFailure { scope.close(it) }
    }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { scope.close(t) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { scope.close() }
}
