/*
 * Holds one backend record for kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * properties.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as zero duration and empty lists, while id, contactName, phone and summary
 * must be present.
 */
@Serializable
data class BackendRecordDto(
    val id: String,
    @SerialName("contact_name") val contactName: String,
    val phone: String,
    val summary: String,
    @SerialName("duration_seconds") val durationSeconds: Int = 0,
    val tags: List<String> = emptyList(),
    val transcripts: List<BackendTranscriptDto> = emptyList(),
)
