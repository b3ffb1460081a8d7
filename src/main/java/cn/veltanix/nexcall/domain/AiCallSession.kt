/*
 * Holds an immutable snapshot of one call, so updates such as a new status or a longer transcript
 * are made with copy().
 */
package cn.veltanix.nexcall.domain

/**
 * Unless overridden, a session has no summary, allows takeover, and is neither manual nor
 * incoming.
 */
data class AiCallSession(
    val id: String,
    val contact: Contact,
    val task: String,
    val vendor: DomesticLicensedVendor,
    val status: CallStatus,
    val elapsedSeconds: Int,
    val transcript: List<TranscriptLine>,
    val summary: String? = null,
    val canTakeOver: Boolean = true,
    val isManual: Boolean = false,
    val isIncoming: Boolean = false,
)
