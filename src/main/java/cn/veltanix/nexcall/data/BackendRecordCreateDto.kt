/*
 * Holds one record, with its nested transcript entries, as a payload that kotlinx.serialization
 * can encode.
 */
package cn.veltanix.nexcall.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties are encoded under the snake_case keys given by SerialName, and the other
 * properties keep their Kotlin names.
 */
@Serializable
data class BackendRecordCreateDto(
    val id: String,
    @SerialName("session_id")
    val sessionId: String,
    @SerialName("contact_name")
    val contactName: String,
    val phone: String,
    val summary: String,
    @SerialName("duration_seconds")
    val durationSeconds: Int,
    val tags: List<String>,
    val transcripts: List<BackendTranscriptCreateDto>,
)
