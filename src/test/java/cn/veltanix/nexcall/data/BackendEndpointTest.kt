/*
 * Checks BackendEndpointConfig.validationError field by field. A bad config gets the message of
 * its first failing check, in this order: blank HTTP, blank WebSocket, HTTP scheme, WebSocket
 * scheme. A valid pair gives null.
 */
package cn.veltanix.nexcall.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackendEndpointTest {
    @Test
    fun validationNamesTheFirstBadField() {
        assertEquals("请填写 HTTP 后端地址", BackendEndpointConfig(" ", "ws://h").validationError())
        assertEquals("请填写 WebSocket 后端地址", BackendEndpointConfig("http://h", "").validationError())
        assertEquals("HTTP 地址必须以 http:// 或 https:// 开头", BackendEndpointConfig("ftp://h", "ws://h").validationError())
        assertEquals("WebSocket 地址必须以 ws:// 或 wss:// 开头", BackendEndpointConfig("https://h", "http://h").validationError())
        // Trailing slashes are accepted in both fields.
        assertNull(BackendEndpointConfig("https://h/", "wss://h/").validationError())
    }
}
