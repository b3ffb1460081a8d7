/*
 * Speech request body; voice and speechRate default to null, and speechRate is serialized under
 * the key speech_rate.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TtsRequestDto(
    val text: String,
    val voice: String? = null,
    @SerialName("speech_rate") val speechRate: Float? = null
)
