/*
 * Unchecked exception that keeps a vivo IVR support snapshot and lists its admin, inject and error
 * fields in the message.
 */
package cn.veltanix.nexcall.vivo

/**
 * A null snapshot error shows as "none" in the message.
 */
class VivoIvrUnsupportedException(
    val snapshot: VivoIvrSupportSnapshot,
) : RuntimeException(
    "vivo IVR unavailable " +
        "(admin=${snapshot.hasExpectedAdmin} " +
        "aiInject=${snapshot.supportsAiInject} " +
        "realtime=${snapshot.supportsRealtimeInject} " +
        "error=${snapshot.error ?: "none"})",
)
