package cn.veltanix.nexcall.data

/**
 * Pluggable TTS bridge.
 * Contract:
 *  - Inputs: a single sentence to speak.
 *  - Outputs: synthesized audio carrying 16-bit PCM.
 *  - Returns null on failure so the caller can fall back to no-audio mode.
 */
interface VoiceSynthesizer {
    suspend fun synthesize(text: String): SynthesizedAudio?

    /**
     * Streams PCM frames as they are produced when the implementation supports it.
     * Defaults to a single-shot [synthesize] call so non-streaming providers stay
     * compatible. Returns true when at least one PCM frame was emitted.
     */
    suspend fun synthesizeStreaming(text: String, onPcm: (ByteArray) -> Unit): Boolean {
        // A null result emits nothing and reports false.
        val audio = synthesize(text) ?: return false
        // Empty PCM counts as failure, so true always means onPcm received one non-empty frame.
        if (audio.pcm16.isEmpty()) return false
        onPcm(audio.pcm16)
        return true
    }
}
