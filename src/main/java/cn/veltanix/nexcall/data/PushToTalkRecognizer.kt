/*
 * Declares checking availability, starting with a text callback, stopping and releasing.
 */
package cn.veltanix.nexcall.data

/**
 * 按住识别能力。
 */
interface PushToTalkRecognizer {
    fun isAvailable(): Boolean
    fun start(onText: (String) -> Unit)
    fun stop()
    fun release()
}
