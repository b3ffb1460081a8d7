/*
 * Immutable record of vivo IVR support: version strings, admin state and four playback or inject
 * capability flags, plus an optional error text.
 */
package cn.veltanix.nexcall.vivo

/**
 * Only error has a default (null), so callers must pass every other field explicitly.
 */
data class VivoIvrSupportSnapshot(
    val sdkInfo: String?,
    val romVersion: String?,
    val suiteVersionCode: Int?,
    val vivoAdmin: String?,
    val hasExpectedAdmin: Boolean,
    val supportsAutoPlay: Boolean,
    val supportsFilePlay: Boolean,
    val supportsRealtimeInject: Boolean,
    val supportsAiInject: Boolean,
    val error: String? = null,
)
