/*
 * Holds one stored transcript entry, identified by id, decoded from JSON by kotlinx.serialization.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding fails if any key is missing, elapsed_seconds included.
 */
@Serializable
data class BackendTranscriptDto(
    val id: String,
    val seq: Int,
    val speaker: String,
    val text: String,
    @SerialName("elapsed_seconds") val elapsedSeconds: Int,
)
