/*
 * Holds one backend session decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only fields with defaults may be missing from JSON: an omitted can_takeover decodes as true,
 * elapsed_seconds as 0 and transcripts as empty.
 */
@Serializable
data class BackendSessionDto(
    val id: String,
    val status: String,
    val contact: BackendContactDto,
    val task: String,
    val vendor: String,
    @SerialName("normalized_number") val normalizedNumber: String,
    @SerialName("elapsed_seconds") val elapsedSeconds: Int = 0,
    @SerialName("can_takeover") val canTakeover: Boolean = true,
    val summary: String? = null,
    val transcripts: List<BackendTranscriptDto> = emptyList(),
)
