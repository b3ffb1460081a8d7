/*
 * Sends text to the backend over HTTP and turns the reply into 16-bit PCM audio, either as one
 * buffered clip or as chunks handed to a callback. Both paths build the same JSON body from the
 * text, the cloned voice id and the call speech rate, add a bearer token only when the provider
 * returns a non-blank one, and run the blocking call on the IO dispatcher. They share the
 * unconfigured flag: only the buffered path sets it, and both make no request once it is set.
 * Errors come back as null or false instead of being thrown.
 */
package cn.veltanix.nexcall.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * [VoiceSynthesizer] backed by the backend's TTS endpoint (`POST /api/v1/tts`).
 *
 * The client sends the text, the cloned voice id and the call speech rate. When the
 * backend answers HTTP 204 the synthesizer disables itself for the rest of the
 * process and returns null from then on.
 */
class BackendVoiceSynthesizer(
    private val endpointStore: BackendEndpointStore,
    private val tokenProvider: () -> String? = { null },
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build(),
) : VoiceSynthesizer {

    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    // Volatile so a flag set on an IO thread is seen by callers on other threads; nothing in this
    // class resets it.
    @Volatile
    private var unconfigured = false

    override suspend fun synthesize(text: String): SynthesizedAudio? {
        // With cloned voice mode off, no request is made.
        if (unconfigured || !VoiceMode.useCloned()) return null
        // Read on every call, so a token that changes between calls is used.
        val token = tokenProvider()
        val body = json.encodeToString(
            TtsRequestDto.serializer(),
            TtsRequestDto(text, VoiceMode.clonedVoiceId(), VivoTtsTuning.callSpeechRate()),
        ).toRequestBody(mediaType)
        // The URL is rebuilt from the store's current endpoint on each call.
        val requestBuilder = Request.Builder()
            .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/tts")
            .post(body)
        if (!token.isNullOrBlank()) requestBuilder.header("Authorization", "Bearer $token")
        val request = requestBuilder.build()
        return withContext(Dispatchers.IO) {
            // Exceptions from the call or body read become null through getOrNull.
            runCatching {
                client.newCall(request).execute().use { response ->
                    when {
                        response.code == 204 -> {
                            unconfigured = true // TTS not configured on the server — skip future calls.
                            null
                        }
                        // Other failure codes return null without disabling; a success with a
                        // missing or empty body also returns null.
                        !response.isSuccessful -> null
                        else -> response.body?.bytes()?.takeIf { it.isNotEmpty() }?.let {
                            // A missing or non-numeric header falls back to 24000, e.g. "16000"
                            // gives 16000 and "abc" gives 24000.
                            val sampleRate = response.header("X-Sample-Rate")?.toIntOrNull() ?: 24_000
                            SynthesizedAudio(pcm16 = it, sampleRate = sampleRate)
                        }
                    }
                }
            }.getOrNull()
        }
    }

    override suspend fun synthesizeStreaming(text: String, onPcm: (ByteArray) -> Unit): Boolean {
        if (unconfigured || !VoiceMode.useCloned()) return false
        val token = tokenProvider()
        val body = json.encodeToString(
            TtsRequestDto.serializer(),
            TtsRequestDto(text, VoiceMode.clonedVoiceId(), VivoTtsTuning.callSpeechRate()),
        ).toRequestBody(mediaType)
        val requestBuilder = Request.Builder()
            .url("${endpointStore.current().normalized().httpBaseUrl}/api/v1/tts/stream")
            .post(body)
        if (!token.isNullOrBlank()) requestBuilder.header("Authorization", "Bearer $token")
        val request = requestBuilder.build()
        return withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(request).execute().use { response ->
                    // Any non-success answer (including 204) just reports false here
                    // without disabling the synthesizer.
                    if (!response.isSuccessful) return@use false
                    val stream = response.body?.byteStream() ?: return@use false
                    // Each emitted chunk is at most this size plus one carried byte.
                    val buf = ByteArray(16_000)
                    var emitted = false
                    var carry: Byte? = null // keep every chunk 16-bit aligned
                    while (true) {
                        val read = stream.read(buf)
                        if (read < 0) break
                        // An empty read emits nothing and reads again.
                        if (read == 0) continue
                        // Example: with a carried byte and read = 5, total = 6 and all six bytes
                        // go out; with no carry and read = 7, total = 7, evenLen = 6 and the last
                        // byte is held back.
                        val total = read + (if (carry != null) 1 else 0)
                        val evenLen = total and 1.inv()
                        if (evenLen > 0) {
                            val out = ByteArray(evenLen)
                            var offset = 0
                            if (carry != null) {
                                out[0] = carry
                                offset = 1
                            }
                            System.arraycopy(buf, 0, out, offset, evenLen - offset)
                            onPcm(out)
                            emitted = true
                        }
                        // Holds back the final byte of this read whenever the combined count is
                        // odd, so the next chunk starts with it.
                        carry = if (total and 1 == 1) buf[read - 1] else null
                    }
                    // True only if onPcm got at least one chunk; an odd byte left at end of stream
                    // is dropped.
                    emitted
                }
            }.getOrDefault(false)
        }
    }
}
