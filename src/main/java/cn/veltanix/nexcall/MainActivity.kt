/*
 * Launches the app's Compose UI: on creation it turns on edge-to-edge drawing and sets
 * MainNavigation as the whole screen content.
 */
package cn.veltanix.nexcall

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MainNavigation()
        }
    }
}
