/*
 * A decoded WebSocket message: its type, plus an optional session payload and detail.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BackendWebSocketEnvelopeDto(
    val type: String,
    val payload: BackendSessionDto? = null,
    val detail: String? = null,
)
