package cn.veltanix.nexcall.data

object BackendConfig {
    const val DEFAULT_HTTP_BASE_URL = "http://10.0.2.2:8000"
    const val DEFAULT_WS_BASE_URL = "ws://10.0.2.2:8000"
    const val VELTANIX_HTTP_BASE_URL = "http://www.backend.example"
}
