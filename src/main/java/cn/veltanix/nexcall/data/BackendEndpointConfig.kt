/*
 * Holds the HTTP and WebSocket base URLs, normalizes them and returns the first validation failure
 * as a message, or null when both pass.
 */
package cn.veltanix.nexcall.data

data class BackendEndpointConfig(
    val httpBaseUrl: String = BackendConfig.DEFAULT_HTTP_BASE_URL,
    val wsBaseUrl: String = BackendConfig.DEFAULT_WS_BASE_URL,
) {
    fun normalized(): BackendEndpointConfig {
        return copy(
            httpBaseUrl = httpBaseUrl.trim().trimEnd('/'),
            wsBaseUrl = wsBaseUrl.trim().trimEnd('/'),
        )
    }

    fun validationError(): String? {
        val normalized = normalized()
        // Blank checks come before scheme checks, and only the first failing rule is returned.
        return when {
            normalized.httpBaseUrl.isBlank() -> "请填写 HTTP 后端地址"
            normalized.wsBaseUrl.isBlank() -> "请填写 WebSocket 后端地址"
            !normalized.httpBaseUrl.startsWith("http://") && !normalized.httpBaseUrl.startsWith("https://") -> "HTTP 地址必须以 http:// 或 https:// 开头"
            !normalized.wsBaseUrl.startsWith("ws://") && !normalized.wsBaseUrl.startsWith("wss://") -> "WebSocket 地址必须以 ws:// 或 wss:// 开头"
            else -> null
        }
    }

    companion object {
        val Default: BackendEndpointConfig = BackendEndpointConfig()
    }
}
