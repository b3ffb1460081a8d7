/*
 * Holds a plan's minute usage and derives a clamped fraction of included minutes used.
 */
package cn.veltanix.nexcall.domain

data class SubscriptionUsage(
    val planName: String,
    val usedMinutes: Int,
    val includedMinutes: Int,
) {
    /**
     * For example, 30 of 120 minutes gives 0.25, and 150 of 120 gives 1.25, which is clamped to 1.
     */
    val progress: Float
        get() = (usedMinutes.toFloat() / includedMinutes).coerceIn(0f, 1f)
}
