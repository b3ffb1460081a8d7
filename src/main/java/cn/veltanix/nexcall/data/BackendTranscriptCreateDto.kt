/*
 * Holds one transcript entry to be created, serialized by kotlinx.serialization without an id.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Elapsed seconds defaults to 0 when not given.
 */
@Serializable
data class BackendTranscriptCreateDto(
    val seq: Int,
    val speaker: String,
    val text: String,
    @SerialName("elapsed_seconds") val elapsedSeconds: Int = 0,
)
