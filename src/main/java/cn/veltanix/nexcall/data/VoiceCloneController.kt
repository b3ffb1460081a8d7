/*
 * Fetches a preview sentence from the backend TTS endpoint and plays it once through a static
 * AudioTrack. prefetchPreview builds the JSON request, runs the blocking call on the IO
 * dispatcher, then plays the returned PCM. play always releases the previous track first, so only
 * one preview sounds at a time. The track field is the only shared state, and release must be
 * called when the owner goes away.
 */
package cn.veltanix.nexcall.data

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Preview of the cloned voice on the voice screen: fetches a short line spoken in the voice from
 * the backend's TTS endpoint (`POST /api/v1/tts`, raw PCM16 mono) and plays it.
 */
class VoiceCloneController(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Used only to encode the request body.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Holds the playing preview; null before the first play and after release.
     */
    @Volatile
    private var track: AudioTrack? = null

    /**
     * Throws IOException when the backend answers with an error or no audio (204: TTS not
     * configured); a blank vid asks for the backend's default voice.
     */
    suspend fun prefetchPreview(httpBaseUrl: String, vid: String) {
        // A blank vid is sent as null, and the speech rate comes from VivoTtsTuning.
        val body = json.encodeToString(
            TtsRequestDto.serializer(),
            TtsRequestDto(PREVIEW_TEXT, vid.takeIf { it.isNotBlank() }, VivoTtsTuning.callSpeechRate()),
        ).toRequestBody(mediaType)
        val request = Request.Builder()
            .url("${httpBaseUrl.trim().trimEnd('/')}/api/v1/tts")
            .post(body)
            .build()
        val (pcm, sampleRate) = withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val bytes = response.body?.bytes()?.takeIf { it.isNotEmpty() } ?: throw IOException("后端未返回试听音频")
                // A missing or non-numeric X-Sample-Rate header falls back to 24 kHz.
                bytes to (response.header("X-Sample-Rate")?.toIntOrNull() ?: 24_000)
            }
        }
        // Returns once playback starts; it does not wait for the clip to end.
        play(pcm, sampleRate)
    }

    private fun play(pcm: ByteArray, sampleRate: Int) {
        release()
        val next = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size)
            .build()
        // In static mode the whole clip must be written before play is called.
        next.write(pcm, 0, pcm.size)
        next.play()
        track = next
    }

    fun release() {
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
    }

    private companion object {
        const val PREVIEW_TEXT = "您好，我是机主的 AI 电话助手。"
    }
}
