/*
 * Passes the vid and base URL to the controller's preview prefetch from a suspending call.
 */
package cn.veltanix.nexcall.ui.main

import cn.veltanix.nexcall.data.VoiceCloneController

internal suspend fun prefetchVoicePreview(controller: VoiceCloneController, httpBaseUrl: String, vid: String) {
    controller.prefetchPreview(httpBaseUrl, vid)
}
