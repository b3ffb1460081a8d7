/*
 * A JUnit rule that, before each test, writes the local server addresses into the app's
 * SharedPreferences endpoint store, so an activity launched by a later rule reads them on start.
 * The companion holds the addresses and the demo tenant, account and password that the tests
 * share.
 */
package cn.veltanix.nexcall.jobs

import androidx.test.core.app.ApplicationProvider
import cn.veltanix.nexcall.data.BackendEndpointConfig
import cn.veltanix.nexcall.data.SharedPreferencesBackendEndpointStore
import org.junit.rules.ExternalResource

/**
 * Points the app's endpoint setting at the server replacement of stubs/ (bash stubs/start.sh) before
 * MainActivity starts: use it as `@get:Rule(order = 0)`, with the compose rule at order 1.
 * The fixed host names reach the same server through the test JVM's hosts file (pom.xml).
 */
class StubEndpointRule : ExternalResource() {
    override fun before() {
        SharedPreferencesBackendEndpointStore(ApplicationProvider.getApplicationContext())
            .save(BackendEndpointConfig(HTTP, WS))
    }

    companion object {
        /**
         * HTTP and WebSocket use the same local host and port.
         */
        const val HTTP = "http://127.0.0.1:8000"
        const val WS = "ws://127.0.0.1:8000"
        const val TENANT = "demo"
        const val USER = "demo"
        const val PASSWORD = "demo123"
    }
}
