/*
 * Launches MainActivity and reports what its first screen shows. Rule order carries the setup. The
 * order-0 rule writes the chosen endpoint into shared preferences, and the order-1 compose rule
 * only then starts the activity, so the app reads that address on its first launch. The test then
 * walks the semantics tree for printed text and draws the window into a PNG file.
 */
package cn.veltanix.nexcall

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.data.BackendEndpointConfig
import cn.veltanix.nexcall.data.SharedPreferencesBackendEndpointStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric (not part of the test run; README: "Start the app"):
 * MainActivity with its endpoint setting at -Dnexcall.endpoint, prints the texts that the first
 * screen shows and writes a PNG of it to -Dnexcall.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The same value feeds the HTTP address directly and, rewritten, the WebSocket address.
     */
    private val http = System.getProperty("nexcall.endpoint", "http://127.0.0.1:8000")

    @get:Rule(order = 0)
    val endpoint = object : ExternalResource() {
        override fun before() = SharedPreferencesBackendEndpointStore(ApplicationProvider.getApplicationContext())
            .save(BackendEndpointConfig(http, http.replaceFirst("http", "ws")))
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // A fixed pause between two idle waits gives asynchronous work time to finish even when
        // waitForIdle does not track it. The second wait then lets the resulting recomposition
        // settle before the screen is read.
        Thread.sleep(1500)
        compose.waitForIdle()
        // Depth first: a node's Text entries come first, then its content descriptions, then
        // everything from its children in order.
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
                node.children.flatMap(::texts)
        println("NexCall (endpoint $http) shows:")
        // The unmerged tree keeps each child's own texts instead of folding them into parents;
        // blank entries are dropped before printing.
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }
            .forEach { println("  $it") }
        val png = File(System.getProperty("nexcall.png", "target/nexcall-start.png")).absoluteFile
        // Drawing runs on the UI thread and returns the bitmap, so compressing it and writing the
        // file happen back on the test thread.
        val image = compose.runOnUiThread {
            val view = compose.activity.window.decorView
            // The bitmap takes the decor view's current width and height, so it covers the whole
            // window as laid out.
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        // PNG is lossless, so the quality argument of 100 does not change the output.
        png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
