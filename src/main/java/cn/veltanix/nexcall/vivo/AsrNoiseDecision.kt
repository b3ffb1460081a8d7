package cn.veltanix.nexcall.vivo

/**
 * detectMinimalAsrNoise 的判定：shouldSkip 为 true 时丢弃该段 ASR，reason 说明原因。
 */
data class AsrNoiseDecision(
    val shouldSkip: Boolean,
    val reason: String? = null,
)
