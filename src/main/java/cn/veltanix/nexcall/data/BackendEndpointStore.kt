/*
 * Abstracts where endpoint settings persist; reset stores the default config through save.
 */
package cn.veltanix.nexcall.data

interface BackendEndpointStore {
    fun current(): BackendEndpointConfig
    fun save(config: BackendEndpointConfig)
    fun reset() {
        save(BackendEndpointConfig.Default)
    }
}
