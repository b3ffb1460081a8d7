/*
 * Implements the call audio controller with methods that ignore their arguments and do nothing.
 */
package cn.veltanix.nexcall.data

internal object NoopCallAudioController : CallAudioController {
    override fun setSpeakerphone(on: Boolean) {}

    override fun setMicrophoneMuted(muted: Boolean) {}

    override fun setCallSilenced(silenced: Boolean) {}
}
