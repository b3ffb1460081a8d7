/*
 * Controls call audio through the system AudioManager: speakerphone routing, microphone mute, and
 * silencing the voice-call stream. Every operation runs inside runCatching, so platform failures
 * are swallowed. savedVoiceVolume is shared between the silencing and unsilencing calls, so the
 * volume is restored only by a later setCallSilenced(false).
 */
package cn.veltanix.nexcall.data

import android.content.Context
import android.media.AudioManager
import android.util.Log

/**
 * 默认实现：底层 `AudioManager`。
 */
class AndroidCallAudioController(context: Context) : CallAudioController {

    /**
     * Resolved once from the application context.
     */
    private val audioManager: AudioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * [setCallSilenced] 静音前保存的 [AudioManager.STREAM_VOICE_CALL] 音量，用来在解除后还原；-1 表示未保存。
     */
    private var savedVoiceVolume: Int = -1

    override fun setSpeakerphone(on: Boolean) {
        // 切到 MODE_IN_COMMUNICATION 后再开关扬声器。
        runCatching {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = on
        }
    }

    override fun setMicrophoneMuted(muted: Boolean) {
        runCatching {
            audioManager.setMicrophoneMute(muted)
            Log.i("CallSilence", "setMicrophoneMuted=$muted actual=${audioManager.isMicrophoneMute} mode=${audioManager.mode}")
        }
    }

    override fun setCallSilenced(silenced: Boolean) {
        runCatching {
            val stream = AudioManager.STREAM_VOICE_CALL
            if (silenced) {
                // Only the first silence call saves the volume, so repeated calls keep the
                // original value: with volume 5, silencing twice still saves 5, not 0.
                if (savedVoiceVolume < 0) {
                    savedVoiceVolume = audioManager.getStreamVolume(stream)
                }
                // 音量置 0，同时 mute 通话流。
                audioManager.setStreamVolume(stream, 0, 0)
                audioManager.setStreamMute(stream, true)
            } else {
                // The stream is unmuted even when no volume was saved.
                audioManager.setStreamMute(stream, false)
                if (savedVoiceVolume >= 0) {
                    audioManager.setStreamVolume(stream, savedVoiceVolume, 0)
                    // Resetting to -1 lets the next silence call capture a fresh volume.
                    savedVoiceVolume = -1
                }
            }
            Log.i("CallSilence", "setCallSilenced=$silenced vol=${audioManager.getStreamVolume(stream)}")
        }
    }
}
