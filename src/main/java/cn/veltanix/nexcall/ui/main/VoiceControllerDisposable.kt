package cn.veltanix.nexcall.ui.main

import androidx.compose.runtime.DisposableEffectResult
import cn.veltanix.nexcall.data.VoiceCloneController

// Releases the voice controller when the voice screen leaves composition.
class VoiceControllerDisposable(private val controller: VoiceCloneController) : DisposableEffectResult {
    /**
     * Compose also calls this when the effect's keys change, not only on leaving composition.
     */
    override fun dispose() {
        controller.release()
    }
}
