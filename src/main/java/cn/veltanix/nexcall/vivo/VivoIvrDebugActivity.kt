package cn.veltanix.nexcall.vivo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class VivoIvrDebugActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen is the VivoIvrDebugApp composable.
        setContent {
            VivoIvrDebugApp()
        }
    }
}
