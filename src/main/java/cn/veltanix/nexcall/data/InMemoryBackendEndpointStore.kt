/*
 * Keeps a single endpoint config, normalized both at construction and on every save.
 */
package cn.veltanix.nexcall.data

/** 端点配置保存在进程内存中（无持久化）。 */
class InMemoryBackendEndpointStore(
    initialConfig: BackendEndpointConfig = BackendEndpointConfig.Default,
) : BackendEndpointStore {
    private var config = initialConfig.normalized()

    /**
     * Returns the already-normalized value without renormalizing.
     */
    override fun current(): BackendEndpointConfig = config

    override fun save(config: BackendEndpointConfig) {
        this.config = config.normalized()
    }
}
