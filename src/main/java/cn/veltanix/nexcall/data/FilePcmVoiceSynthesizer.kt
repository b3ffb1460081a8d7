/*
 * Serves one file's PCM bytes as speech for any text, rereading the file on each call.
 */
package cn.veltanix.nexcall.data

import java.io.File

/**
 * 从文件读取 PCM 数据作为合成输出；读取失败或文件为空时返回 null。
 */
class FilePcmVoiceSynthesizer(
    private val pcmPath: String,
    private val sampleRate: Int = 16_000,
) : VoiceSynthesizer {
    override suspend fun synthesize(
        text: String,
    ): SynthesizedAudio? {
        val pcm = runCatching { File(pcmPath).readBytes() }.getOrNull() ?: return null
        if (pcm.isEmpty()) return null
        // The bytes pass through unchanged; sampleRate only labels them.
        return SynthesizedAudio(pcm16 = pcm, sampleRate = sampleRate)
    }
}
