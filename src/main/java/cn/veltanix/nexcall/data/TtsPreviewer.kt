/*
 * Speaks preview text through one shared controller that is created on first use, applying the
 * current tuning values and speaking on a new background thread for each call.
 */
package cn.veltanix.nexcall.data

import android.content.Context
import cn.veltanix.nexcall.vivo.VivoIvrController

// 单例预览，复用已初始化的 TTS，避免重复 init
object TtsPreviewer {
    @Volatile private var controller: VivoIvrController? = null
    private fun controller(context: Context): VivoIvrController {
        return controller ?: run {
            // Uses the application context so the singleton doesn't hold an Activity.
            val c = VivoIvrController(context.applicationContext)
            controller = c
            c
        }
    }
    fun preview(context: Context, text: String): Boolean {
        val c = controller(context)
        Thread {
            val justInited = c.initTtsOnce()
            // 首次初始化后稍等再播报
            if (justInited) runCatching { Thread.sleep(500) }
            c.setTtsParams(VivoTtsTuning.rate(), VivoTtsTuning.volume(), VivoTtsTuning.pitch(), VivoTtsTuning.speaker())
            c.previewSpeak(text)
        }.start()
        // Always returns true before speech runs, so failures aren't reported back.
        return true
    }
}
