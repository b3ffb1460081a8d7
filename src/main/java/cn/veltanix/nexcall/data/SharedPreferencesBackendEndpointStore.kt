package cn.veltanix.nexcall.data

import android.content.Context

class SharedPreferencesBackendEndpointStore(
    context: Context,
) : BackendEndpointStore {
    private val preferences = context.getSharedPreferences("nexcall_backend_endpoint", Context.MODE_PRIVATE)

    /**
     * The defaults cover both a missing key and a null result. Reads and saves both pass through
     * normalized(), so stored and returned configs match.
     */
    override fun current(): BackendEndpointConfig = BackendEndpointConfig(
        httpBaseUrl = preferences.getString(KEY_HTTP_BASE_URL, BackendConfig.DEFAULT_HTTP_BASE_URL)
            ?: BackendConfig.DEFAULT_HTTP_BASE_URL,
        wsBaseUrl = preferences.getString(KEY_WS_BASE_URL, BackendConfig.DEFAULT_WS_BASE_URL)
            ?: BackendConfig.DEFAULT_WS_BASE_URL,
    ).normalized()

    override fun save(config: BackendEndpointConfig) {
        val normalized = config.normalized()
        preferences.edit()
            .putString(KEY_HTTP_BASE_URL, normalized.httpBaseUrl)
            .putString(KEY_WS_BASE_URL, normalized.wsBaseUrl)
            .apply()
    }

    private companion object {
        const val KEY_HTTP_BASE_URL = "http_base_url"
        const val KEY_WS_BASE_URL = "ws_base_url"
    }
}
