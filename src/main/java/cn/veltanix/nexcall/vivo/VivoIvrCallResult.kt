package cn.veltanix.nexcall.vivo

data class VivoIvrCallResult<out T>(
    val value: T? = null,
    val error: String? = null
) {
    /**
     * Depends only on error, so a result with neither value nor error still counts as success.
     */
    val isSuccess: Boolean = error == null
}
