/*
 * Call audio switches for speaker, silencing and mic mute; silencing does nothing by default.
 */
package cn.veltanix.nexcall.data

interface CallAudioController {
    fun setSpeakerphone(on: Boolean)
    fun setCallSilenced(silenced: Boolean) {}

    fun setMicrophoneMuted(muted: Boolean)
}
